/*
 * Binds an EatClubRecipe to a broadcast row layout and loads the recipe image as it arrives.
 * onFinishInflate looks up the inflated child views. setRecipe fills them and keeps, replaces or
 * drops the ImageTarget for the image URL. The target's callbacks put the bitmap into the image
 * view or clear it, and the aImageTarget field decides which target may still touch the view.
 */
package de.evlator.hoerzu.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.lorvanix.base.R;
import de.evlator.model.EatClubRecipe;
import de.evlator.ui.FixedImageView;
import de.evlator.ui.util.AbstractImageTarget;

/**
 * Item of the recipe slider: a broadcast row that shows a recipe instead, its header in the time
 * view, its title and bottom text in the title and genre views and its image in the channel view.
 * A click opens the recipe's link.
 */
public class CustomAdHorizontalListItemView1 extends BroadcastItemView {

	/**
	 * Read by the click listener at click time, so a reused item opens the link of the recipe it
	 * shows now.
	 */
	private EatClubRecipe aRecipe;

	private TextView aViewHeader;

	private TextView aViewTitle;

	private TextView aViewText;

	private FixedImageView aViewImage;

	/**
	 * Loader for the image shown now; null while there is no URL or no image view.
	 */
	private ImageTarget aImageTarget;

	public CustomAdHorizontalListItemView1(Context context) {
		this(context, null);
	}

	public CustomAdHorizontalListItemView1(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomAdHorizontalListItemView1(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks on a cleared item or on a recipe without a link do nothing.
				if (aRecipe != null && !TextUtils.isEmpty(aRecipe.getLink())) {
					try {
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aRecipe.getLink())));
					} catch (ActivityNotFoundException e) {
						// no browser, nothing to open the link with
					}
				}
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		View view = findViewById(R.id.time);
		// Each view is optional: a missing id or another view type leaves the field null, and
		// setRecipe then skips that view.
		aViewHeader = view instanceof TextView ? (TextView) view : null;
		view = findViewById(R.id.title);
		aViewTitle = view instanceof TextView ? (TextView) view : null;
		view = findViewById(R.id.genre);
		aViewText = view instanceof TextView ? (TextView) view : null;
		view = findViewById(R.id.channel);
		aViewImage = view instanceof FixedImageView ? (FixedImageView) view : null;
	}

	/**
	 * Shows the recipe; null clears the item.
	 */
	public void setRecipe(EatClubRecipe recipe) {
		aRecipe = recipe;

		if (aViewHeader != null) {
			aViewHeader.setText(recipe == null ? null : recipe.getTextTop());
		}
		if (aViewTitle != null) {
			aViewTitle.setText(recipe == null ? null : recipe.getTitle());
		}
		if (aViewText != null) {
			aViewText.setText(recipe == null ? null : recipe.getTextBottom());
		}

		final String imageUrl = recipe == null ? null : recipe.getImageUrl();
		// A target that doesn't match the new URL by equals(imageUrl, 0) is revoked and dropped. A
		// matching one stays, so binding the same recipe again starts no new load.
		if (aImageTarget != null && !aImageTarget.equals(imageUrl, 0)) {
			aImageTarget.revoke();
			aImageTarget = null;
		}
		// A new target is made only when none is left, an image view exists and the recipe has a
		// URL. A null recipe or URL leaves the item without a target.
		if (aImageTarget == null && aViewImage != null && imageUrl != null) {
			aImageTarget = new ImageTarget(getContext(), imageUrl);
			aImageTarget.trigger();
		}
	}

	private class ImageTarget extends AbstractImageTarget {

		ImageTarget(final Context context, final String imageUrl) {
			super(context, imageUrl, null, 0, 0, null);
		}

		@Override
		protected void onImageBitmap(final Bitmap bitmap, final boolean instantlyLoaded) {
			// A replaced target releases itself, so an old image never reaches a reused item.
			if (aImageTarget != this) {
				revoke();
				return;
			}
			// Only the current target gets here, and a target is only made when aViewImage was
			// found, so the view is not null.
			aViewImage.setImageBitmap(bitmap);
		}

		@Override
		protected void onRevokeBitmap() {
			// A replaced target must not clear the view, which may already show the image of the
			// target that replaced it.
			if (aImageTarget == this) {
				aViewImage.setImageDrawable(null);
			}
		}
	}
}
