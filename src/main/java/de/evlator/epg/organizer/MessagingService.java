/*
 * Receives push messages and turns each one into one of two results. The first is a local
 * notification that opens either a broadcast detail deep link or a second deep link with no path.
 * The second is a request to show remembered broadcast notifications for a given time. Messages
 * without a data payload are ignored. Calls into WatchItemManager, for messages and for token
 * refreshes, are moved to the main thread when they arrive on another thread. Static helpers
 * create the notification channel the builders post to and the deep-link intents.
 */
package de.evlator.epg.organizer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.evlator.gong.base.R;
import de.evlator.httpx.HttpClient;
import de.evlator.util.Log;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessageService";

    private static final boolean DEBUG = false;

    @Override
    public void onMessageReceived(RemoteMessage pMessage) {
        logMe("got message");
        logMe("sentTime =" + pMessage.getSentTime());
        logMe("data =" + pMessage.getData());
        FirebaseHelper.logMessage(pMessage);
        final Map<String, String> pData = pMessage.getData();
        // A message with only a notification payload and empty data is dropped here, so data must
        // be present even for the notification-building cases.
        if (pData == null || pData.isEmpty()){
            return;
        }
        NotificationCompat.Builder pBuilder;
        final RemoteMessage.Notification pNotification = pMessage.getNotification();
        // The body text prefers the notification payload and falls back to the body data entry; it
        // may be null, which later leaves the content text unset.
        String pBody = pNotification!= null ? pNotification.getBody(): pData.get("body");

        // When both keys are present, the detail branch wins and the other key is ignored.
        if (pData.containsKey("detail") || pData.containsKey("werbefrei")) {
            pBuilder = null;
            if (pData.containsKey("detail")) {
                // Long.MIN_VALUE marks a missing or unparsable id; e.g. a value of abc throws, the
                // id stays at the marker, and no notification is built.
                long pId = Long.MIN_VALUE;
                try {
                    pId = Long.parseLong(pData.get("detail"));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                logMe("detail notification with id = " + pId);
                if (pId != Long.MIN_VALUE) {
                    try {
                        logMe(" build notification detail");
                        final NotificationCompat.Builder b = new NotificationCompat.Builder(this, getString(R.string.push_notification_channel_id))
                                .setContentTitle(getString(R.string.app_name))
                                .setTicker(getString(R.string.app_name));
                        // Request code -1 is fixed and FLAG_ONE_SHOT lets the pending intent fire
                        // once; FLAG_IMMUTABLE is required for pending intents on recent Android
                        // versions.
                        b.setContentIntent(PendingIntent.getActivity(this, -1, createDetailIntent(this, pId), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
                        pBuilder = b;
                    } catch (Throwable e) {
                        pBuilder = null;
                        e.printStackTrace();
                    }
                } else {
                    pBuilder = null;
                }
            } else if (pData.containsKey("werbefrei")) {
                logMe("adFree notification");
                try {
                    long pTime = 0;
                    try {
                        pTime = Long.parseLong(pData.get("werbefrei"));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // The value must parse to a number above zero, so 0, -5 or text suppress the
                    // notification; beyond this check the number is not used.
                    if (pTime > 0) {
                        logMe(" build notification adFree");
                        final NotificationCompat.Builder b = new NotificationCompat.Builder(this, getString(R.string.push_notification_channel_id))
                                .setTicker(getString(R.string.app_name))
                                .setContentTitle(getString(R.string.app_name));
                        b.setContentIntent(PendingIntent.getActivity(this, -1, createNoAdsIntent(this), PendingIntent.FLAG_IMMUTABLE));
                        pBuilder = b;
                    } else {
                        pBuilder = null;
                    }
                } catch (Throwable e) {
                    pBuilder = null;
                    e.printStackTrace();
                }
            } else {
                pBuilder = null;
            }
            if (pBuilder != null) {
                try {
                    if (!TextUtils.isEmpty(pBody)) {
                        pBuilder.setContentText(pBody);
                    }
                    logMe("setup builder");
                    pBuilder.setSmallIcon(R.drawable.ic_stat_notify)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setColor(ContextCompat.getColor(this, R.color.notificationBackgroundColor))
                            .setDefaults(0);
                    final NotificationManagerCompat pNm = NotificationManagerCompat.from(this);
                    final int pInitialDefaults;
                    // Before Android O, sound, vibration and lights come from these defaults; from
                    // O on they come from the channel, so the loop starts at zero and makes one
                    // attempt.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        pInitialDefaults = NotificationCompat.DEFAULT_ALL;
                    } else {
                        pInitialDefaults = 0;
                    }
                    // Retry loop: on each failing notify it strips lights, then vibration, then
                    // sound, one per retry, so there are at most four attempts from DEFAULT_ALL.
                    // It ends on success, when defaults is already zero, or when none of the three
                    // bits is left to strip.
                    for (int pDefaults = pInitialDefaults; ; ) {
                        try {
                            logMe("trigger notify with defaults = " + pDefaults);
                            // The id is the current epoch second shifted left 16 bits, e.g. second
                            // 3 gives 196608; two messages in the same second share an id, so the
                            // later one replaces the earlier.
                            pNm.notify((int) (System.currentTimeMillis() / 1000) << 16, pBuilder.setDefaults(pDefaults).build());
                            break;
                        } catch (Throwable e) {
                            Log.e(this, e);
                            // try to adjust defaults
                            if (pDefaults == 0) {
                                break;
                            } else if ((pDefaults & NotificationCompat.DEFAULT_LIGHTS) != 0) {
                                pDefaults &= ~NotificationCompat.DEFAULT_LIGHTS;
                            } else if ((pDefaults & NotificationCompat.DEFAULT_VIBRATE) != 0) {
                                pDefaults &= ~NotificationCompat.DEFAULT_VIBRATE;
                            } else if ((pDefaults & NotificationCompat.DEFAULT_SOUND) != 0) {
                                pDefaults &= ~NotificationCompat.DEFAULT_SOUND;
                            } else {
                                break;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else {
            final String pType = pData.get("type");
            if (!TextUtils.isEmpty(pType)) {
                // Only the remembrance type is handled; any other or missing type does nothing.
                if ("remembrance".equals(pType)) {
                    int pScheduleTime = 0;
                    final String pTime = pData.get("time");
                    // Only plain digits are parsed, so a signed value stays 0; a digit string too
                    // large for an int throws inside valueOf and is logged, which also leaves 0.
                    if (!TextUtils.isEmpty(pTime) && TextUtils.isDigitsOnly(pTime)) {
                        try {
                            pScheduleTime = Integer.valueOf(pTime);
                        } catch (Throwable pIgnore) {
                            Log.e("MessagingService", pIgnore.getMessage() == null ? "" : pIgnore.getMessage(), pIgnore);
                        }
                    }
                    logMe("remember notification with time = " + pScheduleTime);
                    // The schedule time is raised to at least the earlier of server time and send
                    // time, both in milliseconds and converted to seconds; e.g. time 100, server
                    // 2,000,000 ms and send 1,500,000 ms give max(100, 1500) = 1500.
                    final int pServerTime = (int) (Math.min(HttpClient.getServerTime(), pMessage.getSentTime()) / 1000);
                    pScheduleTime = Math.max(pScheduleTime, pServerTime);
                    logMe("remember notification with timeAdjusted = " + pScheduleTime);
                    // The result is zero or less only when no positive time was sent and the clock
                    // minimum is not positive; then nothing is shown.
                    if (pScheduleTime > 0) {
                        final int pTimeAdjusted = pScheduleTime;
                        // Off the main thread, the call is posted to the main looper with the
                        // application context, which is captured when the runnable is created,
                        // instead of the service itself.
                        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                Context context = getApplicationContext();

                                @Override
                                public void run() {
                                    WatchItemManager.showNotifications(context, pTimeAdjusted);
                                }
                            });
                        } else {
                            WatchItemManager.showNotifications(this, pScheduleTime);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes the new push token to WatchItemManager on the main thread, with the same posting
     * pattern as the remembrance case.
     */
    @Override
    public void onNewToken(final String token) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                Context context = getApplicationContext();

                @Override
                public void run() {
                    WatchItemManager.updateFIIdToken(context, token);
                }
            });
        } else {
            WatchItemManager.updateFIIdToken(this, token);
        }
    }

    /**
     * creates notification channels if supported by OS
     */
    public static void prepareNotificationChannels(Context pContext, int pNotificationColor) {
        // Channels exist only from Android O; on older versions this does nothing, and
        // NotificationCompat ignores the builders' channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                final NotificationManager pNotificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (pNotificationManager != null) {
                    final NotificationChannel pChannel = new NotificationChannel(pContext.getString(R.string.push_notification_channel_id), "Nachrichten", NotificationManager.IMPORTANCE_HIGH);
                    // Lights are enabled only when the color's alpha byte is nonzero; e.g.
                    // 0xFF112233 turns them on with that color, while 0x00112233 leaves them off.
                    if ((pNotificationColor & 0xFF000000) != 0) {
                        pChannel.enableLights(true);
                        pChannel.setLightColor(pNotificationColor);
                    }
                    pChannel.enableVibration(true);
                    pChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    // Creating a channel whose id already exists does not add a second channel, so
                    // repeated calls keep one channel with this id.
                    pNotificationManager.createNotificationChannel(pChannel);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static Intent createDetailIntent(Context pContext, long pBroadcastId) {
        final Intent pIntent = new Intent(Intent.ACTION_VIEW);
        pIntent.setData(new Uri.Builder().scheme(pContext.getPackageName())
                .authority("tipp")
                .path(String.valueOf(pBroadcastId))
                .build());
        return pIntent.setPackage(pContext.getPackageName());
    }

    /**
     * Same deep-link form with host werbefrei and no path, also limited to this app's package.
     */
    private static Intent createNoAdsIntent(Context pContext) {
        final Intent pIntent = new Intent(Intent.ACTION_VIEW);
        pIntent.setData(new Uri.Builder().scheme(pContext.getPackageName())
                .authority("werbefrei")
                .build());
        return pIntent.setPackage(pContext.getPackageName());
    }

    private static void logMe(String pMessage) {
    }

}
