package de.evlator.gong.ui.util;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;

import de.evlator.ui.util.TextStruct;

/**
 * this class optimizes {@link TextStruct} for dynamic text lengths and bound box width to provide a maximum readability by
 * adjusting the font size to its upper or lower bound and spreading text lines evenly in x and y direction
 *
 */
public class ChannelBoxStruct {

	private final float aTextSizeNormal, aTextSizeMin, aBoxHeight, aFadeStrength, aLineSpacingMultiplier;
	private final int aBoxPad, aBoxWidth;

	private TextStruct aTextStruct;
	private float[] aLefts;
	private float aTop;
	private Rect aRect;

	/**
	 * @param pTextSizeNormal maximum font size
	 * @param pTextSizeMin minimum font size
	 * @param pBoxWidth bound width (in pixels), used for horizontal text alignment
	 * @param pBoxHeight bound height (in pixels), used for vertical text alignment
	 * @param pFadeStrength gradient width (in pixels), reduced by the box padding
	 * @param pLineSpacingMultiplier gaps between lines are multiplied by this factor
	 */
	public ChannelBoxStruct(final float pTextSizeNormal, final float pTextSizeMin, final int pBoxWidth, final float pBoxHeight, final int pBoxPad,
		final float pFadeStrength, final float pLineSpacingMultiplier) {
		aTextSizeNormal = pTextSizeNormal;
		aTextSizeMin = pTextSizeMin;
		aBoxWidth = pBoxWidth;
		aBoxHeight = pBoxHeight;
		aBoxPad = pBoxPad;
		aFadeStrength = pFadeStrength;
		aLineSpacingMultiplier = pLineSpacingMultiplier;
	}

	public void update(final String pText, final TextPaint pPaint) {
		update(pText, pPaint, false);
	}

	/**
	 * fits the text into the bound box, optionally hyphenating "Entertainment"
	 */
	public void update(final String pUpperCaseText, final TextPaint pPaint, final boolean pDoHyphenate) {
		final String lText;
		if (pDoHyphenate && "Entertainment".equalsIgnoreCase(pUpperCaseText)) {
			lText = "Entertain-ment";
		} else {
			lText = pUpperCaseText;
		}
		// init
		TextStruct lTextStruct = aTextStruct;
		if (lTextStruct == null) {
			lTextStruct = aTextStruct = new TextStruct();
		}
		// The fade width and the usable width both exclude padding; the width loses padding on
		// both sides, e.g. 100 wide with pad 5 gives 90.
		final float lFadeStrength = aFadeStrength - aBoxPad;
		final int lBoxWidth = aBoxWidth - 2 * aBoxPad;

		pPaint.setTextSize(aTextSizeNormal);
		// try with the maximum font size
		lTextStruct.update(lText, lBoxWidth, 2, true, lFadeStrength, pPaint, pDoHyphenate);
		// The normal size is kept if the text fits on one line. Otherwise the minimum size is
		// tried, and if even that needs two lines, it stays at the minimum with two lines.
		if (lTextStruct.getLineCount() > 1) {
			// retry with the minimum font size
			pPaint.setTextSize(aTextSizeMin);
			lTextStruct.update(lText, lBoxWidth, 2, true, lFadeStrength, pPaint, pDoHyphenate);
			if (lTextStruct.getLineCount() <= 1) {
				float lLowerBound = aTextSizeMin; // fits in one line
				float lUpperBound = aTextSizeNormal; // needs more than one line
				// try to scale up the text size to the largest size still fitting in one line
				float lScreenTextSize;
				// Binary search between the minimum size, which fits on one line, and the normal
				// size, which does not. It stops once the gap is under 0.25, e.g. 10 to 14 tries
				// 12, then 11 or 13, and so on.
				while ((lUpperBound - (lScreenTextSize = lLowerBound + (lUpperBound - lLowerBound) / 2f)) >= 0.25f) {
					// do a text measure calculation using this font size
					pPaint.setTextSize(lScreenTextSize);
					lTextStruct.update(lText, lBoxWidth, 2, true, lFadeStrength, pPaint);
					if (lTextStruct.getLineCount() == 2) {
						lUpperBound = lScreenTextSize; // adjust the new automatic maximum
					} else {
						lLowerBound = lScreenTextSize; // adjust the new automatic minimum
					}
				}
				// adjust to final font size
				if (pPaint.getTextSize() != lLowerBound) {
					pPaint.setTextSize(lLowerBound);
					// re-measure with the chosen font size
					lTextStruct.update(lText, lBoxWidth, 2, true, lFadeStrength, pPaint);
				}
			}
		}

		final int lLineCount = lTextStruct.getLineCount();
		if (lLineCount > 0) {
			// calculate lefts
			if ((aLefts == null) || (lLineCount > aLefts.length)) {
				aLefts = new float[lLineCount];
			}
			for (int i = 0; i < lLineCount; i++) {
				// Lines are centered in the full box width, padding included.
				aLefts[i] = (aBoxWidth - lTextStruct.getTextLineWidth(i, pPaint)) / 2f;
			}

			// calculate top
			if (aRect == null) {
				aRect = new Rect();
			}
			lTextStruct.getTextBounds(0, pPaint, aRect);
			if (lLineCount > 1) {
				// rect.top is negative above the baseline. Two lines are centered as a block by
				// removing one line spacing from the height before halving.
				aTop = ((aBoxHeight + aRect.top - aLineSpacingMultiplier * pPaint.getFontSpacing()) / 2f) - aRect.top;
			} else {
				aTop = ((aBoxHeight + aRect.top) / 2f) - aRect.top;
			}
		}
	}

	public void clear() {
		if (aTextStruct != null) {
			aTextStruct.clear();
		}
	}

	public int getLineCount() {
		// -1 means update has never been called, as distinct from 0 lines after a clear.
		return aTextStruct == null ? -1 : aTextStruct.getLineCount();
	}

	public void drawText(final Canvas pCanvas, final TextPaint pPaint) {
		final TextStruct lTextStruct = aTextStruct;
		final float[] lLefts = aLefts;
		// The paint must have the text size chosen by update, otherwise the spacing and lefts do
		// not match.
		final float lLineSpacing = aLineSpacingMultiplier * pPaint.getFontSpacing();
		float lTop = aTop;
		for (int i = 0, c = getLineCount(); i < c; i++) {
			lTextStruct.drawLine(pCanvas, lLefts[i], lTop, i, pPaint);
			lTop += lLineSpacing;
		}
	}

}
