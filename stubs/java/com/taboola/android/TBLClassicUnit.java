// Stand-in for Taboola's TBLClassicUnit (the Taboola SDK is not served): the view of one placement. Ads are not
// rebuilt: a fetch ends on the main thread with onAdReceiveFail, as with no fill, and the view stays empty.
package com.taboola.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.taboola.android.listeners.TBLClassicListener;

public class TBLClassicUnit extends FrameLayout {
    private final TBLClassicListener listener;

    TBLClassicUnit(Context context, TBLClassicListener listener) {
        super(context);
        this.listener = listener;
    }

    public void fetchContent() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdReceiveFail("No content."));
    }
}
