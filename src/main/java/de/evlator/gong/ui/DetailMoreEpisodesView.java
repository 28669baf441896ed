/*
 * Draws a broadcast's further episodes as a table of rows: day, month, time, channel and episode
 * title, with shaded alternate rows and a "more"/"less" toggle once there are more episodes than
 * the collapsed row limit. setBroadcast stores the episode array and grows the per-row scratch
 * arrays. calculate(), run at the start of every onDraw, measures the texts, caches widths, fixes
 * the column offsets and marks overflowing cells for a fading shader; onDraw then paints from
 * those arrays. onTouchEvent keeps the touch-down point so the internal click listener can route a
 * tap either to the toggle listener or to the episode listener. Scale, width, data and collapse
 * changes clear the calculated flags so the next draw recomputes.
 */
package de.evlator.gong.ui;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import de.evlator.gong.base.R;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastReceiver;
import de.evlator.gong.model.broadcast.SubBroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.FloatMap;
import de.evlator.util.IntSet;

import java.util.Calendar;

public class DetailMoreEpisodesView extends View implements GlobalTextScaleService.IGlobalTextScaleObserver, IBroadcastReceiver {

  private static final float DEFAULT_TEXT_SIZE = 15f;
  private static final float DEFAULT_LINE_HEIGHT_ADD = 8f;
  private static final float DEFAULT_LINE_BASE_OFFSET = 3.5f;
  private static final String sStrMore = " mehr...";
  private static final String sStrLess = " weniger";
  private static final String[] sMonths = new String[] { "Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez" };
  private static final String[] EMPTY_STRINGS = new String[0];
  private static final float[] EMPTY_FLOATS = new float[0];

  /**
   * Episodes currently shown; starts as the shared empty array and setBroadcast never stores null
   * here.
   */
  private SubBroadcastNG[] aPinBroadcasts = SubBroadcastNG.EMPTY;
  /**
   * Overflowing cells to draw with a fade, encoded as row * 2 for the channel cell and row * 2 + 1
   * for the title cell.
   */
  private IntSet aFade = new IntSet(0, 4);
  /**
   * Fade gradients: index 0 for channels, 1 for titles, 2 for a title on the last row that shares
   * its width with the inline more/less text. A null entry is rebuilt by calculate.
   */
  private Shader[] aFadeShader = new Shader[3];
  private float aTextPadding;
  private float aLineHeight;
  private float aLineBase;
  /**
   * NaN means not yet measured with the current paint; calculate measures it lazily.
   */
  private float aMoreWidth = Float.NaN;
  private float aLessWidth = Float.NaN;
  /**
   * Static, so shared by every instance; clearCalculated in any instance resets all entries to
   * NaN, and the constructor's updateSizes call does so before first use.
   */
  private static float[] sMonthWidths = new float[sMonths.length];
  /**
   * Per-row scratch arrays filled by calculate and read by onDraw; setBroadcast only grows them,
   * so they can be longer than the episode array.
   */
  private String[] aTmpDays = EMPTY_STRINGS;
  private float[] aTmpDayWidths = EMPTY_FLOATS;
  private String[] aTmpMonths = EMPTY_STRINGS;
  private float[] aTmpMonthWidths = EMPTY_FLOATS;
  private String[] aTmpTimes = EMPTY_STRINGS;
  private float[] aTmpTimeWidths = EMPTY_FLOATS;
  private String[] aTmpChannels = EMPTY_STRINGS;
  private String[] aTmpTitles = EMPTY_STRINGS;
  /**
   * Right edge of the right-aligned day text, which is also where the month text starts.
   */
  private float aTmpDayOffset;
  private float aTmpTimeOffset;
  private float aTmpChannelOffset;
  private float aTmpTitleOffset;
  /**
   * Partial covers the collapsed rows, full covers every row; onDraw recomputes when the flag for
   * the current mode is false.
   */
  private boolean aCalculatedPartial;
  private boolean aCalculatedFull;
  /**
   * Position of the last ACTION_DOWN, used by the click listener and by isClickAtMore.
   */
  private float aOnClickAtX;
  private float aOnClickAtY;
  /**
   * Width and text caches share one int key space: day of month 1 to 31, minutes of day shifted
   * left 5 (largest 1439 << 5 = 46048), and channel id shifted left 16 (65536 for id 1), so the
   * kinds do not collide.
   */
  private FloatMap aWidthCache;
  private SparseArray<String> aTextCache;

  // style
  private int aTextColor = 0xff132d44;
  private int aTimeColor = 0xffd20059;
  private int aOddBackgroundColor = 0xffe9edf0;
  private ColorStateList aMoreColor = ColorStateList.valueOf(0xffd20059);
  private String aMoreText = sStrMore;
  private String aLessText = sStrLess;
  private float aTextSize = DEFAULT_TEXT_SIZE;
  /**
   * Length in pixels of the fade gradient, 20 dp scaled.
   */
  private float aTextShaderStrength;
  private float aLineHeightAdd = DEFAULT_LINE_HEIGHT_ADD;
  private float aLineBaseOffset = DEFAULT_LINE_BASE_OFFSET;
  /**
   * Rows shown while collapsed; the constructor keeps it at least 1.
   */
  private int aMaxLines = 5;
  /**
   * When true, more/less gets an extra row under the list instead of sharing the last episode row.
   */
  private boolean aAppendBelow;
  private TextPaint aTextPaintNormal;
  private TextPaint aTextPaintMore;

  // events
  private boolean aCollapsed;
  /**
   * External listener; it only receives taps on the more/less area.
   */
  private OnClickListener aOnClickListener;
  private OnBroadcastClickListener aOnBroadcastClickListener;

  public DetailMoreEpisodesView(final android.content.Context pContext) {
    this(pContext, null);
  }

  public DetailMoreEpisodesView(final android.content.Context pContext, final android.util.AttributeSet pAttrs) {
    this(pContext, pAttrs, android.R.attr.textViewStyle);
  }

  public DetailMoreEpisodesView(final android.content.Context pContext, final android.util.AttributeSet pAttrs, final int pDefStyle) {
    this(pContext, pAttrs, pDefStyle, 0);
  }

  /**
   * Reads the styled attributes, builds the normal and more/less paints, sizes them from the
   * global text scale, and installs the internal click dispatcher.
   */
  public DetailMoreEpisodesView(final android.content.Context pContext, final android.util.AttributeSet pAttrs, final int pDefStyle, final int pDefStyleRes) {
    super(pContext, pAttrs, pDefStyle);

    final Resources.Theme theme = pContext.getTheme();
    final TypedArray typedArray = theme.obtainStyledAttributes(pAttrs, R.styleable.DetailMoreEpisodesView, pDefStyle, pDefStyleRes);
    String customFont = null;
    String secondCustomFont = null;
    int textStyle = -1;
    // Only attributes actually set are visited, so anything absent keeps its field initializer.
    for (int i = 0, m = typedArray.getIndexCount(); i < m; i++) {
      final int attr = typedArray.getIndex(i);
      if (attr == R.styleable.DetailMoreEpisodesView_android_textStyle) {
        textStyle = typedArray.getInt(attr, -1);
      } else if (attr == R.styleable.DetailMoreEpisodesView_customFont) {
        customFont = typedArray.getString(attr);
      } else if (attr == R.styleable.DetailMoreEpisodesView_android_textColor) {
        aTextColor = typedArray.getColor(attr, 0xff132d44);
      } else if (attr == R.styleable.DetailMoreEpisodesView_timeColor) {
        aTimeColor = typedArray.getColor(attr, 0xffd20059);
      } else if (attr == R.styleable.DetailMoreEpisodesView_oddBackgroundColor) {
        aOddBackgroundColor = typedArray.getColor(attr, 0xffe9edf0);
      } else if (attr == R.styleable.DetailMoreEpisodesView_moreColor) {
        aMoreColor = typedArray.getColorStateList(attr);
      } else if (attr == R.styleable.DetailMoreEpisodesView_secondCustomFont) {
        secondCustomFont = typedArray.getString(attr);
      } else if (attr == R.styleable.DetailMoreEpisodesView_moreText) {
        aMoreText = typedArray.getString(attr);
      } else if (attr == R.styleable.DetailMoreEpisodesView_textSize) {
        aTextSize = typedArray.getFloat(attr, DEFAULT_TEXT_SIZE);
      } else if (attr == R.styleable.DetailMoreEpisodesView_lineHeightAdd) {
        aLineHeightAdd = typedArray.getFloat(attr, DEFAULT_LINE_HEIGHT_ADD);
      } else if (attr == R.styleable.DetailMoreEpisodesView_lineBaseOffset) {
        aLineBaseOffset = typedArray.getFloat(attr, DEFAULT_LINE_BASE_OFFSET);
      } else if (attr == R.styleable.DetailMoreEpisodesView_lessText) {
        aLessText = typedArray.getString(attr);
      } else if (attr == R.styleable.DetailMoreEpisodesView_android_maxLines) {
        // Clamped to 1 so the collapsed view always shows at least one row.
        aMaxLines = Math.max(1, typedArray.getInt(attr, 5));
      } else if (attr == R.styleable.DetailMoreEpisodesView_appendBelow) {
        aAppendBelow = typedArray.getBoolean(attr, false);
      }
    }

    typedArray.recycle();

    aTextPaintNormal = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
    // -1 marks a text style that was not set.
    if (textStyle == -1) {
      textStyle = Typeface.NORMAL;
    }
    // A missing or unloadable custom font falls back to the default asset typeface with the same
    // style.
    if (customFont != null && customFont.length() > 0) {
      final Typeface tf = TypefaceCache.getAssetTypeface(pContext, customFont, textStyle);
      if (tf != null) {
        aTextPaintNormal.setTypeface(tf);
      } else {
        aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(pContext, (Typeface) null, textStyle));
      }
    } else {
      aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(pContext, (Typeface) null, textStyle));
    }

    aTextPaintMore = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
    aTextPaintMore.setColor(aMoreColor.getDefaultColor());
    // The more/less paint may use its own font; otherwise it shares the normal typeface.
    if (secondCustomFont != null && secondCustomFont.length() > 0) {
      final Typeface tf = TypefaceCache.getAssetTypeface(pContext, secondCustomFont, textStyle);
      if (tf != null) {
        aTextPaintMore.setTypeface(tf);
      } else {
        aTextPaintMore.setTypeface(aTextPaintNormal.getTypeface());
      }
    } else {
      aTextPaintMore.setTypeface(aTextPaintNormal.getTypeface());
    }

    // Also runs clearCalculated, which fills the static month widths with NaN.
    updateSizes(GlobalTextScaleService.getTextScale(pContext));

    aCollapsed = true;
    // Stays hidden until setBroadcast supplies a non-empty episode list.
    setVisibility(GONE);

    // Registered on super because this class's setOnClickListener only stores the external
    // listener.
    super.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View pView) {
        // Decided from the touch-down point stored by onTouchEvent, since onClick receives no
        // coordinates.
        if (isClickAtMore()) {
          if (aOnClickListener != null) {
            aOnClickListener.onClick(pView);
          }
        } else {
          if (aOnBroadcastClickListener != null && aPinBroadcasts.length > 0) {
            // Maps the tap's y to a row: each row is aLineHeight tall from the top padding,
            // clamped to the visible rows so a tap in the padding or in the appended "more" row
            // picks the last or first visible broadcast. Example: padding 10, line height 30, y 75
            // gives row 2.
            final int visible = aCollapsed ? Math.min(aMaxLines, aPinBroadcasts.length) : aPinBroadcasts.length;
            final int index = Math.max(0, Math.min(visible - 1, (int) ((aOnClickAtY - getPaddingTop()) / aLineHeight)));
            // Passes the tapped episode's id together with details of the whole episode list.
            aOnBroadcastClickListener.onBroadcastClicked(aPinBroadcasts[index].id, BroadcastDataNG.obtainDetails(aPinBroadcasts), null);
          }
        }
      }
    });
  }

  @Override
  public boolean onTouchEvent(final MotionEvent pEvent) {
    // Only the down event is stored; a click needs it, and later move events would shift the
    // point.
    if ((pEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
      // will be called before onClick
      aOnClickAtX = pEvent.getX();
      aOnClickAtY = pEvent.getY();
    }

    return super.onTouchEvent(pEvent);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    GlobalTextScaleService.registerObserver(this);
    // The scale may have changed while detached, when no observer was registered.
    updateSizes(GlobalTextScaleService.getTextScale(getContext()));
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    GlobalTextScaleService.unregisterObserver(this);
  }

  @Override
  public void onGlobalTextScaleChanged(final float pScale) {
    updateSizes(pScale);
    clearCalculated();

    // A new scale changes the row height, so the measured height is stale.
    requestLayout();
  }

  /**
   * Drops everything measured with the old paint size or width, so the next calculate re-measures
   * from scratch.
   */
  private void clearCalculated() {
    aCalculatedFull = false;
    aCalculatedPartial = false;
    aLessWidth = Float.NaN;
    aMoreWidth = Float.NaN;
    aFadeShader[0] = null;
    aFadeShader[1] = null;
    aFadeShader[2] = null;
    for (int i = 0; i < sMonthWidths.length; i++) {
      sMonthWidths[i] = Float.NaN;
    }
    if (aWidthCache != null) {
      aWidthCache.clear();
    }
    if (aTextCache != null) {
      aTextCache.clear();
    }
  }

  /**
   * Converts the dp style values to pixels with density and global scale. Example: density 2 and
   * scale 1 give 30 px text from 15, a 16 px line addition, a 40 px fade and 24 px padding.
   */
  private void updateSizes(final float pScale) {
    final float density = getResources().getDisplayMetrics().density;

    aTextPaintNormal.setTextSize(aTextSize * density * pScale);
    aTextPaintMore.setTextSize(aTextPaintNormal.getTextSize());
    aTextShaderStrength = 20f * density * pScale;
    aLineHeight = aTextPaintNormal.getFontSpacing() + aLineHeightAdd * density * pScale;
    // Baseline inside a row: row height minus the font descent minus the scaled base offset.
    aLineBase = aLineHeight - aTextPaintNormal.descent() - aLineBaseOffset * density * pScale;
    aTextPadding = 12f * density * pScale;

    clearCalculated();
  }

  @Override
  protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
    int desiredHeight = (int) (aLineHeight * ((aCollapsed ? Math.min(aMaxLines, aPinBroadcasts.length) : aPinBroadcasts.length) + (aAppendBelow && aPinBroadcasts.length > aMaxLines ? 1 : 0))) + getPaddingTop()
        + getPaddingBottom();

    int height;
    switch (MeasureSpec.getMode(pHeightMeasureSpec)) {
      // Unknown modes are treated like EXACTLY.
      default:
      case MeasureSpec.EXACTLY:
        height = MeasureSpec.getSize(pHeightMeasureSpec);
        break;
      case MeasureSpec.AT_MOST:
        height = Math.min(desiredHeight, MeasureSpec.getSize(pHeightMeasureSpec));
        break;
      case MeasureSpec.UNSPECIFIED:
        height = desiredHeight;
    }

    setMeasuredDimension(getDefaultSize(getPaddingLeft() + getPaddingRight(), pWidthMeasureSpec), height);
  }

  @Override
  protected void onSizeChanged(final int pW, final int pH, final int pOldw, final int pOldh) {
    super.onSizeChanged(pW, pH, pOldw, pOldh);

    // Column limits and shader positions depend on the width; text widths depend only on the paint
    // and stay cached.
    if (pW != pOldw) {
      aCalculatedFull = false;
      aCalculatedPartial = false;
      aFadeShader[0] = null;
      aFadeShader[1] = null;
      aFadeShader[2] = null;
    }
  }

  /**
   * Measures the toggle texts if needed and, when the layout for the current collapsed state is
   * stale, rebuilds the per-row strings, widths, column offsets, fade marks and shaders.
   */
  private void calculate() {
    if (Float.isNaN(aMoreWidth)) {
      if (aMoreText != null) {
        aMoreWidth = aTextPaintMore.measureText(aMoreText);
      } else {
        aMoreWidth = 0f;
      }
    }
    if (Float.isNaN(aLessWidth)) {
      if (aLessText != null) {
        aLessWidth = aTextPaintMore.measureText(aLessText);
      } else {
        aLessWidth = 0f;
      }
    }

    if ((aCollapsed && !aCalculatedPartial) || (!aCollapsed && !aCalculatedFull)) {
      // Nothing to lay out; both modes are marked done so onDraw does not retry.
      if (aPinBroadcasts.length == 0) {
        aCalculatedFull = true;
        aCalculatedPartial = true;
        return;
      }

      SystemClock.elapsedRealtime();

      final SubBroadcastNG[] broadcasts = aPinBroadcasts;
      final TextPaint paint = aTextPaintNormal;
      final String[] days = aTmpDays;
      final float[] dayWidths = aTmpDayWidths;
      final String[] months = aTmpMonths;
      final float[] monthWidths = aTmpMonthWidths;
      final String[] times = aTmpTimes;
      final float[] timeWidths = aTmpTimeWidths;
      final String[] channels = aTmpChannels;
      FloatMap widthCache = aWidthCache;
      if (widthCache == null) {
        widthCache = aWidthCache = new FloatMap();
      }
      SparseArray<String> textCache = aTextCache;
      if (textCache == null) {
        textCache = aTextCache = new SparseArray<String>();
      }

      // Fade marks are rebuilt from scratch on each recompute.
      aFade.clear();

      float maxDayWidth = 0f;
      float maxMonthWidth = 0f;
      float maxTimeWidth = 0f;
      boolean hasTitle = false;
      final Calendar cal = BroadcastFactoryNG.getLocalCalendar();
      // Every episode, not only the visible rows, feeds the day, month and time maxima, so these
      // column offsets do not depend on the collapsed state.
      for (int i = 0; i < broadcasts.length; i++) {
        final SubBroadcastNG broadcast = broadcasts[i];

        // Episode time is in seconds; the long literal keeps the multiplication from overflowing
        // int.
        cal.setTimeInMillis(broadcast.time * 1000L);

        float w;
        final int date = cal.get(Calendar.DATE);
        if (widthCache.has(date)) {
          w = widthCache.get(date);
          dayWidths[i] = w;
          days[i] = textCache.get(date);
        } else {
          // Produces texts such as "7. ", with a trailing space before the month.
          final String s = Integer.toString(cal.get(Calendar.DATE)) + ". ";
          days[i] = s;
          w = paint.measureText(s);
          dayWidths[i] = w;
          if (w > maxDayWidth) maxDayWidth = w;
          widthCache.put(date, w);
          textCache.put(date, s);
        }
        if (w > maxDayWidth) maxDayWidth = w;
        final int month = cal.get(Calendar.MONTH);
        months[i] = sMonths[month];
        if (Float.isNaN(sMonthWidths[month])) {
          w = sMonthWidths[month] = paint.measureText(sMonths[month]);
          monthWidths[i] = w;
        } else {
          w = sMonthWidths[month];
          monthWidths[i] = w;
        }
        if (w > maxMonthWidth) maxMonthWidth = w;
        final int time = (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) << 5;
        if (widthCache.has(time)) {
          w = widthCache.get(time);
          timeWidths[i] = w;
          times[i] = textCache.get(time);
        } else {
          final String s = broadcast.getNormalizedTimeString();
          times[i] = s;
          w = paint.measureText(s);
          timeWidths[i] = w;
          widthCache.put(time, w);
          textCache.put(time, s);
        }
        if (w > maxTimeWidth) maxTimeWidth = w;

        aTmpTitles[i] = broadcast.episodeTitle;

        // Becomes true once any episode has a title and stays true.
        if (broadcast.episodeTitle != null || hasTitle) hasTitle = true;
      }

      // upper limit for the channel column
      float maxChannelWidth;
      // With titles, the channel may take a third of what is left after day, month, time and three
      // paddings. Example: width 600, widths 30, 40 and 60, padding 24 gives (600 - 130 - 72) / 3
      // = 132.67.
      if (hasTitle) {
        maxChannelWidth = (getWidth() - maxDayWidth - maxMonthWidth - maxTimeWidth - aTextPadding * 3) / 3;
      } else {
        maxChannelWidth = getWidth() - maxDayWidth - maxMonthWidth - maxTimeWidth - aTextPadding * 2;
      }
      // width actually used by the channel column
      float channelWidth = 0f;
      boolean fadeChannel = false;
      for (int i = 0; i < broadcasts.length; i++) {
        // A channel id of zero or below means the row has no channel cell.
        if (broadcasts[i].channelId > 0) {
          float w;
          final int channel = broadcasts[i].channelId << 16;
          if (widthCache.has(channel)) {
            w = widthCache.get(channel);
            channels[i] = textCache.get(channel);
          } else {
            Channel pChannel = AbstractSession.getChannelById(broadcasts[i].channelId);
            if (pChannel != null) {
              String s = pChannel.getNameClean();
              if (s != null) {
                channels[i] = s;
                w = paint.measureText(s);
                widthCache.put(channel, w);
                textCache.put(channel, s);
              } else {
                channels[i] = null;
                w = 0f;
                widthCache.put(channel, w);
              }
            } else {
              channels[i] = null;
              w = 0f;
              widthCache.put(channel, w);
            }
          }

          // An over-wide name clamps the column to the limit and marks its cell for the channel
          // fade.
          if (w > maxChannelWidth) {
            channelWidth = maxChannelWidth;
            fadeChannel = true;
            aFade.add(i * 2);
          } else if (w > channelWidth) {
            channelWidth = w;
          }
        } else {
          channels[i] = null;
        }
      }

      aTmpDayOffset = getPaddingLeft() + maxDayWidth;
      aTmpTimeOffset = aTmpDayOffset + maxMonthWidth + aTextPadding;
      aTmpChannelOffset = aTmpTimeOffset + maxTimeWidth + aTextPadding;
      // The title column skips the channel column and its padding when no channel has any width.
      aTmpTitleOffset = aTmpChannelOffset + (channelWidth > 0 ? aTextPadding + channelWidth : 0);

      final float maxTitleWidth = getWidth() - getPaddingRight() - aTmpTitleOffset;

      boolean fadeTitle = false;
      boolean fadeMore = false;
      // Titles are checked only on visible rows, which is why the full flag is set below only when
      // every row was covered.
      final int max = aCollapsed ? Math.min(aMaxLines, broadcasts.length) : broadcasts.length;
      if (hasTitle) {
        for (int i = 0; i < max; i++) {
          if (aTmpTitles[i] != null) {
            float w = paint.measureText(aTmpTitles[i]);
            // On the last visible row of a long list the inline more/less text takes room from the
            // title. Example: title limit 300 and more width 60 mean a title of 250 fades before
            // the toggle text.
            if (!aAppendBelow && i == max - 1 && aPinBroadcasts.length > aMaxLines && w > maxTitleWidth - (aCollapsed ? aMoreWidth : aLessWidth)) {
              aFade.add(i * 2 + 1);
              fadeMore = true;
            } else if (w > maxTitleWidth) {
              aFade.add(i * 2 + 1);
              fadeTitle = true;
            }
          }
        }
      }

      // Each gradient runs horizontally from full text color to the same RGB at zero alpha, ending
      // at the column's right edge, so it fades overflowing cells in every row.
      if (fadeChannel) {
        if (aFadeShader[0] == null) {
          aFadeShader[0] = new LinearGradient(aTmpChannelOffset + channelWidth - aTextShaderStrength, 0, aTmpChannelOffset + channelWidth, 0,
              aTextColor, aTextColor & 0xffffff, Shader.TileMode.CLAMP);
        }
      }
      if (fadeTitle) {
        if (aFadeShader[1] == null) {
          aFadeShader[1] = new LinearGradient(aTmpTitleOffset + maxTitleWidth - aTextShaderStrength, 0, aTmpTitleOffset + maxTitleWidth, 0,
              aTextColor, aTextColor & 0xffffff, Shader.TileMode.CLAMP);
        }
      }
      if (fadeMore) {
        if (aFadeShader[2] == null) {
          aFadeShader[2] = new LinearGradient(aTmpTitleOffset + maxTitleWidth - aTextShaderStrength - (aCollapsed ? aMoreWidth : aLessWidth), 0,
              aTmpTitleOffset + maxTitleWidth - (aCollapsed ? aMoreWidth : aLessWidth), 0, aTextColor, aTextColor & 0xffffff, Shader.TileMode.CLAMP);
        }
      }

      aCalculatedPartial = true;
      // Toggling between modes is handled by setCollapsed clearing the flag of the new mode.
      aCalculatedFull = (max == aPinBroadcasts.length);
    }
  }

  @Override
  protected void onDraw(final Canvas pCanvas) {
    super.onDraw(pCanvas);

    // Must run before drawing, since the scratch arrays and offsets may be stale.
    calculate();

    float base = aLineBase + getPaddingTop();
    float top = getPaddingTop();
    final int width = getWidth();
    // The extra appended more/less row is counted here, so the loop can reach one past the episode
    // rows.
    final int max = (aCollapsed ? Math.min(aMaxLines, aPinBroadcasts.length) : aPinBroadcasts.length) + (aAppendBelow && aPinBroadcasts.length > aMaxLines ? 1 : 0);
    for (int i = 0; i < max; i++) {
      // Rows 0, 2, 4 and so on get the shaded background, filled through a clip to the row's band.
      if (i % 2 == 0) {
        pCanvas.save();
        pCanvas.clipRect(0f, top, width, top + aLineHeight);
        pCanvas.drawColor(aOddBackgroundColor);
        pCanvas.restore();
      }

      // The appended row holds only the right-aligned toggle text, and drawing ends there.
      if (aAppendBelow && i == max - 1 && aPinBroadcasts.length > aMaxLines) {
        if (aCollapsed) {
          if (aMoreText != null) {
            pCanvas.drawText(aMoreText, getWidth() - getPaddingRight() - aMoreWidth, base, aTextPaintMore);
          }
        } else {
          if (aLessText != null) {
            pCanvas.drawText(aLessText, getWidth() - getPaddingRight() - aLessWidth, base, aTextPaintMore);
          }
        }

        break;
      }

      if (aTmpTimes[i] != null) {
        aTextPaintNormal.setColor(aTimeColor);
        pCanvas.drawText(aTmpTimes[i], aTmpTimeOffset, base, aTextPaintNormal);
      }

      // The time color set above persists on the shared paint, so the text color is restored for
      // the other cells.
      aTextPaintNormal.setColor(aTextColor);
      if (aTmpDays[i] != null) {
        // Days are right-aligned against the month column.
        pCanvas.drawText(aTmpDays[i], aTmpDayOffset - aTmpDayWidths[i], base, aTextPaintNormal);
      }
      if (aTmpMonths[i] != null) {
        pCanvas.drawText(aTmpMonths[i], aTmpDayOffset, base, aTextPaintNormal);
      }
      if (aTmpChannels[i] != null) {
        boolean fade = aFade.has(i * 2);
        if (fade) {
          aTextPaintNormal.setShader(aFadeShader[0]);
        }
        pCanvas.drawText(aTmpChannels[i], aTmpChannelOffset, base, aTextPaintNormal);
        if (fade) {
          // The shader is removed so it does not fade the next cells drawn with this paint.
          aTextPaintNormal.setShader(null);
        }
      }

      if (aTmpTitles[i] != null) {
        boolean fade = aFade.has(i * 2 + 1);
        if (fade) {
          // With appendBelow the last index is the appended row, which breaks earlier, so episode
          // rows then only use the plain title fade.
          aTextPaintNormal.setShader(aFadeShader[i == max - 1 && aPinBroadcasts.length > aMaxLines ? 2 : 1]);
        }
        pCanvas.drawText(aTmpTitles[i], aTmpTitleOffset, base, aTextPaintNormal);
        if (fade) {
          aTextPaintNormal.setShader(null);
        }
      }

      // Inline toggle text is right-aligned on the last episode row, in the space calculate
      // reserved for it.
      if (!aAppendBelow && i == max - 1 && aPinBroadcasts.length > aMaxLines) {
        if (aCollapsed) {
          if (aMoreText != null) {
            pCanvas.drawText(aMoreText, getWidth() - getPaddingRight() - aMoreWidth, base, aTextPaintMore);
          }
        } else {
          if (aLessText != null) {
            pCanvas.drawText(aLessText, getWidth() - getPaddingRight() - aLessWidth, base, aTextPaintMore);
          }
        }
      }

      base += aLineHeight;
      top += aLineHeight;
    }
  }

  @Override
  public void setBroadcast(final BroadcastNG pBroadcast) {
    SubBroadcastNG[] broadcasts;
    if (pBroadcast == null || pBroadcast.moreEpisodes == null) {
      broadcasts = SubBroadcastNG.EMPTY;
    } else {
      broadcasts = pBroadcast.moreEpisodes;
    }

    if (aPinBroadcasts != broadcasts) {
      if (broadcasts.length == 0) {
        setVisibility(GONE);
      } else if (aPinBroadcasts.length == 0) {
        setVisibility(VISIBLE);
      } else if (broadcasts.length != aPinBroadcasts.length) {
        requestLayout();
      } else {
        invalidate();
      }

      clearCalculated();

      aPinBroadcasts = broadcasts;

      // Scratch arrays only grow, so switching to a shorter list reuses them.
      if (aTmpDays.length < broadcasts.length) {
        aTmpDays = new String[broadcasts.length];
        aTmpDayWidths = new float[broadcasts.length];
        aTmpMonths = new String[broadcasts.length];
        aTmpMonthWidths = new float[broadcasts.length];
        aTmpTimes = new String[broadcasts.length];
        aTmpTimeWidths = new float[broadcasts.length];
        aTmpChannels = new String[broadcasts.length];
        aTmpTitles = new String[broadcasts.length];
      }
    }
  }

  public boolean isCollapsed() {
    return aCollapsed;
  }

  /**
   * Re-layout is needed only when the view is shown and has more episodes than the collapsed
   * limit; otherwise both modes draw the same rows.
   */
  public void setCollapsed(final boolean pCollapsed) {
    if (aCollapsed != pCollapsed) {
      aCollapsed = pCollapsed;

            if (getVisibility() != GONE && aPinBroadcasts != null && aPinBroadcasts.length > aMaxLines) {
              if (pCollapsed) {
                aCalculatedPartial = false;
              } else {
                aCalculatedFull = false;
              }
              // The last-row title fade depends on whether more or less is shown, so it is
              // rebuilt.
              aFadeShader[2] = null;
              requestLayout();
            }
    }
  }

  @Override
  public void setOnClickListener(final OnClickListener pOnClickListener) {
    // Not passed to super, because the internal dispatcher occupies the base listener and forwards
    // only toggle taps.
    aOnClickListener = pOnClickListener;
  }

  public void setOnBroadcastClickListener(final OnBroadcastClickListener pOnBroadcastClickListener) {
    aOnBroadcastClickListener = pOnBroadcastClickListener;
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    int color;
    // The state color applies only while the last touch went down on the toggle area; other
    // presses keep the default color.
    if (isClickAtMore()) {
      color = aMoreColor.getColorForState(getDrawableState(), aMoreColor.getDefaultColor());
    } else {
      color = aMoreColor.getDefaultColor();
    }

    // Redraws only when the color actually changes.
    if (color != aTextPaintMore.getColor()) {
      aTextPaintMore.setColor(color);
      invalidate();
    }
  }

  private boolean isClickAtMore() {
    // The toggle's hit area is the bottom band of line height plus padding at the right edge, as
    // wide as the current toggle text plus both paddings. Example: height 300, line height 50 and
    // padding 24 accept y of 226 or more.
    return aPinBroadcasts.length > aMaxLines && getHeight() - aLineHeight - aTextPadding <= aOnClickAtY
        && getWidth() - (aCollapsed ? aMoreWidth : aLessWidth) - getPaddingRight() - aTextPadding <= aOnClickAtX;
  }
}
