/*
 * Draws a single line of text with one paint and no text layout, and can swap typeface and colour
 * when the view is pressed or selected. The constructor reads the styled attributes into the
 * paint, gravity, caps flag and up to three typefaces. onMeasure sizes the view from the text
 * width and the scaled font spacing, and caches the result per measure spec. updateOffset turns
 * gravity into the drawing origin that onDraw uses. drawableStateChanged picks the typeface for
 * the current state and then either requests a new layout or only recomputes the origin, depending
 * on which typeface the size is measured with.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import de.evlator.gong.base.R;
import de.evlator.ui.util.ITextView;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.LongSparseLongArray;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class MiniTextView extends View implements ITextView {

	// parameters
	private final TextPaint aTextPaint;
	/**
	 * setText stores empty text as null, so drawing only has to check for null.
	 */
	private String aText;
	private int aGravity;
	private float aLineSpacingMultiplier;
	/**
	 * Set only for a stateful text colour; a plain colour goes straight into the paint and never
	 * changes with state.
	 */
	private ColorStateList aColors;
	private boolean aCaps;

	// fonts
	private Typeface aTypefacePressed;
	/**
	 * Pressed and selected typefaces stay null unless a custom font was given for them, and null
	 * means that state draws with the normal typeface.
	 */
	private Typeface aTypefaceSelected;
	private Typeface aTypefaceNormal;
	/**
	 * Chooses which typeface onMeasure measures with; Current means whatever the paint holds at
	 * that moment.
	 */
	private MeasureWith aMeasureWith = MeasureWith.Current;

	/**
	 * Maps a packed pair of measure specs to a packed measured width and height.
	 */
	private LongSparseLongArray aMeasureCache;
	/**
	 * Drawing origin, meaning the left edge and the baseline of the text, as computed by
	 * updateOffset.
	 */
	private float aCurrentOffX, aCurrentOffY;

	public MiniTextView(Context context) {
		this(context, null);
	}

	public MiniTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public MiniTextView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		this(pContext, pAttrs, pDefStyle, 0);
	}

	public MiniTextView(Context pContext,
	                    AttributeSet pAttrs, int pDefStyle, int pDefStyleRes) {
		super(pContext, pAttrs, pDefStyle);

		aGravity = 0;
		aLineSpacingMultiplier = 1f;
		aTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.DEV_KERN_TEXT_FLAG);

		// Only attributes present in the set are read, so any absent one keeps the default
		// assigned above.
		TypedArray a = pContext.getTheme().obtainStyledAttributes(pAttrs, R.styleable.MiniTextView, pDefStyle, pDefStyleRes);
		final int count = a.getIndexCount();
		int textStyle = -1;
		int textStyleP = -1;
		int textStyleS = -1;
		String customFont = null;
		String customFontP = null;
		String customFontS = null;

		for (int i = 0; i < count; ++i) {
			final int attr = a.getIndex(i);

			if (attr == R.styleable.MiniTextView_android_textStyle) {
				textStyle = a.getInt(attr, -1);
			} else if (attr == R.styleable.MiniTextView_customFont) {
				customFont = a.getString(attr);
			} else if (attr == R.styleable.MiniTextView_customFontPressed) {
				customFontP = a.getString(attr);
			} else if (attr == R.styleable.MiniTextView_customFontSelected) {
				customFontS = a.getString(attr);
			} else if (attr == R.styleable.MiniTextView_textStylePressed) {
				textStyleP = a.getInt(attr, -1);
			} else if (attr == R.styleable.MiniTextView_textStyleSelected) {
				textStyleS = a.getInt(attr, -1);
			} else if (attr == R.styleable.MiniTextView_android_textSize) {
				aTextPaint.setTextSize(a.getDimension(attr, aTextPaint.getTextSize()));
			} else if (attr == R.styleable.MiniTextView_android_textColor) {
				ColorStateList colors = a.getColorStateList(attr);
				if (colors.isStateful()) {
					aColors = colors;
				} else {
					aTextPaint.setColor(a.getColor(attr, Color.BLACK));
				}
			} else if (attr == R.styleable.MiniTextView_measureSizeWith) {
				// The attribute integer indexes MeasureWith.values(), so reordering the enum
				// changes which mode a given attribute value selects.
				aMeasureWith = MeasureWith.values()[a.getInt(attr, MeasureWith.Current.ordinal())];
			} else if (attr == R.styleable.MiniTextView_android_gravity) {
				aGravity = a.getInt(attr, Gravity.NO_GRAVITY);
			} else if (attr == R.styleable.MiniTextView_caps) {
				aCaps = a.getBoolean(attr, false);
			} else if (attr == R.styleable.MiniTextView_android_text) {
				aText = a.getString(attr);
			} else if (attr == R.styleable.MiniTextView_android_lineSpacingMultiplier) {
				aLineSpacingMultiplier = a.getFloat(attr, 1f);
			}
		}
		a.recycle();

		// set default styles
		if (textStyle == -1) {
			textStyle = Typeface.NORMAL;
		}
		// Unset pressed and selected styles inherit the normal style.
		if (textStyleP == -1) {
			textStyleP = textStyle;
		}
		if (textStyleS == -1) {
			textStyleS = textStyle;
		}

		// normal font
		if (customFont != null && customFont.length() > 0) {
			// If the custom font cannot be loaded, aTypefaceNormal stays null and the paint falls
			// back to its default typeface.
			Typeface typeface = TypefaceCache.getAssetTypeface(pContext, customFont, textStyle);
			if (typeface != null) {
				aTypefaceNormal = typeface;
			}
		} else {
			aTypefaceNormal = TypefaceCache.getAssetTypeface(pContext, (Typeface) null, textStyle);
		}

		// pressed font
		if (customFontP != null && customFontP.length() > 0) {
			Typeface typeface = TypefaceCache.getAssetTypeface(pContext, customFontP, textStyleP);
			if (typeface != null) {
				aTypefacePressed = typeface;
			} else {
				// A pressed font that fails to load falls back to the normal typeface in the
				// pressed style; the selected branch below does the same.
				aTypefacePressed = TypefaceCache.getAssetTypeface(pContext, aTypefaceNormal, textStyleP);
			}
		}

		// selected font
		if (customFontS != null && customFontS.length() > 0) {
			Typeface typeface = TypefaceCache.getAssetTypeface(pContext, customFontS, textStyleS);
			if (typeface != null) {
				aTypefaceSelected = typeface;
			} else {
				aTypefaceSelected = TypefaceCache.getAssetTypeface(pContext, aTypefaceNormal, textStyleS);
			}
		}

		// load other parameters
		ViewUtil.parseAttributes(this, pAttrs, pDefStyle, pDefStyleRes);
		aTextPaint.setTypeface(aTypefaceNormal);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The width spec goes in the high 32 bits and the height spec in the low 32 bits. The mask
		// stops a negative height spec, such as AT_MOST whose mode sets the top bit, from
		// sign-extending over the width half.
		long spec = (((long) widthSpec) << 32) | (heightSpec & 0xffffffffl);
		if (aMeasureCache == null) {
			aMeasureCache = new LongSparseLongArray(2);
		}

		// The cache is consulted only when no layout has been requested. A hit restores the size
		// without calling updateOffset, so the origin from the pass that computed it stays in use.
		int index = (!isLayoutRequested() ? aMeasureCache.indexOfKey(spec) : -1);
		if (index < 0) {
			int width = getPaddingLeft() + getPaddingRight();
			int height = getPaddingTop() + getPaddingBottom();

			if (aText != null && aText.length() > 0) {
				// The typeface is swapped only for measuring and restored afterwards, so the
				// typeface drawn for the current state is not changed.
				Typeface tf = aTextPaint.getTypeface();

				// select typeface for measuring
				if (aMeasureWith == MeasureWith.Stateless) {
					aTextPaint.setTypeface(aTypefaceNormal);
				} else if (aMeasureWith == MeasureWith.Pressed) {
					// With no pressed typeface, measuring uses the selected one only while the
					// view is selected, which matches the precedence in drawableStateChanged.
					if (aTypefacePressed == null) {
						if (aTypefaceSelected != null && isSelected()) {
							aTextPaint.setTypeface(aTypefaceSelected);
						} else {
							aTextPaint.setTypeface(aTypefaceNormal);
						}
					} else {
						aTextPaint.setTypeface(aTypefacePressed);
					}
				} else if (aMeasureWith == MeasureWith.Selected) {
					if (aTypefaceSelected == null) {
						if (aTypefacePressed != null && isPressed()) {
							aTextPaint.setTypeface(aTypefacePressed);
						} else {
							aTextPaint.setTypeface(aTypefaceNormal);
						}
					} else {
						aTextPaint.setTypeface(aTypefaceSelected);
					}
				}

				// Example: text 80.3 px wide, font spacing 18 px, multiplier 1.5 and padding 4 on
				// each side gives 8 + 81 = 89 by 8 + 27 = 35 before resolveSize applies the specs.
				width += (int) Math.ceil(aTextPaint.measureText(aText));
				height += (int) Math.ceil(aLineSpacingMultiplier * aTextPaint.getFontSpacing());
				aTextPaint.setTypeface(tf);
			}

			width = resolveSize(width, widthSpec);
			height = resolveSize(height, heightSpec);
			setMeasuredDimension(width, height);
			// Offsets use the resolved size, so gravity places the text within the final bounds.
			updateOffset(width, height);
			aMeasureCache.put(spec, (((long) width) << 32) | (height & 0xffffffffl));
		} else {
			long vals = aMeasureCache.valueAt(index);
			// Casting to int keeps the low half as the height, and the shift brings the width down
			// from the high half.
			setMeasuredDimension((int) (vals >> 32), (int) vals);
		}
	}

	@Override
	public void requestLayout() {
		// Clearing here ensures that any change requesting a new layout, such as new text or a new
		// typeface, is measured afresh.
		if (aMeasureCache != null) {
			aMeasureCache.clear();
		}
		super.requestLayout();
	}

	@Override
	public void forceLayout() {
		if (aMeasureCache != null) {
			aMeasureCache.clear();
		}
		super.forceLayout();
	}

	@Override
	public void setText(int resid) {
		setText(getContext().getResources().getText(resid));
	}

	@Override
	public void setText(CharSequence text) {
		if (text != null && text.length() == 0) {
			text = null;
		}
		if (text != null && aCaps) {
			// Upper-casing follows German locale rules regardless of the device locale.
			text = text.toString().toUpperCase(Locale.GERMAN);
		}
		// Only a real change triggers layout and redraw; TextUtils.equals treats two nulls as
		// equal.
		if (!TextUtils.equals(aText, text)) {
			aText = (text != null ? text.toString() : null);

			// update
			requestLayout();
			invalidate();
		}
	}

	@Override
	public CharSequence getText() {
		return aText;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (aColors != null) {
			aTextPaint.setColor(aColors.getColorForState(getDrawableState(), 0));
		}
		// Pressed takes precedence over selected, and selected over normal. When the size is
		// measured with the current typeface, a new layout is needed. Otherwise the size stays
		// fixed, so only the origin is recomputed before redrawing, because it depends on the text
		// width for centred or right gravity.
		if (aTypefacePressed != null && isPressed()) {
			Typeface tf = aTextPaint.getTypeface();
			if (tf != aTypefacePressed) {
				aTextPaint.setTypeface(aTypefacePressed);
				if (aText != null) {
					if (aMeasureWith == MeasureWith.Current) {
						requestLayout();
					} else {
						updateOffset(getWidth(), getHeight());
						invalidate();
					}
				}
			}
		} else if (aTypefaceSelected != null && isSelected()) {
			Typeface tf = aTextPaint.getTypeface();
			if (tf != aTypefaceSelected) {
				aTextPaint.setTypeface(aTypefaceSelected);
				if (aText != null) {
					if (aMeasureWith == MeasureWith.Current) {
						requestLayout();
					} else {
						updateOffset(getWidth(), getHeight());
						invalidate();
					}
				}
			}
		} else {
			Typeface tf = aTextPaint.getTypeface();
			if (tf != aTypefaceNormal) {
				aTextPaint.setTypeface(aTypefaceNormal);
				if (aText != null) {
					if (aMeasureWith == MeasureWith.Current) {
						requestLayout();
					} else {
						updateOffset(getWidth(), getHeight());
						invalidate();
					}
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (aText != null) {
			canvas.drawText(aText, aCurrentOffX, aCurrentOffY, aTextPaint);
		}
	}

	private void updateOffset(int width, int height) {
		if (aText != null) {
			Paint.FontMetrics fm = aTextPaint.getFontMetrics();
			width -= (getPaddingLeft() + getPaddingRight());
			height -= (getPaddingTop() + getPaddingBottom());
			// Ascent is negative, so top is negative, and subtracting it puts the baseline below
			// the top padding by the scaled ascent.
			float top = aLineSpacingMultiplier * fm.ascent;
			float bottom = aLineSpacingMultiplier * fm.descent;

			aCurrentOffX = getPaddingLeft();
			aCurrentOffY = getPaddingTop() - top;

			// adapt gravity
			if (Gravity.isHorizontal(aGravity)) {
				// Left gravity and any other horizontal value keep the left padding as the origin.
				switch (aGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
					case Gravity.CENTER_HORIZONTAL:
						aCurrentOffX += (width - aTextPaint.measureText(aText)) / 2;
						break;
					case Gravity.RIGHT:
						aCurrentOffX += width - aTextPaint.measureText(aText);
						break;
				}
			}

			if (Gravity.isVertical(aGravity)) {
				switch (aGravity & Gravity.VERTICAL_GRAVITY_MASK) {
					case Gravity.CENTER_VERTICAL:
						// Example: ascent -20, descent 5, multiplier 1 and inner height 50 start
						// the baseline at padding + 20, and centring adds (50 - 20 - 5) / 2 =
						// 12.5, leaving 12.5 px above and below the 25 px line.
						aCurrentOffY += (height + top - bottom) / 2;
						break;
					case Gravity.BOTTOM:
						aCurrentOffY += height + top - bottom;
						break;
				}
			}
		}
	}

	private enum MeasureWith {Current, Stateless, Pressed, Selected}
}
