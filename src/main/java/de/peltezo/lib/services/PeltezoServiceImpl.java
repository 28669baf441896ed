/*
 * Implements the service's two operations. The invitation check gathers hashed client identifiers,
 * builds a request URL from them, and returns the raw body of an HTTPS GET. Sending a measure
 * point hands it to a background task on the shared thread pool. The check runs the request on the
 * calling thread, so it blocks until the body is read or an exception propagates to the caller.
 */
package de.peltezo.lib.services;

import android.content.Context;
import android.os.AsyncTask;

import de.peltezo.lib.model.MeasurePoint;
import de.peltezo.lib.model.tasks.MeasurePointTask;
import de.peltezo.lib.utils.IRLogger;
import de.peltezo.lib.utils.RequestData;
import de.peltezo.lib.utils.URLBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PeltezoServiceImpl implements PeltezoService {

    private static final String TAG = PeltezoServiceImpl.class.getName();
    private Context mContext;

    public PeltezoServiceImpl(Context context) {

        mContext = context;
    }

    @Override
    public String checkMemberInvitation() throws Exception {

        /*
         * Holt sich alle benötigten Params im String-Format.
         */
        RequestData requestData = new RequestData(mContext);

        IRLogger.logDebugMessage(TAG, "Check Member Invitation");

        /*
         * Baut die URL zusammen, die benötigt wird um die Einladung zu ermitteln.
         */
        String url = URLBuilder.buildMemberInviationUrl(mContext, requestData);
        // A null URL means no request is made and null is returned instead of an exception, so
        // callers see null here but an empty string for an empty response body.
        if(url == null)
        {
           return null;
        }

        /*
         * Führt den GET-Request aus und ermittelt so, ob es eine Einladung gibt.
         */
        String result = executeGet(new URL(url));

        return result;
    }

    @Override
    public void sendMeasurePoint(MeasurePoint measurePoint) {
        // Returns at once; the task runs on the thread pool executor, so several measure points
        // can be sent concurrently instead of one after another.
        new MeasurePointTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MeasurePoint[] { measurePoint });
    }

    private String executeGet(URL url) throws Exception {

        HttpsURLConnection httpsURLConnection = null;
        BufferedReader reader = null;

        StringBuilder builder = new StringBuilder();

        try {

            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod("GET");
            // The read timeout is 30000 ms; no connect timeout is set.
            httpsURLConnection.setReadTimeout(30000);
            httpsURLConnection.connect();

            reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
            String str;

            // getInputStream throws for error statuses, so only responses whose body could be
            // opened reach this log line.
            IRLogger.logInfoMessage(TAG, "Response: " + httpsURLConnection.getResponseCode() + " : " + httpsURLConnection.getResponseMessage());

            while ((str = reader.readLine()) != null) {
                // Every line, the last included, gets a trailing newline, so a one-line body "x"
                // yields "x\n" and an empty body yields "".
                builder.append(str + "\n");
            }

        } catch (Exception e) {
            // Rethrown unchanged; the finally block still closes the reader and disconnects.
            throw e;
        }finally {

            // A close failure is only printed, so it cannot replace the original exception or
            // discard a result already read.
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }

            if(httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }

        return builder.toString();
    }
}
