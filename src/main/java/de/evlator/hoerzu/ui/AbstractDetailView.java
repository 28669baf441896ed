/*
 * Shows the details of one broadcast inside a FrameLayout and keeps the view in step with a
 * BroadcastDataNG loader. update picks the broadcast by id, drops the previous loader from
 * BroadcastFactoryNG, obtains a new one and enqueues it. The four listener callbacks then pass
 * each new state of the broadcast to the subclass's refresh and toggle the progress view.
 * Attaching to a window strengthens and re-enqueues the loader, while detaching removes it from
 * the factory and weakens it, so the two must stay paired.
 */
package de.evlator.hoerzu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import de.lorvanix.hoerzu.R;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;

public abstract class AbstractDetailView extends FrameLayout implements IBroadcastDataNGListener {

	/**
	 * Aktuelle Sendungsdaten
	 */
	protected BroadcastDataNG aData;

	private BroadcastDataNG aDataAfter;

	/**
	 * True while the current loader has not finished; it decides whether bumpProgress shows the
	 * progress view.
	 */
	protected boolean aDataLoading;

	/**
	 * View that receives every scroll call made on this view; such calls are dropped while it is
	 * null.
	 */
	protected View aViewScrollTarget;

	protected boolean aWindowAttached;

	protected long aBroadcastId;

	/**
	 * Set once the item-selected listener has been called for the current broadcast id; update
	 * clears it whenever the id changes.
	 */
	private boolean aBumpedActivity;

	private View aProgress;

	public AbstractDetailView(Context context) {
		this(context, null);
	}

	public AbstractDetailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbstractDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public AbstractDetailView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);

		aViewScrollTarget = this;

		aProgress = findViewById(R.id.progress);
	}

	@Override
	protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}

	public long getBroadcastId() {
		return aBroadcastId;
	}

	/**
	 * Switches to broadcastId and reapplies the current data. Passing the current id skips the
	 * teardown and only refreshes, re-enqueues and updates the progress state. Returns this so
	 * calls can be chained.
	 */
	public AbstractDetailView update(long broadcastId) {
		if (aBroadcastId != broadcastId) {
			if (aData != null) {
				aData.removeListener(this);
				BroadcastFactoryNG.remove(aData);
				aData = null;
			}

			if (aDataAfter != null) {
				aDataAfter.removeListener(this);
				BroadcastFactoryNG.remove(aDataAfter);
				aDataAfter = null;
			}

			// The id is stored before the check, so Long.MIN_VALUE is kept as the current id but
			// gets no loader.
			if ((aBroadcastId = broadcastId) != Long.MIN_VALUE) {
				aData = BroadcastDataNG.obtainDetails(aBroadcastId, 0, -1, true);
				aData.addListener(this);
			}

			// flush lets the subclass clear the old broadcast's content before any refresh for the
			// new one.
			flush();

			scrollTo(0, 0);

			aBumpedActivity = false;
		}

		if (aData != null) {
			if (aData.broadcast != null) {
				refresh(aData.broadcast);
				bumpActivity();
			}

			BroadcastFactoryNG.enqueue(aData);

			// A done value of zero counts as still loading.
			aDataLoading = (aData.done == 0);
		}

		bumpProgress();

		// Pattern-Methode
		return this;
	}

	/**
	 * Calls the parent AdapterView's OnItemSelectedListener at most once per broadcast, and only
	 * while this view is the adapter's selected view, passing aBroadcastId as the item id.
	 */
	private void bumpActivity() {
		if (!aBumpedActivity) {
			aBumpedActivity = true;

			// don't forget to call single selection listener manually
			ViewParent parent = getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> adapter = (AdapterView<?>)parent;
				if (adapter.getSelectedView() == this) {
					AdapterView.OnItemSelectedListener listener = adapter.getOnItemSelectedListener();
					if (listener != null) {
						listener.onItemSelected(adapter, this, adapter.getSelectedItemPosition(), aBroadcastId);
					}
				}
			}
		}
	}

	protected abstract void flush();

	protected abstract void refresh(BroadcastNG broadcast);

	/**
	 * While aProgress is null it is looked up again on each call, because the lookup in the
	 * constructor runs before any subclass has added children.
	 */
	protected void bumpProgress() {
		if (aProgress == null) {
			aProgress = findViewById(R.id.progress);
		}

		if (aProgress != null) {
			aProgress.setVisibility(aDataLoading ? VISIBLE : GONE);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		aWindowAttached = true;

		if (aData != null) {
			aData.strengthen();

			if (aData.broadcast != null) {
				refresh(aData.broadcast);
				bumpActivity();
			}

			BroadcastFactoryNG.enqueue(aData);

			aDataLoading = (aData.done == 0);

			bumpProgress();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		aWindowAttached = false;

		if (aData != null) {
			BroadcastFactoryNG.remove(aData);
			aData.weaken();
		}
	}

	/**
	 * Start and update mark the data as loading, while done and failed clear that flag; each
	 * callback first refreshes with whatever broadcast the loader holds so far.
	 */
	@Override
	public void onBroadcastDataStart(BroadcastDataNG data) {
		// start-message for outdated data
		if (aData != data) {
			return;
		}

		if (data.broadcast != null) {
			refresh(data.broadcast);
			bumpActivity();
		}

		aDataLoading = true;

		bumpProgress();
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG data) {
		// update-message for outdated data
		if (aData != data) {
			return;
		}

		if (data.broadcast != null) {
			refresh(data.broadcast);
			bumpActivity();
		}

		aDataLoading = true;

		bumpProgress();
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG data, String message, int status) {
		// post-error for outdated data
		if (aData != data) {
			return;
		}

		if (data.broadcast != null) {
			refresh(data.broadcast);
			bumpActivity();
		}

		aDataLoading = false;

		bumpProgress();

		// A failed load also hands the context to NetworkDownActivity.startActivityIfDown.
		NetworkDownActivity.startActivityIfDown(getContext());
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG data) {
		// post-message for outdated data
		if (aData != data) {
			return;
		}

		if (data.broadcast != null) {
			refresh(data.broadcast);
			bumpActivity();
		}

		aDataLoading = false;

		bumpProgress();
	}

	/**
	 * Both scroll setters, scrollTo and scrollBy are forwarded to aViewScrollTarget instead of
	 * scrolling this view directly.
	 */
	@Override
	public void setScrollX(int value) {
		if (aViewScrollTarget != null) {
			aViewScrollTarget.setScrollX(value);
		}
	}

	@Override
	public void setScrollY(int value) {
		if (aViewScrollTarget != null) {
			aViewScrollTarget.setScrollY(value);
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		if (aViewScrollTarget != null) {
			aViewScrollTarget.scrollTo(x, y);
		}
	}

	@Override
	public void scrollBy(int x, int y) {
		if (aViewScrollTarget != null) {
			aViewScrollTarget.scrollBy(x, y);
		}
	}

	/**
	 * Measures every child with this view's own specs and keeps the largest width and height. For
	 * example, children of 300x200 and 250x400 give 300x400; padding and the specs' limits are not
	 * applied to the result.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nCount = getChildCount();
		int w = 0;
		int h = 0;

		for (int i = 0; i < nCount; i++) {
			View view = getChildAt(i);

			view.measure(widthMeasureSpec, heightMeasureSpec);

			w = Math.max(w, view.getMeasuredWidth());
			h = Math.max(h, view.getMeasuredHeight());
		}

		setMeasuredDimension(w, h);
	}

	/**
	 * Each child is placed at the top-left corner at its measured size, so children overlap rather
	 * than follow gravity or margins.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int nCount = getChildCount();

		for (int i = 0; i < nCount; i++) {
			View view = getChildAt(i);

			int w = view.getMeasuredWidth();
			int h = view.getMeasuredHeight();
			view.layout(0, 0, w, h);
		}
	}

	/**
	 * Returns null until a loader exists and has delivered a broadcast.
	 */
	public final BroadcastNG getBroadcast() {
		if (aData != null) {
			return aData.broadcast;
		}

		return null;
	}
}
