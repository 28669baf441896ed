/*
 * Detaches views from their parent ViewGroups and records where each one was, so they can be put
 * back later. parkViews finds every view of a class under a root and removes them parent by
 * parent; parkView does the same for one view. Both return a ViewParkData, or null when nothing
 * was removed. Its restore call re-inserts the views at their recorded indices, and it can also be
 * iterated to see the parked views.
 */
package de.evlator.ui.util;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.util.Array;
import de.evlator.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewParkingUtils {

    /**
     * One removed view, with the parent it left and its child index at the moment it was removed.
     */
    private static class Element {

        ViewGroup parent;

        View view;

        int index;
    }

    public static class ViewParkData implements Iterable<View> {

        private Array<Element> elements;

        private ViewParkData(Array<Element> aElements) {
            this.elements = aElements;
        }

        /**
         * Each view goes back at the index it had when removed; this holds because views are
         * re-added in the reverse order of their removal. A failed insert is logged and skipped,
         * and clearing elements makes later calls do nothing.
         */
        public void restore() {
            if (elements != null && !elements.isEmpty()) {
                while (!elements.isEmpty()) {
                    Element lElement = elements.pop();

                    try {
                        lElement.parent.addView(lElement.view, lElement.index, lElement.view.getLayoutParams());
                    } catch (Throwable ex) {
                        Log.e(this, ex);
                    }
                }
            }

            elements = null;
        }

        @Override
        public Iterator<View> iterator() {
            // The iterator reads the live element list, so after restore it yields nothing.
            if (elements != null && !elements.isEmpty()) {
                return new ViewParkDataIterator(elements);
            }

            return Collections.<View>emptyList().iterator();
        }
    }

    /**
     * Walks the elements by position from the first, giving each one's view; remove does nothing.
     */
    public static class ViewParkDataIterator implements Iterator<View> {

        private Array<Element> aArray;

        private int aPos;

        ViewParkDataIterator(Array<Element> aArray) {
            this.aArray = aArray;
        }

        @Override
        public boolean hasNext() {
            return (aPos < aArray.size());
        }

        @Override
        public View next() {
            return aArray.get(aPos++).view;
        }

        @Override
        public void remove() {}
    }

    private ViewParkingUtils() {}

    public static ViewParkData parkViews(View aRoot, Class<? extends View> aFilter) {
        Collection<? extends View> lViews = ViewUtil.findViewsByClass(aRoot, aFilter);

        Map<ViewGroup, Array<View>> lViewMap = null;

        for (View lView : lViews) {
            // Views without a ViewGroup parent, such as a detached root, are skipped and never
            // parked.
            if (lView.getParent() instanceof ViewGroup) {
                ViewGroup lParent = (ViewGroup) lView.getParent();

                if (lViewMap == null) {
                    lViewMap = new HashMap<ViewGroup, Array<View>>();
                }

                Array<View> lViewList = lViewMap.get(lParent);
                if (lViewList == null) {
                    lViewMap.put(lParent, lViewList = new Array<View>());
                }

                lViewList.push(lView);
            }
        }

        if (lViewMap != null) {
            Array<Element> lElements = null;

            for (Map.Entry<ViewGroup, Array<View>> lEntry : lViewMap.entrySet()) {
                ViewGroup lParent = lEntry.getKey();
                Array<View> lViewList = lEntry.getValue();

                // The index is read just before each removal, so it already reflects earlier
                // removals from the same parent. With children A, B, C, parking C records 2 and
                // then A records 0; restore puts A back at 0 and then C at 2, which gives A, B, C
                // again.
                while (lViewList.size() > 0) {
                    View lView = lViewList.pop();

                    try {
                        int lIndex = lParent.indexOfChild(lView);
                        lParent.removeViewAt(lIndex);

                        Element lElement = new Element();
                        lElement.parent = lParent;
                        lElement.view = lView;
                        lElement.index = lIndex;

                        if (lElements == null) {
                            lElements = new Array<Element>();
                        }

                        lElements.push(lElement);
                    } catch (Throwable ex) {
                        Log.e(ViewParkingUtils.class, ex);
                    }
                }
            }

            // Returns null when no view could be removed, as well as when none was found.
            if (lElements != null && !lElements.isEmpty()) {
                return new ViewParkData(lElements);
            }
        }

        return null;
    }

    public static ViewParkData parkView(View aView) {
        // A view whose parent is not a ViewGroup is left in place and null is returned, as it also
        // is when the removal throws.
        if (aView.getParent() instanceof ViewGroup) {
            ViewGroup lParent = (ViewGroup) aView.getParent();

            try {
                int lIndex = lParent.indexOfChild(aView);
                lParent.removeViewAt(lIndex);

                Element lElement = new Element();
                lElement.parent = lParent;
                lElement.view = aView;
                lElement.index = lIndex;

                Array<Element> lElements = new Array<Element>(1);

                lElements.push(lElement);

                return new ViewParkData(lElements);
            } catch (Throwable ex) {
                Log.e(ViewParkingUtils.class, ex);
            }
        }

        return null;
    }
}
