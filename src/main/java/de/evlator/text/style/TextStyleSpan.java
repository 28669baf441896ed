/*
 * Applies an optional typeface, text size and color to the paint of the text it covers; a null
 * field leaves the paint's current value in place. Measuring sets only typeface and size, which
 * change layout, while drawing also sets the color.
 */
package de.evlator.text.style;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Convenience class for setting a typeface, a color and a text size
 * on an arbitrary style using code.
 */
public class TextStyleSpan extends MetricAffectingSpan
{
  //{{ MEMBERS

  private Integer aColor;
  private Typeface aTypeface;
  private Float aSize;

  //}}

  //{{ METHODS

  public TextStyleSpan(Typeface pTypeface)
  {
    aTypeface = pTypeface;
  }
  /**
   * Leaves the size null, so the paint keeps its current text size.
   */
  public TextStyleSpan(Typeface pTypeface, int pColor)
  {
    aTypeface = pTypeface;
    aColor = pColor;
  }
  public TextStyleSpan(Typeface pTypeface, int pColor, float pSize)
  {
    aTypeface = pTypeface;
    aColor = pColor;
    aSize = pSize;
  }

  @Override
  public void updateMeasureState( TextPaint textPaint )
  {
    if (aTypeface != null)
    {
      textPaint.setTypeface(aTypeface);
    }
    if (aSize != null)
    {
      textPaint.setTextSize(aSize);
    }
  }

  @Override
  public void updateDrawState( TextPaint pTextPaint )
  {
    if (aTypeface != null)
    {
      pTextPaint.setTypeface(aTypeface);
    }
    if (aSize != null)
    {
      pTextPaint.setTextSize(aSize);
    }
    if (aColor != null)
    {
      pTextPaint.setColor(aColor);
    }
  }

  //}}
}
