package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Convenience class for setting the text size on an arbitrary style using code.
 */
public class TextSizeSpan extends MetricAffectingSpan
{
  //{{ MEMBERS

  private float aTextSize;

  //}}

  //{{ METHODS

  public TextSizeSpan(float pTextSize)
  {
    aTextSize = pTextSize;
  }

  /**
   * Applied while measuring too, so line widths and heights match what is drawn.
   */
  @Override
  public void updateMeasureState( TextPaint textPaint )
  {
    textPaint.setTextSize(aTextSize);
  }

  @Override
  public void updateDrawState( TextPaint textPaint )
  {
    textPaint.setTextSize(aTextSize);
  }

  //}}
}
