/*
 * A LinearLayout for an image item that clears the drawable of its item_image child when the view
 * leaves the window, so the view no longer holds the image while detached. All constructors pass
 * through an empty setup hook.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.evlator.gong.base.R;
import de.evlator.ui.ScaleFitImageView;

public class ImageItemView extends LinearLayout {

	public ImageItemView(Context pContext) {
		this(pContext, null);
	}

	public ImageItemView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		initialize(pContext, pAttrs, 0, 0);
	}

	public ImageItemView(Context pContext, AttributeSet pAttrs, int pDefStyleAttr) {
		super(pContext, pAttrs, pDefStyleAttr);
		initialize(pContext, pAttrs, pDefStyleAttr, 0);
	}

	public ImageItemView(Context pContext, AttributeSet pAttrs, int pDefStyleAttr, int pDefStyleRes) {
		super(pContext, pAttrs, pDefStyleAttr, pDefStyleRes);
		initialize(pContext, pAttrs, pDefStyleAttr, pDefStyleRes);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Works whether the child is an ImageView or a ScaleFitImageView; a missing child or any
		// other type is ignored.
		final View pView = findViewById(R.id.item_image);
		if (pView instanceof ImageView) {
			((ImageView) pView).setImageDrawable(null);
		}
		else if (pView instanceof ScaleFitImageView) {
			((ScaleFitImageView) pView).setImageDrawable(null);
		}
	}

	/**
	 * Empty; all four constructors route here with their style arguments, giving one place for
	 * shared setup.
	 */
	private void initialize(Context pContext, AttributeSet pAttrs, int pDefStyleAttr, int pDefStyleRes) {
	}

}
