/*
 * Adds no behavior to View: the four constructors pass their arguments on to the matching View
 * constructors, so a layout can name this class while its size and drawing come from View and the
 * layout attributes.
 */
package de.lorvanix.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BroadcastListRowDivider extends View {

    public BroadcastListRowDivider(final Context context) {
        this(context, null);
    }

    public BroadcastListRowDivider(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BroadcastListRowDivider(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public BroadcastListRowDivider(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
