package de.evlator.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the child views of a flow layout.
 */
public interface FlowAdapter {

    /**
     * Get a View to represent a piece of content.
     * @param childPos Position of the child in the adapter.
     * @return The View to show for this position.
     */
    View getFlowView(int childPos, View convertView, ViewGroup parent);
}
