/*
 * Parses a login response object and, on success, stores the session cookie name, value and
 * lifetime in milliseconds. A non-empty msg is kept whatever the outcome. Any response that is not
 * accepted, and any JSON error, ends in setErrorState, with a default German message when the
 * server sent none.
 */
package de.evlator.gong.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

class SessionTaskLogin extends AbstractSessionTask
{

    private static final String JSON_PROP_STATE = "state";
    private static final String JSON_PROP_MSG = "msg";
    private static final String JSON_PROP_SESSION_NAME = "sessionName";
    private static final String JSON_PROP_SESSION_VAL = "session";
    private static final String JSON_PROP_SESSION_DURATION = "lifetime";

    private static final String JSON_VAL_STATE_OKAY = "okay";

    private String aOutMessage;
    private String aOutSessionName;
    private String aOutSessionValue;
    private long aOutSessionDuration;

    @Override
    public void onProcess(InputStream pInput) throws IOException
    {

        String aContent = null;
        JSONException aException = null;

        try {

            aContent = StreamUtil.getContent(pInput);

            JSONObject aRootObject = new JSONObject(aContent);
            String aState = JSONUtils.optString(aRootObject, JSON_PROP_STATE);
            String aMessage = JSONUtils.optString(aRootObject, JSON_PROP_MSG);
            // Missing names and values become empty strings and surrounding whitespace is trimmed,
            // so a blank value fails the check below.
            String aSessionName = Helper.selectNotNull(JSONUtils.optString(aRootObject, JSON_PROP_SESSION_NAME), "").trim();
            String aSessionValue = Helper.selectNotNull(JSONUtils.optString(aRootObject, JSON_PROP_SESSION_VAL), "").trim();
            // The lifetime is in seconds and defaults to 45 * 60 = 2700 when the key gives no
            // value.
            long aSessionDuration = JSONUtils.getLong(aRootObject, JSON_PROP_SESSION_DURATION, 45 * 60);

            if (aMessage != null && aMessage.length() > 0) {

                aOutMessage = aMessage;
            }

            // Success needs the state to be exactly "okay", a non-empty session name and value and
            // a positive lifetime. The early return skips the error handling below.
            if (JSON_VAL_STATE_OKAY.equals(aState) && aSessionName.length() > 0 && aSessionValue.length() > 0 && aSessionDuration > 0) {

                aOutSessionName = aSessionName;
                aOutSessionValue = aSessionValue;
                // Seconds become milliseconds: a lifetime of 3600 gives 3600000.
                aOutSessionDuration = aSessionDuration <= 0 ? ((long) 15) * 60 * 1000 : ((long) 1000) * aSessionDuration;

                return;
            }

        } catch (JSONException pException) {

            aException = pException;

            Log.e(this, pException);
        }

        // aException stays null when the JSON parsed but the response was rejected.
        setErrorState(aException, aContent, null);

        if (aOutMessage == null) {

            aOutMessage = "Ein Fehler beim Login ist aufgetreten.";
        }
    }

    public String getSessionName()
    {

        return aOutSessionName;
    }

    public String getSessionValue()
    {

        return aOutSessionValue;
    }

    public long getSessionDuration()
    {

        return aOutSessionDuration;
    }

    public String getMessage()
    {

        return aOutMessage;
    }
}
