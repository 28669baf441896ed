// Stand-in for Taboola's TBLClassicListener (the Taboola SDK is not served): the events of a placement.
package com.taboola.android.listeners;

/**
 * Every method is abstract here, while in the SDK they have default bodies.
 */
public abstract class TBLClassicListener {
    public abstract boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganicItem, String customData);

    public abstract void onAdReceiveSuccess();

    public abstract void onAdReceiveFail(String error);

    public abstract void onResize(int height);

    public abstract void onUpdateContentCompleted();

    public abstract void onTaboolaWidgetOnTop();

    public abstract void onEvent(int actionType, String data);
}
