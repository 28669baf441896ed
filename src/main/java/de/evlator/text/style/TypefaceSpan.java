package de.evlator.text.style;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Convenience class for setting the font on an arbitrary style using code.<br>
 * A text size of NaN keeps the text size currently set in the {@link TextPaint}.
 */
public class TypefaceSpan extends MetricAffectingSpan
{
  //{{ MEMBERS

  private Typeface aTypeface;
  private float aTextSize;

  //}}

  //{{ METHODS

  /**
   * Constructor for a specific typeface to use, keeping the current text size.
   */
  public TypefaceSpan(Typeface pTypeface)
  {
    // NaN marks "no size": it never compares equal, so it is tested with isNaN only.
    this(pTypeface, Float.NaN);
  }

  /**
   * Constructor for a specific typeface and text size to use.
   */
  public TypefaceSpan(Typeface pTypeface, float pTextSize)
  {
    aTypeface = pTypeface;
    aTextSize = pTextSize;
  }

  /**
   * The typeface is set unconditionally, so a null typeface resets the paint to its default.
   */
  @Override
  public void updateMeasureState( TextPaint textPaint )
  {
    textPaint.setTypeface( aTypeface );
    if (!Float.isNaN(aTextSize))
    {
      textPaint.setTextSize( aTextSize );
    }
  }

  @Override
  public void updateDrawState( TextPaint textPaint )
  {
    textPaint.setTypeface( aTypeface );
    if (!Float.isNaN(aTextSize))
    {
      textPaint.setTextSize( aTextSize );
    }
  }

  public Typeface getTypeface()
  {
    return( aTypeface );
  }

  public float getTextSize()
  {
    return( aTextSize );
  }

  //}}
}
