/*
 * Reads a coupon check response shaped as a JSON array. The first element is the success flag, and
 * the second is a message on failure or a day count on success. The day count means success when
 * above zero, a rejection with the server's message at 0, and an error at -1, which covers a bad
 * element or a non-positive count. When no message was given on failure, a default German error
 * message is used.
 */
package de.evlator.gong.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.util.DebugFlags;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

class SessionTaskCoupon extends AbstractSessionTask
{

    private String aOutMessage;
    private int aOutDays;

    @Override
    public void onProcess(InputStream pInput) throws IOException
    {

        String aContent = null;

        try {

            aContent = StreamUtil.getContent(pInput);

            if (DebugFlags.COUPON_DATA) {

                Log.e("COUPON_DATA", aContent);
            }

            JSONArray aRootArray = new JSONArray(aContent);
            String aMessage = null;
            int aDays = -1;
            boolean aState = false;

            try {

                aState = aRootArray.getBoolean(0);

                if (!aState) {

                    aMessage = aRootArray.getString(1);
                    aDays = 0;

                } else {

                    // Example: [true, 30] gives 30 days and no message, while [true, 0] becomes a
                    // failure with -1 days and the default message.
                    aDays = aRootArray.getInt(1);

                    if (aDays <= 0) {

                        aState = false;
                        aDays = -1;
                    }
                }

            } catch (Throwable pAny) {

                Log.e(this, pAny);

                aState = false;
            }

            if (!aState && aMessage == null) {

                aMessage = "Es ist ein Fehler bei der Überprüfung aufgetreten";
            }

            aOutDays = aDays;
            aOutMessage = aMessage;

        } catch (JSONException pException) {

            Log.e(this, pException);

            setErrorState(pException, aContent, null);

            if (aOutMessage == null) {

                aOutMessage = "Es ist ein Fehler bei der Überprüfung aufgetreten";
            }

            aOutDays = -1;
        }
    }

    public int getDays()
    {

        return aOutDays;
    }

    public String getMessage()
    {

        return aOutMessage;
    }
}
