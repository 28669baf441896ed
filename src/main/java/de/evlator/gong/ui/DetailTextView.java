/*
 * Shows text that can collapse to a trim line count and draws a short indicator string over its
 * end: the trim text when collapsed and cut off, the no-trim text when expanded past the trim
 * lines. The collapse state, trim line count and free text position are read together by setText,
 * onMeasure and addTrimIndicator, which set the line limit and decide whether an indicator is
 * drawn. When global text scaling is on, every text size is kept unscaled in pixels and multiplied
 * by the factor from GlobalTextScaleService, which the view observes only while attached.
 * onMeasure can add one line of bottom padding through super.setPadding, so the bottom padding
 * callers asked for stays recorded apart from it. Visibility changes are copied to a view found
 * through the ancestors.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import de.evlator.gong.base.R;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

public class DetailTextView extends AppCompatTextView implements GlobalTextScaleService.IGlobalTextScaleObserver {
	// Base
	private int    aRelayVisibilityTarget = -1;
	
	// Scale
	private boolean aGlobalTextScaleAware;
	/**
	 * Factor applied to aTextSizeCached; it is read from the service on attach and on each change,
	 * and reset to 1 when awareness is switched off.
	 */
	private float   aGlobalTextScale;
	/**
	 * Unscaled text size in pixels; the scaled size is always derived from this value, so repeated
	 * scale changes never compound.
	 */
	private float   aTextSizeCached;
	
	// Collapsed
	private boolean aCollapsed;
	/**
	 * Drawn when collapsed and the text is cut off; an empty attribute is stored as null so the
	 * draw code only has to check for null.
	 */
	private String  aTrimText;
	/**
	 * Drawn when expanded and the text runs past the trim lines; an empty attribute becomes null,
	 * as with the trim text.
	 */
	private String  aNoTrimText;
	/**
	 * When set, onMeasure reserves one extra line of bottom padding so the no-trim text sits below
	 * the last text line.
	 */
	private boolean aUsePaddingForNoTrimText;
	private boolean aAlignTrimOnText;
	
	// Colorization
	private ColorStateList aTrimTextColor;
	/**
	 * A value of 0 means no background is painted behind the trim text; fully transparent colors
	 * are stored as 0.
	 */
	private int            aTrimTextBackgroundColor;
	private ColorStateList aNoTrimTextColor;
	private int            aNoTrimTextBackgroundColor;

	// Special Sizing
	private int            aTrimMaxLines = 5;
	/**
	 * Last value passed through setMaxLines, used to skip calls that would not change the limit.
	 */
	private int            aActiveMaxLines = Integer.MAX_VALUE;
	/**
	 * Character offset; if the text up to here already fits inside the trim lines, the view shows
	 * everything and draws no indicator. Integer.MAX_VALUE turns this off.
	 */
	private int            aFreeTextPosition = Integer.MAX_VALUE;

	// Special Fonts
	private Typeface       aTrimTextTypeface;
	private Typeface       aNoTrimTextTypeface;
	
	// Spezial Caches
	private int            aTrimTextFadeStrength;
	/**
	 * Cached gradient for the indicator background; rebuilt when null or when the background color
	 * changes, and dropped on detach or when the fade width changes.
	 */
	private Shader         aTrimTextFadeShader;
	/**
	 * Background color the cached shader was built with.
	 */
	private int            aTrimTextFadeShaderColor;
	/**
	 * Bottom padding as last requested by callers; this initializer runs after the superclass
	 * constructor, so it captures the padding applied there.
	 */
	private int            aSuperPadding = getPaddingBottom();
	
	public DetailTextView(final Context pContext) {
		this(pContext, null);
	}
	
	public DetailTextView(final Context pContext, final AttributeSet pAttrs) {
		// Uses the platform text view style as the default, matching a plain TextView.
		this(pContext, pAttrs, android.R.attr.textViewStyle);
	}
	
	/**
	 * Reads the custom attributes, resolves the three typefaces, then applies global scaling or
	 * sets the fade width.
	 */
	public DetailTextView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);

		// Define custom attributes that should be parsed.
		final TypedArray lTypedArray = pContext.getTheme().obtainStyledAttributes(pAttrs, R.styleable.DetailTextView,
				pDefStyle, 0);

		// Font settings.
		String     lCustomFont           = null;
		int        lTextStyle            = Typeface.NORMAL;
		String     lTrimCustomFont       = null;
		// Set when either a trim style or a trim font is given, so a style alone still yields a
		// styled trim typeface.
		boolean    lTrimCustomFontSet    = false;
		int        lTrimStyle            = Typeface.NORMAL;
		String     lNoTrimCustomFont     = null;
		boolean    lNoTrimCustomFontSet  = false;
		int        lNoTrimTextStyle      = Typeface.NORMAL;

		// Collect properties.
		final int lIndexCount = lTypedArray.getIndexCount();
		
		// Only attributes present in the XML or style are visited, so fields keep their defaults
		// for all others.
		for (int i = 0; i < lIndexCount; i++) {
			final int lIndex = lTypedArray.getIndex(i);
	
			// TextView
			if (lIndex == R.styleable.DetailTextView_android_textStyle) {
				lTextStyle = lTypedArray.getInt(lIndex, Typeface.NORMAL);
			} else if (lIndex == R.styleable.DetailTextView_customFont) {
				lCustomFont = lTypedArray.getString(lIndex);
			} else if (lIndex == R.styleable.DetailTextView_globalTextScaleAware) {
				aGlobalTextScaleAware = lTypedArray.getBoolean(lIndex, false);
			} else if (lIndex == R.styleable.DetailTextView_relayVisibilityTo) {
				// A value of -1 means no relay target, which relayVisibility checks first.
				aRelayVisibilityTarget = lTypedArray.getResourceId(lIndex, -1);
				
			// DetailTextView
			} else if (lIndex == R.styleable.DetailTextView_trimTextStyle) {
				lTrimStyle = lTypedArray.getInt(lIndex, Typeface.NORMAL);
				lTrimCustomFontSet = true;
			} else if (lIndex == R.styleable.DetailTextView_trimCustomFont) {
				lTrimCustomFont = lTypedArray.getString(lIndex);
				lTrimCustomFontSet = true;
			} else if (lIndex == R.styleable.DetailTextView_trimText) {
				aTrimText = lTypedArray.getString(lIndex);
				if (aTrimText != null && aTrimText.length() == 0) aTrimText = null;
			} else if (lIndex == R.styleable.DetailTextView_trimTextColor) {
				aTrimTextColor = lTypedArray.getColorStateList(lIndex);
			} else if (lIndex == R.styleable.DetailTextView_trimTextBackgroundColor) {
				aTrimTextBackgroundColor = lTypedArray.getColor(lIndex, 0);
				
				// Ignore fully transparent colors.
				if ((aTrimTextBackgroundColor & 0xff000000) == 0) aTrimTextBackgroundColor = 0;
			} else if (lIndex == R.styleable.DetailTextView_noTrimTextStyle) {
				lNoTrimTextStyle = lTypedArray.getInt(lIndex, Typeface.NORMAL);
				lNoTrimCustomFontSet = true;
			} else if (lIndex == R.styleable.DetailTextView_noTrimCustomFont) {
				lNoTrimCustomFont = lTypedArray.getString(lIndex);
				lNoTrimCustomFontSet = true;
			} else if (lIndex == R.styleable.DetailTextView_noTrimText) {
				aNoTrimText = lTypedArray.getString(lIndex);
				if (aNoTrimText != null && aNoTrimText.length() == 0) aNoTrimText = null;
			} else if (lIndex == R.styleable.DetailTextView_noTrimTextColor) {
				aNoTrimTextColor = lTypedArray.getColorStateList(lIndex);
			} else if (lIndex == R.styleable.DetailTextView_noTrimTextBackgroundColor) {
				aNoTrimTextBackgroundColor = lTypedArray.getColor(lIndex, 0);
				
				// Ignore fully transparent colors.
				if ((aNoTrimTextBackgroundColor & 0xff000000) == 0) aNoTrimTextBackgroundColor = 0;
			} else if (lIndex == R.styleable.DetailTextView_trimTextMaxLines) {
				// Kept at least 1 because the draw code indexes line aTrimMaxLines - 1.
				aTrimMaxLines = Math.max(1, lTypedArray.getInteger(lIndex, 1));
			} else if (lIndex == R.styleable.DetailTextView_usePaddingForNoTrimText) {
				aUsePaddingForNoTrimText = lTypedArray.getBoolean(lIndex, false);
			} else if (lIndex == R.styleable.DetailTextView_alignTrimOnText) {
				aAlignTrimOnText = lTypedArray.getBoolean(lIndex, true);
			}
		}

		// Recycle the TypedArray object.
		lTypedArray.recycle();
		
		// Set custom fonts if desired.
		Typeface lTypeface;
		
		// The main font is replaced only when the asset lookup succeeds; otherwise the
		// style-derived typeface stays.
		if (lCustomFont != null && lCustomFont.length() > 0) {
			lTypeface = TypefaceCache.getAssetTypeface(pContext, lCustomFont, lTextStyle);
			
			if (lTypeface != null) {
				setTypeface(lTypeface);
			}
		}
		
		if (lTrimCustomFontSet) {
			if (lTrimCustomFont != null && lTrimCustomFont.length() > 0) {
				lTypeface = TypefaceCache.getAssetTypeface(pContext, lTrimCustomFont, lTrimStyle);
			} else {
				// With no trim font name, the trim style is applied to the current main typeface.
				lTypeface = TypefaceCache.getAssetTypeface(pContext, getTypeface(), lTrimStyle);
			}

			// Falls back to the main typeface when the lookup returns null, so the trim typeface
			// is never left null here.
			aTrimTextTypeface = lTypeface == null ? getTypeface() : lTypeface;
		} else {
			aTrimTextTypeface = getTypeface();
		}
		
		if (lNoTrimCustomFontSet) {
			if (lNoTrimCustomFont != null && lNoTrimCustomFont.length() > 0) {
				lTypeface = TypefaceCache.getAssetTypeface(pContext, lNoTrimCustomFont, lNoTrimTextStyle);
			} else {
				lTypeface = TypefaceCache.getAssetTypeface(pContext, getTypeface(), lNoTrimTextStyle);
			}

			aNoTrimTextTypeface = lTypeface == null ? getTypeface() : lTypeface;
		} else {
			aNoTrimTextTypeface = getTypeface();
		}
		
		// Parse additional attributes.
		ViewUtil.parseAttributes(this, pAttrs, pDefStyle);
		
		// Trigger global scaling
		if (aGlobalTextScaleAware) {
			// Caches the unscaled size before scaling so later factor changes multiply this base.
			aTextSizeCached = getTextSize();

			updateGlobalScaledTextSize();
		} else {
			// Fade width of 20 dp in pixels, e.g. 40 px at density 2; the scale-aware path
			// computes it in updateGlobalScaledTextSize instead.
			aTrimTextFadeStrength = (int) (20 * getResources().getDisplayMetrics().density);
		}
	}

	// ******************************************************************************************************************
	// Global Text Scaling.
	// ******************************************************************************************************************


	public boolean isGlobalTextScaleAware() {
		return aGlobalTextScaleAware;
	}

	public void setGlobalTextScaleAware(final boolean pAware) {
		// Returning on an unchanged value avoids registering the observer twice.
		if (aGlobalTextScaleAware == pAware) return;

		aGlobalTextScaleAware = pAware;
	
		if (pAware) {
			// The current size becomes the unscaled base, since no scale has been applied to it
			// yet.
			aTextSizeCached = getTextSize();

			// Registration happens only while attached; otherwise onAttachedToWindow registers,
			// pairing with the unregister in onDetachedFromWindow.
			if (ViewCompat.isAttachedToWindow(this)) {
				// Register for updates and get current scaling.
				GlobalTextScaleService.registerObserver(this);
	
				aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
	
				updateGlobalScaledTextSize();
			}
		} else {
			// A factor of 1 makes the following update restore the unscaled size, e.g. 30 px
			// cached gives 30 px.
			aGlobalTextScale = 1.0f;
	
			if (ViewCompat.isAttachedToWindow(this)) {
				// Unregister for updates.
				GlobalTextScaleService.unregisterObserver(this);
			}

			updateGlobalScaledTextSize();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (aGlobalTextScaleAware) {
			// Register for updates and get current scaling.
			GlobalTextScaleService.registerObserver(this);

			// The factor is fetched again because changes made while detached were not observed.
			aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());

			updateGlobalScaledTextSize();
		}
		
		// Relayed on attach because the ancestor chain used to find the target only exists once
		// attached.
		relayVisibility();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (aGlobalTextScaleAware) {
			// Unregister for updates.
			GlobalTextScaleService.unregisterObserver(this);
		}
		
		// Clear cached fade shader.
		aTrimTextFadeShader = null;
	}

	// ******************************************************************************************************************
	// GlobalTextScaleService.IGlobalTextScaleObserver
	// ******************************************************************************************************************	

	@Override
	public void onGlobalTextScaleChanged(final float pGlobalTextScale) {
		aGlobalTextScale = pGlobalTextScale;
		
		// The factor is stored even when not aware, but applied only when aware.
		if (aGlobalTextScaleAware) {
			updateGlobalScaledTextSize();
		}
	}
	
	// ******************************************************************************************************************
	// Scaletext.
	// ******************************************************************************************************************
	
	@Override
	public void setTextSize(final int pUnit, final float pSize) {
		// When aware, the size is converted to pixels, cached unscaled, then scaled; e.g. 14 sp at
		// scaled density 2 is 28 px, and factor 1.5 gives 42 px.
		float lSize = pSize;
		int   lUnit = pUnit;
		
		// Convert Dimension to pixel value and start text scale.
		if (aGlobalTextScaleAware) {
			final Context lContext   = getContext();
			// Falls back to system resources when there is no context to read display metrics
			// from.
			final float   lSizeInPx  = TypedValue.applyDimension(pUnit, pSize, (lContext == null ? Resources.getSystem() : lContext.getResources()).getDisplayMetrics());

			// Use size in pixel.
			lUnit = TypedValue.COMPLEX_UNIT_PX;

			// Cache current in 'pixel'.
			aTextSizeCached = lSizeInPx;

			// Scale size.
			lSize = lSizeInPx * aGlobalTextScale;
		}

		super.setTextSize(lUnit, lSize);
	}
	
	// ******************************************************************************************************************
	// Global Text Scaling.
	// ******************************************************************************************************************

	
	private void updateGlobalScaledTextSize() {
		// Update cache.
		if (aTrimTextFadeStrength != (aTrimTextFadeStrength = (int) (aGlobalTextScale * 20 * getResources().getDisplayMetrics().density))) {
			// The gradient's end point is the fade width, so the shader is only rebuilt when that
			// width changed.
			aTrimTextFadeShader = null;
		}
		
		// Calls the superclass directly so the override does not overwrite aTextSizeCached with
		// the already scaled size.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSizeCached * aGlobalTextScale);
	}
	
	// ******************************************************************************************************************
	// Visibility
	// ******************************************************************************************************************
	
	@Override
	public void setVisibility(final int pVisibility) {
		super.setVisibility(pVisibility);

		// Copies every visibility change to the relay target.
		relayVisibility();
	}
	
	private void relayVisibility() {
		if (aRelayVisibilityTarget == -1) return;
		
		View lRelayView;
		
		// Climb the parents.
		for (ViewParent lParent = getParent(); lParent != null; lParent = lParent.getParent()) {
			if (lParent instanceof View) {
				// findViewById searches each ancestor's whole subtree, so the nearest ancestor
				// that contains the target wins, and siblings can be found.
				lRelayView = ((View) lParent).findViewById(aRelayVisibilityTarget);
				
				if (lRelayView != null) {
					lRelayView.setVisibility(getVisibility());
					
					return;
				}
			}
		}
	}
	
	// ******************************************************************************************************************
	// Collapse.
	// ******************************************************************************************************************

	
	public boolean isCollapsed() {
		return aCollapsed;
	}
	
	public void setCollapsed(final boolean pCollapsed) {
		if (aCollapsed == pCollapsed) return;
		
		aCollapsed = pCollapsed;
		
		// Expanding lifts the limit entirely; collapsing restores the trim line count.
		setMaxLines(pCollapsed ? aTrimMaxLines : Integer.MAX_VALUE);
		requestLayout();
		invalidate();
	}
	
	// ******************************************************************************************************************
	// Measure
	// ******************************************************************************************************************

	@Override
	protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		// The superclass measure builds the layout that the line counts and offsets below are read
		// from.
		super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);

		final int lLineCount = getLineCount();

		// Try to grab the max lines if we can display the whole text because
		// we have free space for the rest of the text.
		if (lLineCount > 0) {
			// Lines a collapsed view would show, e.g. trim 5 with 3 lines gives 3.
			final int lDrawLines = Math.min(aTrimMaxLines, lLineCount);
			
			// If the shown lines already reach the free position, e.g. line end 130 with position
			// 120, the whole text is shown and any extra padding is removed.
			if (getLayout().getLineEnd(lDrawLines - 1) >= aFreeTextPosition) {
				setMaxLines(Integer.MAX_VALUE);
				
				// Check padding settings.
				if (aSuperPadding == getPaddingBottom()) return;
				
				// Uses the superclass so aSuperPadding keeps the caller's value.
				super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), aSuperPadding);
					
				return;
			}

			// If we are collapsed we should not display more than aTrimMaxLines.
			if (aCollapsed) {
				// Reapplies the trim limit in case a previous free position check lifted it.
				setMaxLines(aTrimMaxLines);
			}
		}
		
		if (aUsePaddingForNoTrimText && aNoTrimText != null) {
			if (aCollapsed) {
				// Remove additional padding if needed.
				if (getPaddingBottom() != aSuperPadding) {
					super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), aSuperPadding);
				}
			} else {
				// Add additional padding if needed.
				if (getLineCount() > aTrimMaxLines) {
					if (getPaddingBottom() == aSuperPadding) {
						// Adds one line height once; the equality check keeps repeated measures
						// from stacking it.
						super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), aSuperPadding + getLineHeight());
					}
				} else {
					if (aSuperPadding != getPaddingBottom()) {
						// Text fits within the trim lines, so no no-trim text is drawn and the
						// extra line is removed.
						super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), aSuperPadding);
					}
				}
			}
		} else {
			// Should we remove the additional padding.
			if (aSuperPadding != getPaddingBottom()) {
				// Without a no-trim text to reserve space for, the caller's padding is restored.
				super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), aSuperPadding);
			}
		}
	}
	
	// ******************************************************************************************************************
	// Trim
	// ******************************************************************************************************************

	
	public int getTrimMaxLines() {
		return aTrimMaxLines;
	}
	
	public void setTrimMaxLines(final int pTrimMaxLines) {
		// Clamped to at least one line, as for the attribute.
		final int lTrimMaxLines = Math.max(pTrimMaxLines, 1);
		
		if (aTrimMaxLines == lTrimMaxLines) return;
		
		aTrimMaxLines = lTrimMaxLines;
		
		// Applied right away only when collapsed; expanded views keep no limit.
		if (aCollapsed) {
			setMaxLines(lTrimMaxLines);
			requestLayout();
			invalidate();
		}
	}

	// ******************************************************************************************************************
	// Draw
	// ******************************************************************************************************************
	
	@Override
	protected void onDraw(final Canvas pCanvas) {
		super.onDraw(pCanvas);

		if (aCollapsed && aTrimText != null) {
			// Only one indicator is ever drawn, chosen by the collapse state.
			addTrimIndicator(pCanvas, true);
		} else if (!aCollapsed && aNoTrimText != null) {
			addTrimIndicator(pCanvas, false);
		}
	}


	private void addTrimIndicator(final Canvas pCanvas, final boolean pTrimPlaceholder) {
		final Layout lLayout = getLayout();
		// No layout exists before the first measure, so nothing is drawn then.
		if (lLayout == null) return;

		final int lLineCount = lLayout.getLineCount();

		if (lLineCount < 1) return;

		// Index of the last laid out line, used directly for the no-trim text.
		int lLineIndex = lLayout.getLineCount() - 1;

		// Get necessary information to update our draw area info.
		if (pTrimPlaceholder) {
			// Need to trim.
			lLineIndex = lLineIndex < aTrimMaxLines ? lLineIndex : aTrimMaxLines - 1;

			// The trim text is drawn only if text remains beyond the last shown line.
			if (lLayout.getText().length() <= lLayout.getLineEnd(lLineIndex)) return;

			// Skipped when the free position lies within the shown lines, as onMeasure then
			// expands the text.
			if (getLayout().getLineEnd(lLineIndex) >= aFreeTextPosition) return;
		} else {
			// Only add the no trim indicator if the text exceeds the trim lines and
			// the free text position is not already reached within them.
			if (lLineIndex < aTrimMaxLines) return;

			// Here lLineIndex is at least aTrimMaxLines, so this is always the last trim line.
			final int lDrawLines = Math.min(aTrimMaxLines - 1, lLineIndex);
			
			if (getLayout().getLineEnd(lDrawLines) >= aFreeTextPosition) return;
		}

		// Draw area:
		// - Fill clear rect on line.
		// - Add trim/notrim text.
		final String       lText            = pTrimPlaceholder ? aTrimText : aNoTrimText;
		final int          lBackgroundColor = pTrimPlaceholder ? aTrimTextBackgroundColor : aNoTrimTextBackgroundColor;
		final ColorStateList lColor           = pTrimPlaceholder ? aTrimTextColor : aNoTrimTextColor;
		final Typeface     lNewTypeface     = pTrimPlaceholder ? aTrimTextTypeface : aNoTrimTextTypeface;
		final TextPaint    lPaint           = lLayout.getPaint();
		final float        lOrigWidth       = lPaint.measureText(lText);
		// Trim text follows the line end but is capped at the right padding edge; e.g. width 400,
		// paddings 10, line right 200, text width 50 gives 210. No-trim text is right aligned.
		float              lStartX          = Math.max(getPaddingLeft(), (pTrimPlaceholder ? Math.min(lLayout.getLineRight(lLineIndex) + getPaddingLeft() + lOrigWidth, getWidth() - getPaddingRight()) : getWidth() - getPaddingRight()) - lOrigWidth);
		// Top of the indicator's line, where the background fill starts.
		float              lStartY          = lLayout.getLineTop(lLineIndex);

		// For the no trim placeholder the additional padding line moves the start down.
		if (!pTrimPlaceholder) {
			// Moves down into the extra padding line reserved by onMeasure.
			lStartY += aUsePaddingForNoTrimText ? getLineHeight() : 0;
		}

		// Baseline of the line the indicator is drawn on.
		float              lBaseLineY      = lLayout.getLineBaseline(lLineIndex);
		
		// Also for no trim placeholder we check if there is an additional line added at the
		// end.
		if (!pTrimPlaceholder) {
			// Keeps the baseline in step with the shifted start.
			lBaseLineY += aUsePaddingForNoTrimText ? getLineHeight() : 0;
		}
		
		// If the start was clamped to the left padding, align on the right edge.
		if (lStartX == getPaddingLeft()) lStartX = getWidth() - getPaddingRight() - lOrigWidth;
		
		// Start collecting draw information.
		int        lSaveColor       = lPaint.getColor();
		// Paint state is saved because the layout paint is the one that renders the main text.
		Typeface   lSaveTypefaceOld = lPaint.getTypeface();
		Shader     lSaveShader      = lPaint.getShader();

		// Check for the background and draw it if required.
		if (lBackgroundColor != 0) {
			// A positive fade width paints a gradient that blends into the text before the
			// indicator.
			if (aTrimTextFadeStrength > 0) {
				if (aTrimTextFadeShader == null || aTrimTextFadeShaderColor != lBackgroundColor) {
					aTrimTextFadeShaderColor = lBackgroundColor;
					// Goes from the fully transparent version of the color to the color over the
					// fade width; CLAMP keeps it solid to the right.
					aTrimTextFadeShader = new LinearGradient(0, 0, aTrimTextFadeStrength, 0, lBackgroundColor & 0x00ffffff, lBackgroundColor, Shader.TileMode.CLAMP);
				}

				// Update paint.
				lPaint.setShader(aTrimTextFadeShader);

				// Draw shader to fill part of the canvas.
				pCanvas.save();

				// Start the fill a little before the text to fade in.
				pCanvas.clipRect(lStartX - aTrimTextFadeStrength, lStartY, getWidth(), getHeight());
				// Shifts the gradient origin, e.g. fade 40 with start 210 fades from 170 to 210,
				// then stays solid.
				pCanvas.translate(lStartX - aTrimTextFadeStrength, 0);
				// Fills the whole clipped area with the gradient paint.
				pCanvas.drawPaint(lPaint);

				pCanvas.restore();

		        // Restore paint.
		        lPaint.setShader(lSaveShader);
			} else {
				// Simple solid color fill.
				pCanvas.save();
				// Solid fill from the indicator start to the right and bottom edges.
				pCanvas.clipRect(lStartX, lStartY, getWidth(), getHeight());

				pCanvas.drawColor(lBackgroundColor);

				pCanvas.restore();
			}
		}

		// Set the color for the paint.
		if (lColor != null) {
			// Color follows the drawable state, which drawableStateChanged triggers a redraw for.
			lPaint.setColor(lColor.getColorForState(getDrawableState(), lColor.getDefaultColor()));
		}

		// Set the bold typeface if set.
		if (lNewTypeface != null) {
			// Switches to the indicator's own typeface for this draw only.
			lPaint.setTypeface(lNewTypeface);
		}

		pCanvas.drawText(lText, lStartX, lBaseLineY, lPaint);

		// Reset paint.
		lPaint.setColor(lSaveColor);
		// Restores color and typeface so later text drawing with the shared paint is unaffected.
		lPaint.setTypeface(lSaveTypefaceOld);
	}

	// ******************************************************************************************************************
	// Refresh
	// ******************************************************************************************************************
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
		// Redraws so the indicator color matches the new state.
		ViewCompat.postInvalidateOnAnimation(this);
	}
	
	// ******************************************************************************************************************
	// Padding
	// ******************************************************************************************************************
	
	@Override
	public void setPaddingRelative(final int pStart, final int pTop, final int pEnd, final int pBottom) {
		// Records the caller's bottom padding as the base that onMeasure adds to or restores.
		aSuperPadding = pBottom;
		
		super.setPaddingRelative(pStart, pTop, pEnd, pBottom);
	}
	
	@Override
	public void setPadding(final int pLeft, final int pTop, final int pRight, final int pBottom) {
		// Same recording as for relative padding.
		aSuperPadding = pBottom;
		
		super.setPadding(pLeft, pTop, pRight, pBottom);
	}

	// ******************************************************************************************************************
	// Overrides
	// ******************************************************************************************************************
	
	@Override
	public void setText(final CharSequence pText, final TextView.BufferType pType) {
		// Reset the free text position.
		aFreeTextPosition = Integer.MAX_VALUE;
		
		// Reset lines.
		setMaxLines(aCollapsed ? aTrimMaxLines : Integer.MAX_VALUE);
		
		// The free position and line limit are reset before the text changes, so stale values
		// never apply to new text.
		super.setText(pText, pType);
	}
	
	/**
	 * The free position is stored after setText because setText resets it.
	 */
	public void setText(final CharSequence pText, final int pFreeTextPosition) {
		setText(pText);
		
		aFreeTextPosition = pFreeTextPosition;
	}

	@Override
	public void setMaxLines(final int pMaxLines) {
		// Only values passed through this override are tracked, so equal requests skip the
		// superclass call.
		if (aActiveMaxLines == pMaxLines) return;

		aActiveMaxLines = pMaxLines;

		// Update parent.
		super.setMaxLines(pMaxLines);
	}
}
