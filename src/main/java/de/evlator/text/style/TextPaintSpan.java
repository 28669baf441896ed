package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Convenience class for setting the text paint using code.
 * This is more general than {@link TypefaceSpan} as it does not only
 * set the font but its size, style etc.
 */
public class TextPaintSpan extends MetricAffectingSpan
{
  //{{ MEMBERS

  private TextPaint aTextPaint;

  //}}

  //{{ METHODS

  public TextPaintSpan(TextPaint pTextPaint)
  {
    aTextPaint = pTextPaint;
  }

  @Override
  public void updateMeasureState( TextPaint textPaint )
  {
    // Copies every paint attribute, overwriting whatever earlier spans set, including color and
    // shader.
    textPaint.set(aTextPaint);
  }

  @Override
  public void updateDrawState( TextPaint textPaint )
  {
    textPaint.set(aTextPaint);
  }

  //}}
}
