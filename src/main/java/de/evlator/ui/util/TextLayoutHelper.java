/*
 * Lays out text so that soft hyphens (U+00AD) become real hyphenated breaks only where a word
 * actually splits, and cuts the result with an ellipsis when it is too tall. layout strips every
 * soft hyphen, builds a StaticLayout, then for each line tries the remembered hyphen positions in
 * the text up to the end of the following line and inserts a visible hyphen plus break marker at
 * the last one whose prefix still fits on that line. ellipsize then trims that layout to the lines
 * that fit the height. reflow applies the same search to a line range of a DynamicLayout and can
 * also pull a word part back onto the previous line; strip only removes soft hyphens. Whenever the
 * input text is already a SpannableStringBuilder it is edited in place, so the caller's text
 * changes too.
 */
package de.evlator.ui.util;

import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;

import de.evlator.util.Helper;

public class TextLayoutHelper
{
  public static final char SOFT_HYPHEN = 0xAD;
  
  public static final char ELLIPSIS = 0x2026;
  
  public static final String SOFT_HYPHEN_SEQ = String.valueOf(SOFT_HYPHEN).intern();
  
  public static final String HYPHEN_SEQ = String.valueOf('-').intern();
  
  public static final String ELLIPSIS_SEQ = String.valueOf(ELLIPSIS).intern();
  
  /**
   * A hyphen followed by a zero-width space, which gives the line breaker a break opportunity
   * without a visible gap; layout inserts it, and every trial candidate ends with it.
   */
  private static final String HYPHEN_NEWLINE_SEQ_TEST = (HYPHEN_SEQ + "\u200B").intern();
  
  /**
   * A hyphen followed by a newline, which forces the break; reflow inserts this into the real
   * text.
   */
  private static final String HYPHEN_NEWLINE_SEQ = (HYPHEN_SEQ + "\n").intern();
 
  public static Layout layout(CharSequence aText, TextPaint aPaint, int aWidth, int aHeight, Layout.Alignment aAlignment, float aLineSpacingMultiplyer, float aLineSpazingAdder, boolean aIncludePad)
  {
    // A layout with no width or no height is never built; callers get null.
    if (aWidth <= 0 || aHeight <= 0)
    {
      return null;
    }
    
    final int len = aText.length();
    
    int[] softhyphens = Helper.indiciesOf(aText, SOFT_HYPHEN, 0, len);
    Layout layout;
    if (softhyphens.length > 0)
    {
      final SpannableStringBuilder wrking = (aText instanceof SpannableStringBuilder)
        ? (SpannableStringBuilder) aText
        : new SpannableStringBuilder(aText);
      
      // Each deletion shifts every later position left by one, so the i-th index is reduced by i
      // to point into the shrunken text: soft hyphens at 3 and 7 become 3 and 6.
      for(int i = 0; i < softhyphens.length; i++)
      {
        softhyphens[i] -= i;
        wrking.delete(softhyphens[i], softhyphens[i] + 1);
      }
      
      // A soft hyphen with only one character after it is dropped as a candidate.
      if (softhyphens[softhyphens.length - 1] + 1 == wrking.length())
      {
        softhyphens = Helper.resize(softhyphens, softhyphens.length - 1);
      }
      
      layout = new StaticLayout(wrking, aPaint, aWidth, aAlignment, aLineSpacingMultiplyer, aLineSpazingAdder, aIncludePad);
      
      // the test layout watches the candidate and follows its changes
      Layout test = null;
      SpannableStringBuilder candidate = null;
      int cur = 0;
      // additional counts the characters inserted so far, because the stored positions refer to
      // the text as it was before any insertion.
      for(int i = 0, additional = 0; i < softhyphens.length && cur + 1 < layout.getLineCount(); cur++)
      {
        final int next = layout.getLineStart(cur + 1);
        
        // Soft hyphens inside the current line are skipped, because a break there would only
        // shorten the line, not split a word that wraps to the next line.
        while(i < softhyphens.length && softhyphens[i] + additional < next)
        {
          i++;
        }
        
        final int curstart = layout.getLineStart(cur);
        // Candidates may lie anywhere up to the end of the following line, i.e. inside the word
        // that wrapped.
        final int curend = layout.getLineEnd(cur + 1);
        int best = -1;
        while(i < softhyphens.length && softhyphens[i] + additional < curend)
        {
          if (candidate != null)
          {
            // The candidate is the current line's text up to the hyphen position plus the break
            // marker; if the test layout keeps it on one line, the hyphenated prefix fits the
            // width.
            candidate.replace(0, candidate.length(), wrking, curstart, softhyphens[i] + additional);
          }
          else
          {
            candidate = new SpannableStringBuilder(wrking, curstart, softhyphens[i] + additional);
          }
          candidate.append(HYPHEN_NEWLINE_SEQ_TEST);
          
          if (test == null)
          {
            test = new DynamicLayout(candidate, aPaint, aWidth, aAlignment, aLineSpacingMultiplyer, aLineSpazingAdder, aIncludePad);
          }
          
          // stop at the first soft hyphen that no longer fits on the line
          if (test.getLineCount() != 1)
          {
            break;
          }
          // best keeps the last position that still fit, so the longest fitting prefix wins.
          best = i++;
        }
        
        if (best != -1)
        {
          // The marker goes into the real text and the whole layout is rebuilt, so the next pass
          // sees the new line starts.
          wrking.insert(softhyphens[best] + additional, HYPHEN_NEWLINE_SEQ_TEST);
          additional += HYPHEN_NEWLINE_SEQ_TEST.length();
          
          layout = new StaticLayout(wrking, aPaint, aWidth, aAlignment, aLineSpacingMultiplyer, aLineSpazingAdder, aIncludePad);
          i = best + 1;
        }
      }
    }
    else
    {
      layout = new StaticLayout(aText, aPaint, aWidth, aAlignment, aLineSpacingMultiplyer, aLineSpazingAdder, aIncludePad);
    }
    
    return ellipsize(layout, aPaint, aWidth, aHeight, aAlignment, aLineSpacingMultiplyer, aLineSpazingAdder, aIncludePad);
  }

  /**
   * Keeps the lines whose bottom lies within aHeight and ends the last kept line with an ellipsis;
   * returns null if not even the first line fits.
   */
  private static Layout ellipsize(Layout aLayout, TextPaint aPaint, int aWidth, int aHeight, Layout.Alignment aAlignment, float aLineSpacingMultiplyer, float aLineSpazingAdder, boolean aIncludePad)
  {
    if (aLayout.getHeight() <= aHeight)
    {
      return aLayout;
    }
  
    // maxLine ends as the index of the first line whose bottom exceeds aHeight, which equals the
    // number of lines that fit; with lines ending at 20, 40 and 60 and a height of 50, it is 2.
    int maxLine = 0;
    for(int size = aLayout.getLineCount(); maxLine < size; maxLine++)
    {
      final int bottom = aLayout.getLineBottom(maxLine);
  
      if (bottom > aHeight)
      {
        break;
      }
    }
    
    if (maxLine == 0)
    {
      return null;
    }
    
    SpannableStringBuilder filtered = (aLayout.getText() instanceof SpannableStringBuilder)
      ? (SpannableStringBuilder) aLayout.getText() 
      : new SpannableStringBuilder(aLayout.getText());
    // Text is cut after line maxLine, and its last character is swapped for the ellipsis.
    filtered.delete(aLayout.getLineEnd(maxLine), filtered.length());
    filtered.replace(filtered.length() - 1, filtered.length(), ELLIPSIS_SEQ);
    aLayout = new StaticLayout(filtered, aPaint, aWidth, aAlignment, aLineSpacingMultiplyer, aLineSpazingAdder, aIncludePad);
  
    // Each pass replaces the ellipsis and the character before it with one ellipsis, removing one
    // character, until the text wraps into no more than maxLine lines.
    while(aLayout.getLineCount() > maxLine)
    {
      filtered.replace(filtered.length() - 2, filtered.length(), ELLIPSIS_SEQ);
      aLayout = new StaticLayout(filtered, aPaint, aWidth, aAlignment, aLineSpacingMultiplyer, aLineSpazingAdder, aIncludePad);
    }
    
    return aLayout;
  }

  /**
   * Hyphenates the lines aFirst up to aEnd (exclusive) of a DynamicLayout; the layout follows its
   * text, so line starts and ends queried in the loop already reflect each insertion. Callers must
   * use the returned layout, which is a new one when the text had to be copied.
   */
  public static DynamicLayout reflow(DynamicLayout aLayout, int aFirst, int aEnd, TextPaint aPaint, boolean aCheckEnabled)
  {
    // aEnd is clamped into 0..line count and aFirst into 0..aEnd, so the range is never reversed.
    aEnd = Math.min(aEnd, aLayout.getLineCount());
    aEnd = Math.max(0, aEnd);
    aFirst = Math.max(0, Math.min(aFirst, aEnd));
    
    final int istart = aLayout.getLineStart(aFirst);
    final int iend = aLayout.getLineEnd(aEnd - 1);
    final int width = aLayout.getWidth();
    final CharSequence laidout = aLayout.getText();
    int[] indicies = Helper.indiciesOf(laidout, SOFT_HYPHEN, istart, iend - istart);  

    if (indicies.length > 0)
    {
      SpannableStringBuilder wrking;
      if (laidout instanceof SpannableStringBuilder)
      {
        wrking = (SpannableStringBuilder) laidout;
      }
      else
      {
        // A non-editable text is copied, and a new DynamicLayout is built on the copy with the old
        // settings; padding counts as included if either padding is non-zero.
        wrking = new SpannableStringBuilder(laidout);
        aLayout = new DynamicLayout(wrking, aPaint, aLayout.getWidth(), aLayout.getAlignment(), aLayout.getSpacingMultiplier(), aLayout.getSpacingAdd(), aLayout.getTopPadding() != 0 || aLayout.getBottomPadding() != 0);
      }
      
      for(int i = 0; i < indicies.length; i++)
      {
        indicies[i] -= i;
        wrking.delete(indicies[i], indicies[i] + 1);
      }
      
      if (indicies[indicies.length - 1] + 1 == wrking.length())
      {
        indicies = Helper.resize(indicies, indicies.length - 1);
      }

      // the test layout watches the candidate and follows its changes
      Layout test = null;
      SpannableStringBuilder candidate = null;
      boolean firstChecked = false;
      int additional = 0;
      for (int cur = aFirst, i = 0; i < indicies.length && cur + 1 < Math.min(aLayout.getLineCount(), aEnd); cur++)
      {
        if (aCheckEnabled)
        {
          // only lines made of letters and digits alone are handled
          final int lineend = aLayout.getLineEnd(cur);
          int pos = aLayout.getLineStart(cur);
          while (pos < lineend && Character.isLetterOrDigit(wrking.charAt(pos)))
          {
            pos++;
          }
          
          // A skipped line still advances cur, because continue runs the loop's increment.
          if (pos != lineend)
          {
            continue;
          }
        }
        
        // the first line may be hyphenated back into the previous one
        if (cur == aFirst && cur > 0 && !firstChecked)
        {
          final int istart1 = aLayout.getLineStart(cur);
          final int iend1 = aLayout.getLineEnd(cur);
          
          // No insertion has happened yet at this point, so positions are compared without the
          // additional offset.
          while (i < indicies.length && indicies[i] < istart1)
          {
            i++;
          }
          
          if (i < indicies.length && indicies[i] < iend1)
          {
            // Here the candidate starts at the previous line, so a fit means the first part of
            // this line's word can move up a line.
            final int prevstart1 = aLayout.getLineStart(cur - 1);
            int firstbest = -1;
            for (; i < indicies.length && indicies[i] < iend1; i++)
            {
              if (candidate != null)
              {
                candidate.replace(0, candidate.length(), wrking, prevstart1, indicies[i]);
              }
              else
              {
                candidate = new SpannableStringBuilder(wrking, prevstart1, indicies[i]);
              }
              candidate.append(HYPHEN_NEWLINE_SEQ_TEST);
              
              if (test == null)
              {
                test = new DynamicLayout(candidate, aPaint, width, aLayout.getAlignment(), aLayout.getSpacingMultiplier(), aLayout.getSpacingAdd(), true);
              }
              
              if (test.getLineCount() != 1)
              {
                break;
              }
              firstbest = i;
            }
            
            if (firstbest != -1)
            {
              final String newbreakcontent = HYPHEN_NEWLINE_SEQ;
              wrking.insert(indicies[firstbest] + additional, newbreakcontent);
              additional += newbreakcontent.length();
              i = firstbest + 1;
              firstChecked = true;
              // cur is lowered so that, after the loop's increment, the same line is examined
              // again with its new start.
              cur --;
              continue;
            }
          }
          firstChecked = true;
        }
        
        final int next = aLayout.getLineStart(cur + 1);
        
        while(i < indicies.length && indicies[i] + additional < next)
        {
          i++;
        }
        
        final int curstart = aLayout.getLineStart(cur);
        
        // When this line ends inside a word (letters or digits on both sides of the break), the
        // last soft hyphen of the line is tried again, so an earlier split of that word can still
        // be chosen.
        if (i > 0 &&
            indicies[i-1] + additional > curstart &&
            Character.isLetterOrDigit(wrking.charAt(aLayout.getLineEnd(cur) - 1)) &&
            Character.isLetterOrDigit(wrking.charAt(aLayout.getLineEnd(cur)))
          )
        {
          i --;
        }
        
        final int curend = aLayout.getLineEnd(cur + 1);
        int newbest = -1;
        for (; i < indicies.length && indicies[i] + additional < curend; i++)
        {
          if (candidate != null)
          {
            candidate.replace(0, candidate.length(), wrking, curstart, indicies[i] + additional);
          }
          else
          {
            candidate = new SpannableStringBuilder(wrking, curstart, indicies[i] + additional);
          }
          candidate.append(HYPHEN_NEWLINE_SEQ_TEST);
          
          if (test == null)
          {
            test = new DynamicLayout(candidate, aPaint, width, aLayout.getAlignment(), aLayout.getSpacingMultiplier(), aLayout.getSpacingAdd(), true);
          }
          
          if (test.getLineCount() != 1)
          {
            break;
          }
          newbest = i;
        }
        
        if (newbest != -1)
        {
          // Unlike layout, the forced newline form is inserted, and cur is lowered so the changed
          // line is checked again.
          wrking.insert(indicies[newbest] + additional, HYPHEN_NEWLINE_SEQ);
          additional += HYPHEN_NEWLINE_SEQ.length();
          
          i = newbest + 1;
          cur --;
        }
      }
    }
 
    return aLayout;
  }
  
  /**
   * Removes every soft hyphen; in place for an editable text, otherwise on a copy wrapped in a new
   * DynamicLayout, which is then returned.
   */
  public static DynamicLayout strip(DynamicLayout aValue)
  {
    final CharSequence laidout = aValue.getText();
    int indexOf = Helper.indexOf(laidout, SOFT_HYPHEN);
    
    if (indexOf >= 0)
    {
      SpannableStringBuilder wrking;
      int preset;
      if (laidout instanceof SpannableStringBuilder)
      {
        wrking = (SpannableStringBuilder) laidout;
        preset = 0;
      }
      else
      {
        wrking = new SpannableStringBuilder(laidout);
        preset = 1;
      }
  
      while(indexOf >= 0)
      {
        wrking.delete(indexOf, indexOf + 1);
        // The search restarts at the deletion point, since the following character now sits there.
        indexOf = Helper.indexOf(wrking, SOFT_HYPHEN, indexOf, wrking.length() - indexOf);
      }
      
      if (preset != 0) {
        aValue = new DynamicLayout(wrking, aValue.getPaint(), aValue.getWidth(), aValue.getAlignment(),
            aValue.getSpacingMultiplier(), aValue.getSpacingAdd(), aValue.getTopPadding() != 0 || aValue.getBottomPadding() != 0);
      }
    }
    
    return aValue;
  }
}
