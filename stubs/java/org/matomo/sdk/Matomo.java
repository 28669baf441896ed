// Stand-in for Matomo's Matomo (the Matomo SDK is not served): the SDK's entry point, which holds the app context.
// Analytics is not rebuilt: nothing here collects or sends events.
package org.matomo.sdk;

import android.content.Context;

public class Matomo {
    private final Context context;

    /**
     * This constructor is public here, while the SDK hands out its instance through getInstance.
     */
    public Matomo(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
