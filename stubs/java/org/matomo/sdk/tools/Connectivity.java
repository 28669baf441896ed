// Stand-in for Matomo's Connectivity (the Matomo SDK is not served): tells whether the device is online.
package org.matomo.sdk.tools;

import android.content.Context;

public class Connectivity {
    public Connectivity(Context context) {
    }
}
