/*
 * Splash screen subclass that fixes orientation on creation: free sensor rotation in the tablet
 * app, sensor-driven portrait otherwise. createIntent builds the intent that opens this splash
 * from another context. It returns null when called from the splash itself or within 500 ms of the
 * last accepted call. An external-widget or alarm launch intent is forwarded as "pendingIntent",
 * and either a "needsRestart" or a "resume" flag is attached.
 */
package de.evlator.hoerzu.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;

import de.evlator.gong.app.AbstractApplication;

public class SplashActivity extends de.evlator.gong.app.SplashActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AbstractApplication.isTabletApp(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

    /**
     * Leitet am besten von der aktuellen Activity ab!
     *
     * @param context context
     * @param resume  true, wenn resume, false wenn restart
     * @return intent for splash screen menu
     */
    static Intent createIntent(Context context, boolean resume, boolean needsRestart) {
        // Opening the splash from itself is refused, so callers must handle a null intent.
        if (context instanceof SplashActivity) {
            return null;
        }
        // ignore repeated calls within 500 ms
        long now = SystemClock.elapsedRealtime();
        // sLastFired uses elapsedRealtime, which wall-clock changes do not affect; e.g. accepted
        // at 10000 ms, a call at 10300 returns null and one at 10600 is accepted.
        if (now - sLastFired < 500) {
            return null;
        }
        sLastFired = now;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.setPackage(context.getPackageName());

        if (context instanceof Activity) {
            Intent original = ((Activity) context).getIntent();
            // Both flags are removed from the forwarded intent so it does not carry them again,
            // and resume is forced false for this case.
            if (original.getBooleanExtra("widgetExternal", false) || original.getBooleanExtra("_startedByAlarm", false)) {
                original.removeExtra("widgetExternal");
                original.removeExtra("_startedByAlarm");
                intent.putExtra("pendingIntent", original);
                resume = false;
            }
        }

        // needsRestart takes precedence, so at most one of the two extras is set.
        if (needsRestart) {
            intent.putExtra("needsRestart", true);
        } else if (resume) {
            intent.putExtra("resume", true);
        }

        return intent;
    }

}
