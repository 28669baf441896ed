package de.evlator.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * The adapter to represent the page content.
 */
public interface PageAdapter {

    /**
     * convertView may be a previously returned view that can be reused; parent is the container
     * the page view goes into.
     */
    View getPageView(int page, View convertView, ViewGroup parent);
}
