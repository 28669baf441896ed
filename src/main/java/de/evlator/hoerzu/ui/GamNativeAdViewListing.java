/*
 * Displays a native ad's body text, title and image, taken from a GamNativeAdData, inside a
 * ConstraintLayout whose child views are looked up after inflation and may be absent.
 * setNativeAdData does the binding. It runs on window attach and on resumeAd, and again from
 * onDraw whenever a detach or a reset has cleared aWindowAttachSeen or updateDataSeen, so the last
 * data given is shown again. Images load through Picasso, with the URL kept as the view tag so the
 * same URL is not loaded twice. An image can also go into an ad_image view in the enclosing list
 * row; while that view is visible, checkImageViews hides this view's own image.
 */
package de.evlator.hoerzu.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.squareup.picasso.Picasso;

import de.lorvanix.hoerzu.R;
import de.evlator.ads.GamNativeAdData;
import de.evlator.ads.IGamNativeAdView;

public class GamNativeAdViewListing extends ConstraintLayout implements IGamNativeAdView {

    private static final String TAG = "GamNativeAdViewListing";

    /**
     * Detach clears both flags, while reset clears only updateDataSeen; while either is false, the
     * next onDraw rebinds the stored data.
     */
    private boolean aWindowAttachSeen;
    private boolean updateDataSeen;

    private ImageView aViewImage;
    private View aViewImageShadow;
    private TextView aViewTitle;
    private TextView aViewTextTop;

    private Button aViewForInteraction;

    private ImageView aViewContainerImage;

    /**
     * Last data passed to setNativeAdData, kept so that attach, resumeAd and onDraw can bind it
     * again.
     */
    private GamNativeAdData gamNativeAdData;

    /**
     * Texts last written to the body and title views; incoming values are compared with these so
     * setText is skipped when nothing changed.
     */
    private String aPinTitle;
    private String aPinTextTop;

    public GamNativeAdViewListing(Context context) {
        this(context, null);
    }

    public GamNativeAdViewListing(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GamNativeAdViewListing(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public GamNativeAdViewListing(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View tmp;
        tmp = findViewById(R.id.image);
        // Lookups are type-checked, so a layout that lacks a view or uses another type leaves the
        // field null, and every use below checks for null.
        if (tmp instanceof ImageView) {
            aViewImage = (ImageView) tmp;
        }
        aViewImageShadow = findViewById(R.id.image_shadow);

        tmp = findViewById(androidx.media.R.id.title);
        if (tmp instanceof TextView) {
            aViewTitle = (TextView) tmp;
        }

        tmp = findViewById(de.lorvanix.base.R.id.text_top);
        if (tmp instanceof TextView) {
            aViewTextTop = (TextView) tmp;
        }
        aViewForInteraction = findViewById(R.id.view_interaction);
        setTag(R.id.native_ad_view, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flags and the tag URLs makes the next attach or draw rebind from scratch;
        // without this, the equal-URL checks would skip loading into the blanked views.
        aWindowAttachSeen = false;
        updateDataSeen = false;

        Picasso picasso = Picasso.get();
        if (null != aViewContainerImage) {
            picasso.cancelRequest(aViewContainerImage);
            aViewContainerImage.setImageDrawable(null);
            aViewContainerImage.setTag(null);
            // The row image reference is dropped so the next binding finds the container image
            // again through the parent chain.
            aViewContainerImage = null;
        }

        if (null != aViewImage) {
            picasso.cancelRequest(aViewImage);
            aViewImage.setImageDrawable(null);
            aViewImage.setTag(null);
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rebinding from onDraw covers a pauseAd reset or a missed attach: the stored data,
        // possibly null, is applied again.
        if (!aWindowAttachSeen) {
            attach();
        }
        if (!updateDataSeen) {
            setNativeAdData(gamNativeAdData);
        }
    }

    private void attach() {
        aWindowAttachSeen = true;

        setNativeAdData(gamNativeAdData);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attach();
    }

    @Override
    public void resumeAd() {
        setNativeAdData(gamNativeAdData);
    }

    @Override
    public void pauseAd() {
        // Clears the views but keeps gamNativeAdData, so the next onDraw shows the same data
        // again.
        reset();
    }

    @Override
    public void destroyAd() {

    }

    @Override
    public void setNativeAdData(GamNativeAdData gamNativeAdData) {
        // This is set before the null check, so a null argument ends in reset, which clears the
        // flag again; every later draw then repeats the reset until non-null data arrives.
        updateDataSeen = true;
        this.gamNativeAdData = gamNativeAdData;
        if (gamNativeAdData == null) {
            reset();
            return;
        }

        String tmp;
        if (null != aViewTextTop && !TextUtils.equals(aPinTextTop, gamNativeAdData.getAdBody())) {
            aPinTextTop = gamNativeAdData.getAdBody();
            aViewTextTop.setText(aPinTextTop);
        }

        if (null != aViewTitle) {
            if (!TextUtils.equals(aPinTitle, gamNativeAdData.getTitle())) {
                aPinTitle = gamNativeAdData.getTitle();
                aViewTitle.setText(aPinTitle);
            }
        }

        // look up the enclosing list row to find its container image
        ViewParent parent = getParent();
        while (null != parent) {
            // Walks up to the first ancestor whose id is bc_list_row_ad, then searches that row's
            // parent for an ad_image ImageView; if none is found, any earlier container image
            // stays in use.
            if (parent instanceof View && ((View) parent).getId() == R.id.bc_list_row_ad) {
                ViewParent rowParent = parent.getParent();
                if (null != rowParent) {
                    View image = ((View) rowParent).findViewById(R.id.ad_image);
                    if (image instanceof ImageView) {
                        aViewContainerImage = (ImageView) image;
                    }
                }
                break;
            } else {
                parent = parent.getParent();
            }
        }

        // Runs after the lookup so the own image is hidden as soon as a visible container image is
        // known.
        checkImageViews();
        Picasso picasso = Picasso.get();

        // The main image URL is preferred; if it is empty, the icon URL is used instead, and that
        // may itself be null.
        if(!TextUtils.isEmpty(gamNativeAdData.getImageUrl())) {
            tmp = gamNativeAdData.getImageUrl();
        } else {
            tmp = gamNativeAdData.getIconUrl();
        }

        if (null != aViewImage) {
            // The tag holds the URL last requested for this view. A different URL cancels the
            // pending load, blanks the image and starts a new load without fade; a null URL only
            // blanks it.
            if (!TextUtils.equals((String) aViewImage.getTag(), tmp)) {
                picasso.cancelRequest(aViewImage);
                aViewImage.setImageDrawable(null);
                aViewImage.setTag(tmp);
                if (null != tmp) {
                    picasso.load(tmp).noFade().into(aViewImage);
                }
            }
        }

        // The container image gets the same URL, with its own independent tag check.
        if (null != aViewContainerImage) {
            if (!TextUtils.equals((String) aViewContainerImage.getTag(), tmp)) {
                picasso.cancelRequest(aViewContainerImage);
                aViewContainerImage.setImageDrawable(null);
                aViewContainerImage.setTag(tmp);
                if (null != tmp) {
                    picasso.load(tmp).noFade().into(aViewContainerImage);
                }
            }
        }
    }

    /**
     * Only the call-to-action button is offered for registration; the headline, body and image
     * getters return null.
     */
    @Override
    public View getHeadlineViewForRegister() {
        // no register for this view
        return null;
    }

    @Override
    public View getBodyViewForRegister() {
        // no register for this view
        return null;
    }

    @Override
    public Button getCallToActionViewForRegister() {
        return aViewForInteraction;
    }

    @Override
    public View getImageViewForRegister() {
        // no register for this view
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            checkImageViews();

        // An AT_MOST width becomes EXACTLY at the same size, so the ad always fills the width it
        // is offered; at most 1080px becomes exactly 1080px.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            // auto resize to width
            final int size = MeasureSpec.getSize(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Blanks the images and texts and clears the tags and pinned texts so the next binding reloads
     * everything; the stored data is left in place.
     */
    private void reset() {
        updateDataSeen = false;
        if (null != aViewImage) {
            Picasso.get().cancelRequest(aViewImage);
            aViewImage.setImageDrawable(null);
            aViewImage.setTag(null);
        }
        if (null != aViewContainerImage) {
            Picasso.get().cancelRequest(aViewContainerImage);
            aViewContainerImage.setImageDrawable(null);
            aViewContainerImage.setTag(null);
        }
        if (null != aViewTextTop) {
            aPinTextTop = null;
            aViewTextTop.setText(null);
        }
        if (null != aViewTitle) {
            aPinTitle = null;
            aViewTitle.setText(null);
        }
    }

    /**
     * Shows this view's own image and shadow unless a container image exists and is not GONE; in
     * that case they are hidden so the ad image appears only once.
     */
    private void checkImageViews() {
        if (null != aViewContainerImage) {
            if (aViewContainerImage.getVisibility() == GONE) {
                if (null != aViewImage) {
                    aViewImage.setVisibility(VISIBLE);
                }
                if (null != aViewImageShadow) {
                    aViewImageShadow.setVisibility(VISIBLE);
                }
            } else {
                if (null != aViewImage) {
                    aViewImage.setVisibility(GONE);
                }
                if (null != aViewImageShadow) {
                    aViewImageShadow.setVisibility(GONE);
                }
            }
        } else {
            if (null != aViewImage) {
                aViewImage.setVisibility(VISIBLE);
            }
            if (null != aViewImageShadow) {
                aViewImageShadow.setVisibility(VISIBLE);
            }
        }
    }
}
