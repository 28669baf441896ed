/*
 * Extends the platform check box with a font loaded from assets in the given text style, opt-in
 * global text scaling, and an onCheckedChange attribute that names a method on the context to call
 * on each check change. Text scaling works as in Button: the unscaled pixel size is cached and
 * multiplied by the scale from GlobalTextScaleService, and the view observes the service only
 * while it is attached.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;

import de.evlator.gong.base.R;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CheckBox extends android.widget.CheckBox implements GlobalTextScaleService.IGlobalTextScaleObserver
{
	private boolean aGlobalTextScaleAware;
	private float aGlobalTextScale;
	private float aTextSizeCached;
	
	public CheckBox(final Context pContext)
	{
		this(pContext, null);
	}
	public CheckBox(final Context pContext, final AttributeSet pAttrs)
	{
		this(pContext, pAttrs, android.R.attr.checkboxStyle);
	}
	@SuppressWarnings("deprecation")
	public CheckBox(final Context pContext, final AttributeSet pAttrs, final int pDefStyle)
	{
		super(pContext, pAttrs, pDefStyle);

		// get attributes
		final TypedArray lAttr = pContext.getTheme().obtainStyledAttributes(pAttrs, R.styleable.CheckBox, pDefStyle, 0);

		// parse attributes
		String lFontName = null;
        int lStyle = 0;
        for (int i = 0, n = lAttr.getIndexCount(); i < n; ++i)
        {
			final int a = lAttr.getIndex(i);
			if (a == R.styleable.CheckBox_android_textStyle)
			{
				lStyle = lAttr.getInt(a, 0);
			}
			else if (a == R.styleable.CheckBox_customFont)
			{
				lFontName = lAttr.getString(a);
			}
			else if (a == R.styleable.CheckBox_onCheckedChange)
			{
				// The attribute is refused during inflation when the context is restricted; the
				// exception is thrown before any listener is set.
				if (pContext.isRestricted())
				{
					throw new IllegalStateException("The onCheckedChanged attribute cannot "
							+ "be used within a restricted context");
				}
				final String lHandlerName = lAttr.getString(a);
				if (lHandlerName != null)
				{
					// A local class, so it can capture lHandlerName; it finds the handler lazily
					// on the first check change and keeps the Method for later calls.
					class Listener implements OnCheckedChangeListener
					{
						private Method aMethod;

						@Override
						public void onCheckedChanged(final CompoundButton pButtonView, final boolean pIsChecked)
						{
							if (aMethod == null)
							{
								try
								{
									// Looks only at the class of getContext() itself for a public
									// method taking (CompoundButton, boolean); unlike
									// DeclaredOnClickListener, it does not walk through wrapped
									// base contexts.
									aMethod = getContext().getClass().getMethod(lHandlerName, new Class[] {CompoundButton.class, boolean.class});
								}
								catch (final NoSuchMethodException e)
								{
									final int id = getId();
									// Adds the view's resource entry name to the message when the
									// view has an id.
									final String lIdString = (id == View.NO_ID) ? "" : (" with id '" + getContext().getResources().getResourceEntryName(id) + "'");
									throw new IllegalStateException("Could not find a method " + lHandlerName + "(View) in the activity " + getContext().getClass() + " for onCheckedChanged handler on view " + CheckBox.this.getClass() + lIdString, e);
								}
							}

							try
							{
								// Both a reflection failure and an exception thrown inside the
								// handler surface as IllegalStateException.
								aMethod.invoke(getContext(), new Object[] {pButtonView, pIsChecked});
							}
							catch (final IllegalAccessException e)
							{
								throw new IllegalStateException("Could not execute non public method of the activity", e);
							}
							catch (final InvocationTargetException e)
							{
								throw new IllegalStateException("Could not execute  method of the activity", e);
							}
						}
					};
					setOnCheckedChangeListener(new Listener());
				}
			}
			else if (a == R.styleable.CheckBox_globalTextScaleAware)
			{
				aGlobalTextScaleAware = lAttr.getBoolean(a, false);
			}
		}

        // more initializations
        lAttr.recycle();
        // An empty or missing font name, or a null result from the cache, keeps the inherited
        // typeface.
        if ((lFontName != null) && (lFontName.length() > 0))
        {
            final Typeface lFace = TypefaceCache.getAssetTypeface(pContext, lFontName, lStyle);
            if (lFace != null)
            {
                setTypeface(lFace, lStyle);
            }
        }

        // additional attribute parsing
		ViewUtil.parseAttributes(this, pAttrs, pDefStyle);

		// get (px) text size, if global text scaling
		if (aGlobalTextScaleAware)
		{
			// The superclass constructor ran while the flag was still false, so the current size
			// is unscaled and is cached as the base; aGlobalTextScale is still 0 here until the
			// attach step supplies the real scale.
			aTextSizeCached = getTextSize();
			updateGlobalScaledTextSize();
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
			// Reads the scale again on each attach, because changes made while the view was
			// detached were not observed.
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
			// For example, 12 sp at a scaled density of 3 caches 36 px, and under a scale of 1 it
			// is shown at 36 px.
			lSize = TypedValue.applyDimension(pUnit, pSize, lResources.getDisplayMetrics());
			aTextSizeCached = lSize;
			lUnit = TypedValue.COMPLEX_UNIT_PX;
			lSize *= aGlobalTextScale;
		}
		super.setTextSize(lUnit, lSize);
	}
	private void updateGlobalScaledTextSize()
	{
		// Bypasses the override so the scaled value is not cached as the base and then scaled
		// again.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSizeCached * aGlobalTextScale);
	}
}
