package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Convenience class for setting a text color for an arbitrary style using code.
 */
public class ColorSpan extends CharacterStyle
{
  //{{ MEMBERS

  private int aColor;

  //}}

  //{{ METHODS

  public ColorSpan( int aColor )
  {
    this.aColor = aColor;
  }

  /**
   * Color only changes appearance, not metrics, so a plain CharacterStyle suffices and layout need
   * not be redone.
   */
  @Override
  public void updateDrawState( TextPaint paint )
  {
    paint.setColor( aColor );
  }

  public int getColor()
  {
    return( aColor );
  }

  /**
   * A new color reaches already laid out text only on its next draw pass.
   */
  public void setColor( int aColor )
  {
    this.aColor = aColor;
  }

  //}}
}
