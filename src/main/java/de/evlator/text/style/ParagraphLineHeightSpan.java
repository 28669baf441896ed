package de.evlator.text.style;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.LineHeightSpan;

/**
 * Convenience class for setting a line height for a paragraph using code.
 * The ascent is scaled in proportion to the desired height and the descent is placed so that
 * the line spans exactly the desired height.
 */
public class ParagraphLineHeightSpan extends CharacterStyle implements LineHeightSpan
{
  //{{ MEMBERS

  private int aHeight;

  //}}

  //{{ METHODS

  /**
   * Constructor for a specific line height.
   *
   * @param pHeight The desired line height.
   */
  public ParagraphLineHeightSpan(int pHeight)
  {
    super();
    aHeight = pHeight;
  }

  /**
   * Implementation of LineHeightSpan interface.
   *
   * @param pText The text.
   * @param pStart Start position within given text.
   * @param pEnd End position within given text.
   * @param pSpanStartV The start vertical position of the span.
   * @param pV The vertical position from getLineTop().
   * @param pFmCache the existing font metrics.
   */
  public void chooseHeight(CharSequence pText, int pStart, int pEnd, int pSpanStartV, int pV, Paint.FontMetricsInt pFmCache)
  {
    //Scale the ascent proportionally to the desired height, keeping the gap between top and ascent
    int lDiffTop = pFmCache.ascent - pFmCache.top;
    // Integer math; ascent stays negative. Example: ascent -12, descent 4, height 24 gives ascent
    // -12 * 24 / 16 = -18. A zero font height would divide by zero.
    pFmCache.ascent = pFmCache.ascent * aHeight / (pFmCache.descent - pFmCache.ascent);
    pFmCache.top = pFmCache.ascent - lDiffTop;
    //Place the descent so the line spans exactly the desired height, keeping the gap to bottom
    int lDiffBottom = pFmCache.bottom - pFmCache.descent;
    // Continuing the example, descent becomes -18 + 24 = 6, so the line spans exactly 24 pixels.
    pFmCache.descent = pFmCache.ascent + aHeight;
    pFmCache.bottom = pFmCache.descent + lDiffBottom;
  }

  /**
   * The span only affects line height through chooseHeight; drawing leaves the paint untouched.
   */
  @Override
  public void updateDrawState(TextPaint tp)
  {
    //Nothing to draw; CharacterStyle requires this method
  }

  //}}
}
