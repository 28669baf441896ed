/*
 * Shows one program detail page per id in aItems, each inflated from one layout and filled by the
 * ProgramDetailView found inside it. While a page is bound, its bottom spacer is added to the
 * activity's sticky ad footer, and onViewRecycled resets the detail view and removes the spacer
 * again, so the two calls pair per page. Item ids are the program ids themselves, which is why
 * hasStableIds returns true. Changing aShowFullDetails rebinds every page.
 */
package de.evlator.hoerzu.model;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.lorvanix.hoerzu.R;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.hoerzu.app.AbstractHoerzuActivity;
import de.evlator.hoerzu.ui.ProgramDetailView;
import de.evlator.hoerzu.ui.StickyAdFooterContainer;
import de.evlator.ui.OnViewRecycledAdapterExpansion;
import de.evlator.ui.util.ViewUtil;

import java.util.Arrays;

public class ProgramDetailsAdapter extends BaseAdapter implements OnViewRecycledAdapterExpansion {

	/**
	 * Program ids, one per page.
	 */
	private long[] aItems;
	private boolean aShowFullDetails = true;
	private OnBroadcastClickListener aOnBroadcastClickListener;

	/**
	 * The varargs array is stored as the caller passed it.
	 */
	public ProgramDetailsAdapter(long... pItems) {
		super();

		aItems = pItems;
	}
	
	public void setShowFullDetails(boolean pShowFullDetails) {
		if (aShowFullDetails != pShowFullDetails) {
			aShowFullDetails = pShowFullDetails;
			super.notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return aItems.length;
	}

	@Override
	public Long getItem(int position) {
		return aItems[position];
	}

	@Override
	public long getItemId(int position) {
		return aItems[position];
	}
	
	public void setItems(long... pItems) {
		// Contents are compared, so passing an equal array does not rebind the pages.
		if (!Arrays.equals(pItems, aItems)) {
			aItems = pItems;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Inside an AbstractHoerzuActivity the URL is rebuilt through its addSubscriptionHint; in any
	 * other context it is returned unchanged.
	 */
	protected String patchUrl(Context pContext, String pUrl) {
		if (pContext instanceof AbstractHoerzuActivity) {
			return ((AbstractHoerzuActivity) pContext).addSubscriptionHint(Uri.parse(pUrl).buildUpon()).toString();
		} else {
			return pUrl;
		}
	}

	/**
	 * Forwards to the page's detail view when the page has one.
	 */
	public void onTop(int pPosition, View pView) {
		final ProgramDetailView detailView = ViewUtil.findViewByClass(pView, ProgramDetailView.class);
		if (null != detailView) {
			detailView.onTop();
		}
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// A recycled page is reused as it is; only a missing view is inflated.
		final View base_view = convertView == null ? LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_detail_normal_new, parent, false) : convertView;
		final ProgramDetailView detailView = ViewUtil.findViewByClass(base_view, ProgramDetailView.class);
		
		if (null != detailView) {
			detailView.update(getItemId(position), aShowFullDetails);
			if (detailView.getContext() instanceof AbstractHoerzuActivity) {
				final StickyAdFooterContainer adFooterContainer = ((AbstractHoerzuActivity) detailView.getContext()).getStickyFooterAdContainer();
				if (adFooterContainer != null) {
					final View bottomSpacer = base_view.findViewById(R.id.bottom_spacer);
					// Each bound page hands its bottom spacer to the footer; onViewRecycled
					// removes the same spacer.
					adFooterContainer.addDelegateView(bottomSpacer);
				}
			}
		}

		return base_view; 
	}
	
	@Override
	public void onViewRecycled(View pView) {
		final ProgramDetailView detailView = ViewUtil.findViewByClass(pView, ProgramDetailView.class);
		if (null != detailView) {
			// Called with Long.MIN_VALUE so the recycled page no longer shows the old program
			// before it is rebound.
			detailView.update(Long.MIN_VALUE);
			if (detailView.getContext() instanceof AbstractHoerzuActivity) {
				final StickyAdFooterContainer adFooterContainer = ((AbstractHoerzuActivity) detailView.getContext()).getStickyFooterAdContainer();
				if (adFooterContainer != null) {
					final View bottomSpacer = pView.findViewById(R.id.bottom_spacer);
					adFooterContainer.removeDelegateView(bottomSpacer);
				}
			}
		}
	}
    
    public void setOnBroadcastClickListener(OnBroadcastClickListener pOnBroadcastClickListener) {
    	aOnBroadcastClickListener = pOnBroadcastClickListener;
    }

	/**
	 * Ids are program ids, not positions, so they follow an item when the list changes.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}
    
}
