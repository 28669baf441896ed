/*
 * Callback receiving a view's scroll offsets and its maximum scroll extents.
 */
package com.galtevo;

import android.view.View;

public interface IOnScrollChangeListener {
    void onScrollChanged(View v, int scrollX, int scrollY, int maxWidth, int maxHeight);
}
