/*
 * Reads a generic state response and reduces it to okay, failed or no state, plus an optional
 * message from msg or message. The state may arrive as a string or as a JSON boolean. Anything
 * else, or a parse error, is recorded through setErrorState and leaves hasState false.
 */
package de.evlator.gong.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class SessionTaskState extends AbstractSessionTask
{

    private static final String JSON_PROP_STATE = "state";
    private static final String JSON_PROP_MSG = "msg";
    private static final String JSON_PROP_MSG_ALT = "message";

    private static final String JSON_VALUE_STATE_OKAY = "okay";
    private static final String JSON_VALUE_STATE_TRUE = "true";
    private static final String JSON_VALUE_STATE_FAILED = "failed";

    private Boolean aOutState;
    private String aOutMessage;

    @Override
    public void onProcess(InputStream pInput) throws IOException
    {

        String aContent = null;
        Throwable aException = null;

        try {

            aContent = StreamUtil.getContent(pInput);

            JSONObject aRootObject = new JSONObject(aContent);
            String aState = JSONUtils.optString(aRootObject, JSON_PROP_STATE);
            // Helper.selectNotEmpty chooses between the msg and message keys.
            String aMessage = Helper.selectNotEmpty(JSONUtils.optString(aRootObject, JSON_PROP_MSG), JSONUtils.optString(aRootObject, JSON_PROP_MSG_ALT));

            if (aMessage != null && aMessage.length() > 0) {

                aOutMessage = aMessage;
            }

            if (aState != null) {

                // The string states "okay" and "true" match in any letter case, while "failed"
                // must match exactly.
                if (JSON_VALUE_STATE_OKAY.equalsIgnoreCase(aState) || JSON_VALUE_STATE_TRUE.equalsIgnoreCase(aState)) {

                    aOutState = Boolean.TRUE;

                    return;

                } else if (JSON_VALUE_STATE_FAILED.equals(aState)) {

                    aOutState = Boolean.FALSE;

                    return;
                }

            } else {

                // When optString gives null, the raw value is checked instead. It is compared by
                // identity with the Boolean constants that org.json yields for JSON true and
                // false.
                Object aStateValue = aRootObject.opt(JSON_PROP_STATE);

                if (aStateValue == Boolean.TRUE) {

                    aOutState = Boolean.TRUE;
                    return;

                } else if (aStateValue == Boolean.FALSE) {

                    aOutState = Boolean.FALSE;
                    return;
                }
            }
        } catch (Throwable pException) {

            aException = pException;

            Log.e(this, pException);
        }

        // Reached on any throwable or on an unrecognised state; in the latter case aException is
        // null.
        setErrorState(aException, aContent, null);
    }

    public String getMessage()
    {

        return aOutMessage;
    }

    public boolean hasState()
    {

        return aOutState != null;
    }

    public boolean isOkay()
    {

        return aOutState == Boolean.TRUE;
    }

    public boolean isFailed()
    {

        return aOutState == Boolean.FALSE;
    }
}
