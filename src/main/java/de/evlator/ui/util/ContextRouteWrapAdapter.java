/*
 * Wraps a BaseAdapter so that change notifications always reach observers on the main thread of
 * the given context. It also exposes the wrapped adapter as a flow and page adapter, falling back
 * to plain getView when the wrapped adapter lacks that support.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.evlator.ui.FlowAdapter;
import de.evlator.ui.PageAdapter;

/**
 * Simple wrap to funnel calls of notifyDataSetChanged through context.
 */
public final class ContextRouteWrapAdapter extends WrappedAdapter<Object, BaseAdapter> implements FlowAdapter, PageAdapter {

    private Context mContext;

    public ContextRouteWrapAdapter(Context context, BaseAdapter adapter) {

        super(adapter);

        mContext = context;
    }

    @Override
    public void notifyDataSetChanged() {

        // Off the main thread the call is posted to the main looper and repeated there, where it
        // takes the else branch; each call posts its own runnable and nothing is merged.
        if (mContext.getMainLooper().getThread() != Thread.currentThread()) {

            new Handler(mContext.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                    notifyDataSetChanged();
                }
            });

        } else {

            super.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetInvalidated() {

        if (mContext.getMainLooper().getThread() != Thread.currentThread()) {

            new Handler(mContext.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    notifyDataSetInvalidated();
                }
            });

        } else {

            super.notifyDataSetInvalidated();
        }
    }

    @Override
    public View getFlowView(int group, View convertView, ViewGroup parent) {

        final BaseAdapter adapter = getAdapter();

        // An adapter without flow support renders the group through getView, with the group number
        // serving as the position.
        return adapter instanceof FlowAdapter ?
            ((FlowAdapter) adapter).getFlowView(group, convertView, parent) :
            adapter.getView(group, convertView, parent);
    }

    @Override
    public View getPageView(int page, View convertView, ViewGroup parent) {

        final BaseAdapter adapter = getAdapter();

        // Same fallback as getFlowView, with the page number as the position.
        return adapter instanceof PageAdapter ?
            ((PageAdapter) adapter).getPageView(page, convertView, parent) :
            adapter.getView(page, convertView, parent);
    }
}
