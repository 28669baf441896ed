/*
 * Breaks a string into at most a given number of lines for a width once, storing each line as a
 * start/end pair, and later draws, measures or copies those lines without laying out again. update
 * fills the pairs from a StaticLayout (or from a fixed split at index 10 in paired mode), may cut
 * the last line short and enables a fade-out; drawText and drawLine then build a horizontal
 * gradient for the last line lazily and cache it until the next update or clear. A line count of
 * -1 marks an empty state after clear or a non-positive width.
 */
package de.evlator.ui.util;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.IOException;


public class TextStruct
{
  private String aText;
  /**
   * Two entries per line, start then end index into aText; the array is reused when large enough,
   * so it may hold more entries than aLineCount needs.
   */
  private int aLengths[];
  private int aLineCount = -1;
  private Shader aShader;
  /**
   * Width in pixels of the fade-out at the end of the last line; 0 means no fade.
   */
  private float aShaderStrength;
  private int aWidth;

  private static Shader shader(String aText, int aFrom, int aTo, int aWidth, float aStrength, TextPaint aTextPaint)
  {
    final float length = aTextPaint.measureText(aText, aFrom, aTo);
    
    // The gradient runs from the paint color to the same color with alpha cleared, ending where
    // the line ends or at the width if the line is wider; CLAMP keeps everything left of it
    // opaque. With width 200, text 250 and strength 30 it spans x 170 to 200.
    return new LinearGradient(Math.min(aWidth, length) - aStrength, 0, Math.min(aWidth, length), 0, aTextPaint.getColor(), aTextPaint.getColor() & 0x00FFFFFF, Shader.TileMode.CLAMP);
  }

  public void drawText(Canvas aCanvas, float aX, float aY, float aLineHeight, TextPaint aTextPaint)
  {
    final String text = aText;
    final int lengths[] = aLengths;
    final int count = aLineCount;
    Shader shader = aShader;
    final float shaderStrength = aShaderStrength;
    float nexty = aY;
    // i counts lines while j and k index that line's start and end entries.
    int i = 0, j = 0, k = 1;
    while(i < count)
    {
      final int from = lengths[j];
      final int to = lengths[k];
      
      if (from < to)
      {
        if (i + 1 == count && shaderStrength > 0)
        {
          if (shader == null)
          {
            // The shader takes the color of the paint passed on the first draw after an update and
            // is reused afterwards.
            shader = shader(aText, from, to, aWidth, shaderStrength, aTextPaint);
            aShader = shader;
          }
          final Shader oldshader = aTextPaint.getShader();
          aTextPaint.setShader(shader);
          aCanvas.drawText(text, lengths[j], lengths[k], aX, nexty, aTextPaint);
          aTextPaint.setShader(oldshader);
        }
        else
        {
          aCanvas.drawText(text, from, to, aX, nexty, aTextPaint);
        }
      }
      
      // Empty lines are not drawn but still move the baseline down.
      nexty += aLineHeight;
      i++;
      j += 2;
      k += 2;
    }
  }
  
  public void drawLine(Canvas aCanvas, float aX, float aY, int aLine, TextPaint aTextPaint)
  {
    final String text = aText;
    final int lengths[] = aLengths;
    final int count = aLineCount;
    final int pos;
    final int len;
    
    // Out-of-range or empty lines draw nothing.
    if (aLine >= 0 && aLine < count &&
        (pos = lengths[aLine * 2 + 0]) < (len = lengths[aLine * 2 + 1])
       )
    {
      if (aLine + 1 == count && aShaderStrength > 0)
      {
        if (aShader == null)
        {
          aShader = shader(aText, pos, len, aWidth, aShaderStrength, aTextPaint);
        }
        final Shader oldshader = aTextPaint.getShader();
        aTextPaint.setShader(aShader);
        aCanvas.drawText(text, lengths[aLine * 2 + 0], lengths[aLine * 2 + 1], aX, aY, aTextPaint);
        aTextPaint.setShader(oldshader);
      }
      else
      {
        aCanvas.drawText(text, pos, len, aX, aY, aTextPaint);
      }
    }
  }

  public void clear()
  {
    aText = null;
    aShader = null;
    aLineCount = -1;
  }

  public void update(String aText, int aWidth, int aMaxLines, boolean aAllowTruncation, float aFadingOutShaderStrength, TextPaint aPaint)
  {
    update(aText, aWidth, aMaxLines, aAllowTruncation, aFadingOutShaderStrength, aPaint, false);
  }

  public void update(String aText, int aWidth, int aMaxLines, boolean aAllowTruncation, float aFadingOutShaderStrength, TextPaint aPaint, boolean isPairedLines)
  {
    // Text and shader are reset first, so an early return leaves no stale lines.
    this.aText = null;
    aShader = null;
    aShaderStrength = 0;

    if (aWidth <= 0)
    {
      aLineCount = -1;
      return;
    }

    final StaticLayout layout = new StaticLayout(aText, aPaint, aWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
    
    final int count = layout.getLineCount();
    if (count <= 0)
    {
      aLineCount = 0;
      this.aWidth = aWidth;
      return;
    }
    
    int[] lengths = this.aLengths;
    // The array is only reallocated when too small.
    if (lengths == null || lengths.length < Math.min(count, aMaxLines) * 2)
    {
      lengths = new int[Math.min(count, aMaxLines) * 2];
      this.aLengths = lengths;
    }
    
    for(int i = Math.min(count, aMaxLines) - 1; i >= 0; i--)
    {
    	if (isPairedLines)
    	{
        if (i == 1)
        {
          lengths[i * 2 + 0] = 10;
          lengths[i * 2 + 1] = aText.length();
        }
        else
        {
          lengths[i * 2 + 0] = 0;
          lengths[i * 2 + 1] = 10;
        }
    	}
    	else
    	{
        lengths[i * 2 + 0] = layout.getLineStart(i);
        // The visible end leaves out trailing whitespace.
        lengths[i * 2 + 1] = layout.getLineVisibleEnd(i);
    	}
    }
    
    this.aText = aText;
    this.aWidth = aWidth;
    aLineCount = Math.min(count, aMaxLines);
    
    if (aAllowTruncation && count > aMaxLines)
    {
      final int last = aMaxLines - 1;
      int start = layout.getLineVisibleEnd(last);
      
      final char hint0 = '\r';
      final char hint1 = '\n';
      // The last kept line is extended to the next line break after its visible end, '\r' first,
      // then '\n', otherwise to the end of the text, and then cut to what fits.
      int end = aText.indexOf(hint0, start);
      
      if (end < 0)
      {
        final int end2 = aText.indexOf(hint1, start);
        end = end2;
      }
      
      if (end < 0)
      {
        end = aText.length();
      }
      
      start = layout.getLineStart(last);
      
      if (start < end)
      {
        final int trueend = aPaint.breakText(aText, start, end, true, aWidth, null);
        // breakText counts the characters from start that fit the width, and one more is kept; if
        // 20 fit, end becomes start + 21 unless the break comes sooner.
        end = Math.min(trueend + 1 + start, end);
      }
      
      // Trailing spaces are cut so an empty or blank tail shows no fade.
      while(end > start && Character.isSpaceChar(aText.charAt(end-1)))
      {
        end--;
      }
      
      aLengths[last * 2 + 1] = end;

      if (end > start && aFadingOutShaderStrength > 0)
      {
        aShaderStrength = aFadingOutShaderStrength;
      }
    }
  }

  public int getLineCount()
  {
    return aLineCount;
  }

  public float getTextLineWidth(int aLine, TextPaint aPaint)
  {
    final String text = aText;
    final int lengths[] = aLengths;
    
    if (aLine < 0 || aLine >= aLineCount)
    {
      return 0;
    }
    final int pos = lengths[aLine * 2 + 0];
    final int len = lengths[aLine * 2 + 1];
    
    if (pos >= len)
    {
      return 0;
    }
    
    float x = aPaint.measureText(text, pos, len);
    // Widths are capped at the layout width, so getMaxTextWidth can stop as soon as one line
    // reaches it.
    x = Math.min(aWidth, x);
    
    return x;
  }

  public void getTextBounds(int aLine, TextPaint aPaint, Rect aBounds)
  {
    final String text = aText;
    final int lengths[] = aLengths;
    
    if (aLine < 0 || aLine >= aLineCount)
    {
      aBounds.setEmpty();
      return;
    }
    final int pos = lengths[aLine * 2 + 0];
    final int len = lengths[aLine * 2 + 1];
    
    if (pos >= len)
    {
      aBounds.setEmpty();
      return;
    }
    
    aPaint.getTextBounds(text, pos, len, aBounds);
  }

  public int getWidth()
  {
    if (aLineCount < 0)
      return 0;
    
    return aWidth;
  }
  
  public float getMaxTextWidth(TextPaint aPaint)
  {
    if (aLineCount <= 0)
    {
      return 0;
    }
    
    float max = 0;
    for(int i = aLineCount - 1; i >= 0; i--)
    {
      max = Math.max(max, getTextLineWidth(i, aPaint));
      if (max >= aWidth)
      {
        break;
      }
    }
    
    return max;
  }

  public boolean isFading()
  {
    return aShaderStrength > 0;
  }

  /**
   * Lines are joined with '\n' and no trailing newline; an IOException is printed and ends the
   * output.
   */
  public void appendTo(Appendable aBuf)
  {
    if (aLineCount > 0)
    {
      try
      {
        for (int actual = 0; actual < aLineCount;)
        {
          final int[] lengths = aLengths;
          final int start = lengths[2 * actual + 0];
          final int end = lengths[2 * actual + 1];
  
          if (start < end)
          {
            aBuf.append(aText, start, end);
          }
          
          if (++actual < aLineCount)
          {
            aBuf.append('\n');
          }
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  public void appendTo(Appendable aBuf, int aLineinterval)
  {
    if (aLineinterval >= 0 && aLineinterval < aLineCount)
    {
      final int[] lengths = aLengths;
      final int start = lengths[2 * aLineinterval + 0];
      final int end = lengths[2 * aLineinterval + 1];

      if (start < end)
      {
        try
        {
          aBuf.append(aText, start, end);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }
}
