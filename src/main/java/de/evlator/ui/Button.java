/*
 * Extends the AppCompat button with extra styleable attributes: a font loaded from assets in the
 * given text style, an onClick handler name wired through DeclaredOnClickListener, a width that
 * can shrink to fit the widest text line, and opt-in global text scaling. For scaling, the
 * unscaled pixel size is kept in aTextSizeCached and the shown size is that value times
 * aGlobalTextScale. The view observes GlobalTextScaleService only while it is attached, and it
 * reads the current scale again on each attach.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import de.evlator.gong.base.R;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

public class Button extends AppCompatButton implements GlobalTextScaleService.IGlobalTextScaleObserver
{
	private boolean aAdjustViewBounds;

	private boolean aGlobalTextScaleAware;
	/**
	 * Stays 0 until onAttachedToWindow reads it from the service, so the constructor's update sets
	 * a 0 px size, which the attach step then replaces.
	 */
	private float aGlobalTextScale;
	/**
	 * Text size in pixels before scaling; every scaled size is built from this value.
	 */
	private float aTextSizeCached;
	
    public Button(final Context pContext)
    {
        this(pContext, null);
    }

    public Button(final Context pContext, final AttributeSet pAttrs)
    {
        this(pContext, pAttrs, android.R.attr.buttonStyle);
    }

    @SuppressWarnings("deprecation")
    public Button(final Context pContext, final AttributeSet pAttrs, final int pDefStyle)
    {
        super(pContext, pAttrs, pDefStyle);
        
        // get attributes
        final TypedArray lAttr = pContext.getTheme().obtainStyledAttributes(pAttrs, R.styleable.Button, pDefStyle, 0);
        
        // parse attributes
        String lFontName = null, lOnClickName = null;
        int lStyle = 0;
        // getIndexCount and getIndex visit only the attributes that are actually set, so unset
        // ones keep the field defaults and the local defaults above.
        for (int i = 0, n = lAttr.getIndexCount(); i < n; ++i)
        {
			final int a = lAttr.getIndex(i);
			if (a == R.styleable.Button_android_adjustViewBounds)
			{
				aAdjustViewBounds = lAttr.getBoolean(a, false);
			}
			else if (a == R.styleable.Button_android_textStyle)
			{
				lStyle = lAttr.getInt(a, 0);
			}
			else if (a == R.styleable.Button_customFont)
			{
				lFontName = lAttr.getString(a);
			}
			else if (a == R.styleable.Button_globalTextScaleAware)
			{
				aGlobalTextScaleAware = lAttr.getBoolean(a, false);
			}
			else if (a == R.styleable.Button_android_onClick)
			{
				lOnClickName = lAttr.getString(a);
			}
		}

        // more initializations
        lAttr.recycle();
        // An empty or missing font name keeps the inherited typeface, and so does a null result
        // from the cache.
        if ((lFontName != null) && (lFontName.length() > 0))
        {
            final Typeface lFace = TypefaceCache.getAssetTypeface(pContext, lFontName, lStyle);
            if (lFace != null)
            {
                setTypeface(lFace, lStyle);
            }
        }
		if (lOnClickName != null)
		{
			setOnClickListener(new DeclaredOnClickListener(this, lOnClickName));
		}
		// additional attribute parsing
		ViewUtil.parseAttributes(this, pAttrs, pDefStyle);

		// get (px) text size, if global text scaling
		if (aGlobalTextScaleAware)
		{
			// aGlobalTextScaleAware was still false while the superclass constructor ran, so any
			// size set there passed through unscaled; that pixel size is read now as the unscaled
			// base.
			aTextSizeCached = getTextSize();
			updateGlobalScaledTextSize();
		}
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Check whether we need to measure again with the correct width
        if (aAdjustViewBounds && (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST))
        {
            final Layout lLayout = getLayout();
            if (lLayout != null)
            {
                final int lLineCount = lLayout.getLineCount();
                int lWidth = 0;
                for (int i = 0; i < lLineCount; ++i)
                {
                    // Widest line, rounded up; e.g. lines of 120.3 and 80 px give 121.
                    lWidth = (int)Math.max(lWidth, Math.ceil(lLayout.getLineWidth(i)));
                }
                final int lMeasureWidth = lWidth + getCompoundPaddingLeft() + getCompoundPaddingRight();
                if (lMeasureWidth != getMeasuredWidth())
                {
                    // Measures again with the tight width; e.g. 121 plus paddings of 16 and 16
                    // gives AT_MOST 153. The nested call re-enters onMeasure, and when the
                    // measured width then matches, it takes the else branch.
                    measure(MeasureSpec.makeMeasureSpec(lMeasureWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
                }
                else
                {
                    // Widen if necessary to make compound drawable fit
                    final Drawable[] lDraws = getCompoundDrawables();
                    if (lDraws != null)
                    {
                        // Indexes 1 and 3 are the top and bottom drawables, which sit above and
                        // below the text, so the content width must be at least as wide as they
                        // are.
                        if (lDraws[1] != null)
                        {
                            lWidth = Math.max(lWidth, lDraws[1].getIntrinsicWidth());
                        }
                        if (lDraws[3] != null)
                        {
                            lWidth = Math.max(lWidth, lDraws[3].getIntrinsicWidth());
                        }
                    }
                    final int lAvailableWidth = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
                    // Shrinks only when the result is narrower than the space the spec offers;
                    // otherwise the width the superclass measured is kept.
                    if ((lWidth >= 0) && (lAvailableWidth > lWidth))
                    {
                        setMeasuredDimension(lWidth + getCompoundPaddingLeft() + getCompoundPaddingRight(), getMeasuredHeight());
                    }
                }
            }
        }
    }
    
    /*
     * Handle TextScaleAware
     */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// register for Text Scaling changes
		if (aGlobalTextScaleAware)
		{
			GlobalTextScaleService.registerObserver(this);
			aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
			updateGlobalScaledTextSize();
		}
	}
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		// unregister as scaling observer
		if (aGlobalTextScaleAware)
		{
			GlobalTextScaleService.unregisterObserver(this);
		}
	}
	@Override
	public void onGlobalTextScaleChanged(final float pTextScale)
	{
		aGlobalTextScale = pTextScale;
		if (aGlobalTextScaleAware)
		{
			updateGlobalScaledTextSize();
		}
	}
	@Override
	public void setTextSize(final int pUnit, final float pSize)
	{
		int lUnit = pUnit;
		float lSize = pSize;
		if (aGlobalTextScaleAware)
		{
			final Context lContext = getContext();
			final Resources lResources = lContext == null ? Resources.getSystem() : lContext.getResources();
			// Converts to pixels, caches that as the base, then scales it; e.g. 14 sp at a scaled
			// density of 2 caches 28 px, and with a scale of 1.5 it sets 42 px.
			lSize = TypedValue.applyDimension(pUnit, pSize, lResources.getDisplayMetrics());
			aTextSizeCached = lSize;
			lUnit = TypedValue.COMPLEX_UNIT_PX;
			lSize *= aGlobalTextScale;
		}
		super.setTextSize(lUnit, lSize);
	}
	private void updateGlobalScaledTextSize()
	{
		// Calls super directly so the already-scaled size does not pass through the override,
		// which would cache it as the new base and scale it twice.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSizeCached * aGlobalTextScale);
	}
}
