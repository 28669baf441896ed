package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Convenience class for setting a fake bold text style using code.
 */
public class FakeBoldSpan extends MetricAffectingSpan
{
	/**
	 * Fake bold widens glyphs, so it must apply while measuring as well, or line breaks would not
	 * match drawing.
	 */
	@Override
	public void updateMeasureState( TextPaint textPaint )
	{
		textPaint.setFakeBoldText( true );
	}

	@Override
	public void updateDrawState( TextPaint textPaint )
	{
		textPaint.setFakeBoldText( true );
	}
}
