/*
 * Contract for a wheel selector whose items come from a WheelViewAdapter, whose selection is a
 * zero-based index, and which reports change, click and scroll events through listeners that are
 * added, removed or set.
 */
package com.galtevo;

import android.view.View;

public interface IWheelView {
    void setVisibleItems(int count);
    void setCyclic(boolean cyclic);
    void addChangingListener(OnWheelChangedListener listener);
    void removeChangingListener(OnWheelChangedListener listener);
    void addClickingListener(OnWheelClickedListener listener);
    void removeClickingListener(OnWheelClickedListener listener);
    void setViewAdapter(WheelViewAdapter adapter);
    void setOnClickListener(View.OnClickListener listener);
    WheelViewAdapter getViewAdapter();
    int getItemCount();
    int getCurrentItem();
    void setCurrentItem(int index);
    void setOnScrollChangeListener(IOnScrollChangeListener listener);
}
