/*
 * Parses the response to a remember request. The state field decides between okay and failed, a
 * non-empty msg is kept, and an okay response carrying a watchlist yields its watch items.
 * aOutState has three outcomes, with null for no recognised state, which hasState, isOkay and
 * isFailed tell apart. Any throwable from reading or parsing is logged and recorded through
 * setErrorState.
 */
package de.evlator.gong.model.session;

import de.evlator.epg.organizer.WatchItem;
import de.evlator.io.StreamUtil;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionTaskRemember extends AbstractSessionTask
{

    private static final String JSON_PROP_STATE = "state";
    private static final String JSON_PROP_MSG = "msg";
    private static final String JSON_PROP_WATCHLIST = "watchlist";

    private static final String JSON_VALUE_STATE_OKAY = "okay";
    private static final String JSON_VALUE_STATE_FAILED = "failed";

    /**
     * Only ever set to Boolean.TRUE or Boolean.FALSE, which is why the getters compare with ==.
     */
    private Boolean aOutState;
    private String aOutMessage;
    private WatchItem[] aOutWatchItems;

    @Override
    public void onProcess(InputStream pInput) throws IOException
    {

        String aContent = null;
        Throwable aException = null;

        try {

            aContent = StreamUtil.getContent(pInput);

            JSONObject aRootDict = new JSONObject(aContent);
            String aState = JSONUtils.optString(aRootDict, JSON_PROP_STATE);
            String aMessage = JSONUtils.optString(aRootDict, JSON_PROP_MSG);

            if (aMessage != null && aMessage.length() > 0) {

                aOutMessage = aMessage;
            }

            // An okay state without a watchlist key falls through to setErrorState with a null
            // exception, while isOkay still reports true and getWatchItems stays null.
            if (JSON_VALUE_STATE_OKAY.equals(aState)) {

                aOutState = Boolean.TRUE;

                if (aRootDict.has(JSON_PROP_WATCHLIST)) {

                    WatchItem[] aWatchItems;
                    Object aValue = aRootDict.get(JSON_PROP_WATCHLIST);

                    // An empty array or JSON null gives WatchItem.EMPTY. Null entries are skipped,
                    // and an entry that is neither an object nor null fails the whole parse.
                    if (aValue instanceof JSONArray) {

                        if (((JSONArray) aValue).length() > 0) {

                            int aLen = ((JSONArray) aValue).length();
                            WatchItem[] aList = new WatchItem[aLen];
                            int aCount = 0;

                            for (int i = 0; i < aLen; i++) {

                                Object aItem = ((JSONArray) aValue).get(i);

                                if (aItem instanceof JSONObject) {

                                    aList[aCount] = WatchItem.fromObject((JSONObject) aItem, false);

                                    aCount++;

                                } else if (!JSONObject.NULL.equals(aItem)) {

                                    throw new JSONException("watchlist parse error");
                                }
                            }

                            // Sized down to the aCount items actually parsed.
                            aWatchItems = Helper.resize(aList, aCount);

                        } else {

                            aWatchItems = WatchItem.EMPTY;
                        }

                    } else if (JSONObject.NULL.equals(aValue)) {

                        aWatchItems = WatchItem.EMPTY;

                    } else {

                        throw new JSONException("searchtypes parse error");
                    }

                    aOutWatchItems = aWatchItems;

                    return;
                }

            } else if (JSON_VALUE_STATE_FAILED.equals(aState)) {

                // Failed is matched case-sensitively. Any other state, or none at all, leads to
                // setErrorState with a null exception and leaves hasState false.
                aOutState = Boolean.FALSE;

                return;
            }

        } catch (Throwable pException) {

            aException = pException;

            Log.e(this, pException);
        }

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

    /**
     * Null unless an okay response with a watchlist key was parsed.
     */
    public WatchItem[] getWatchItems()
    {

        return aOutWatchItems;
    }
}
