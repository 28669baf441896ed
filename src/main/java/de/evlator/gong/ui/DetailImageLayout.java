package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import de.evlator.gong.base.R;
import de.evlator.ui.FadeFrameLayout;

/**
 * Special layout that uses a clipTop property to determine of the Image should be visible or not. When the image is
 * visible the position of the image will we centered between the top of the layout and the clipTop value. When the
 * clipTop is less than the top that value, the image till be moved until fully visble (top = 0).
 */
public class DetailImageLayout extends RelativeLayout {
	public DetailImageLayout(final Context pContext) {
		this(pContext, null);
	}

	public DetailImageLayout(final Context pContext, final AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public DetailImageLayout(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		this(pContext, pAttrs, pDefStyle, 0);
	}

	public DetailImageLayout(final Context pContext, final AttributeSet pAttrs, final int pDefStyle, final int pDefStyleRes) {
		super(pContext, pAttrs, pDefStyle);
	}

	/**
	 * Runs on every scroll computation. It shifts the image children vertically using the clipTop
	 * from DetailParallaxView.LayoutParams and does nothing under any other parent.
	 */
	@Override
	public void computeScroll() {
		final ViewGroup.LayoutParams     lLayoutParams = getLayoutParams();
		final DetailParallaxView.LayoutParams lParallaxParams;
		final int                        lClipTop;
		final int                        lTop;
		int                              lImageTop;
		View                             lImageView;
		int                              lCount = 0;
		boolean                          lMoved = false;
		
		if (lLayoutParams instanceof DetailParallaxView.LayoutParams) {
			lParallaxParams = (DetailParallaxView.LayoutParams) lLayoutParams;
		} else {
			// Without parallax params there is no clipTop, so the children keep their laid-out
			// positions.
			return;
		}
		
		lClipTop  = lParallaxParams.clipTop;
		lTop      = getTop();
		lCount    = getChildCount() - 1;

		// Move visible images.
		for (int i = lCount; i >= 0; i--) {
			lImageView = getChildAt(i);

			final int lId = lImageView.getId();

			if (lId == R.id.item_image || lId == R.id.item_image2 || lId == R.id.pager_frame
					|| lImageView instanceof FadeFrameLayout) {
				lImageTop = lImageView.getTop();

				// When clipTop is at or above the layout's top, the image is pinned to top 0 so it
				// stays fully visible.
				if (lClipTop <= lTop) {
					// Show image all the time.
					ViewCompat.offsetTopAndBottom(lImageView, lImageTop != 0 ? -lImageTop : 0);
				} else {
					// Move image to gain the full top area.
					ViewCompat.offsetTopAndBottom(lImageView, (lClipTop - lTop) / 2 - lImageTop);
				}

				// Every matching child is moved, not only the first one found from the end.
				lMoved = true;
			}
		}

		// If no target was moved we move the view at position 0.
		if (!lMoved && getChildCount() > 0) {
			// The fallback uses the same rule as above for the first child when no child matched
			// by id or type.
			lImageView = getChildAt(0);
			lImageTop = lImageView.getTop();

			if (lClipTop <= lTop) {
				// Show image all the time.
				ViewCompat.offsetTopAndBottom(lImageView, lImageTop != 0 ? -lImageTop : 0);
			} else {
				// Move image to gain the full top area.
				ViewCompat.offsetTopAndBottom(lImageView, (lClipTop - lTop) / 2 - lImageTop);
			}
		}
	}
}
