// Stand-in for Taboola's TBLClassicPage (the Taboola SDK is not served): a page whose placements become units.
package com.taboola.android;

import android.content.Context;

import com.taboola.android.listeners.TBLClassicListener;

public class TBLClassicPage {
    TBLClassicPage() {
    }

    /**
     * The placement name, mode and placement type are ignored here.
     */
    public TBLClassicUnit build(Context context, String placementName, String mode, int placementType, TBLClassicListener listener) {
        return new TBLClassicUnit(context, listener);
    }
}
