package de.evlator.gong.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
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

public class DetailRebroadcastsView extends View implements GlobalTextScaleService.IGlobalTextScaleObserver, IBroadcastReceiver {

  /** Default text size. */
  private static final float DEFAULT_TEXT_SIZE = 15.0f;

  /** Default distance between two lines. */
  private static final float DEFAULT_LINE_HEIGHT_ADD = 8.0f;

  /** Default offset of the baseline. */
  private static final float DEFAULT_LINE_BASE_OFFSET = 3.5f;

  /** Translation for more texts. */
  private static final String sStrMore = " mehr...";
  /** Translation for less texts. */
  private static final String sStrLess = " weniger";

  /** Month texts. */
  private static final String[] sMonths = {"", "", "", "", "", "", "", "", "", "", "", ""};

  private static final String[] EMPTY_STRINGS = new String[0];
  private static final float[] EMPTY_FLOATS = new float[0];

  /** Cached widths of the month texts. */
  private static float[] sMonthWidths = new float[sMonths.length];

  /** The rebroadcasts shown. */
  private SubBroadcastNG[] aPinBroadcasts = SubBroadcastNG.EMPTY;
  /** Mask of pin broadcasts to fade. */
  private IntSet aFade = new IntSet(0, 4);
  /** Fading shaders. */
  private Shader[] aFadeShader = new Shader[3];

  /** Width of the text "more text". */
  private float aMoreWidth = Float.NaN;
  /** Width of the text "less text". */
  private float aLessWidth = Float.NaN;

  /** Cache of measured text widths. */
  private FloatMap aWidthCache;
  /** Cache of created texts. */
  private SparseArray<String> aTextCache;

  /** First column containing days in pin broadcasts. */
  private String[] aTmpDays = EMPTY_STRINGS;
  /** Temporary widths for days in pin broadcasts. */
  private float[] aTmpDayWidths = EMPTY_FLOATS;
  /** Second column containing months in pin broadcasts. */
  private String[] aTmpMonths = EMPTY_STRINGS;
  /** Temporary widths for months in pin broadcasts. */
  private float[] aTmpMonthWidths = EMPTY_FLOATS;
  /** Third column containing times in pin broadcasts. */
  private String[] aTmpTimes = EMPTY_STRINGS;
  /** Temporary widths for times in pin broadcasts. */
  private float[] aTmpTimeWidths = EMPTY_FLOATS;
  /** Fourth column containing channel names in pin broadcasts. */
  private String[] aTmpChannels = EMPTY_STRINGS;
  /** Horizontal offset of the days. */
  private float aTmpDayOffset;
  /** Horizontal offset of the time. */
  private float aTmpTimeOffset;
  /** Horizontal offset of the channels. */
  private float aTmpChannelOffset;

  /** True if the full list has been calculated. */
  private boolean aCalculatedFull;

  /** True if the collapsed list has been calculated. */
  private boolean aCalculatedPartial;

  /** True if this view is collapsed. */
  private boolean aCollapsed;

  /** Listener for basic clicks. */
  private OnClickListener aOnClickListener;

  /** Listener for clicks on the pin broadcasts. */
  private OnBroadcastClickListener aOnBroadcastClickListener;

  /** Horizontal position of the click. */
  private float aOnClickAtX;
  /** Vertical position of the click. */
  private float aOnClickAtY;

  /** Color for text. */
  private int aTextColor = 0xff132d44;

  /** Color for time text. */
  private int aTimeColor = 0xffd20059;

  /** Color for background every second line. */
  private int aOddBackgroundColor = 0xffe9edf0;

  /** Color for the "more text". */
  private ColorStateList aMoreColor = ColorStateList.valueOf(0xffd20059);

  /** Text behind an abbreviated rebroadcast list. */
  private String aMoreText = sStrMore;

  /** Text behind a full rebroadcast list. */
  private String aLessText = sStrLess;

  /** Text size. */
  private float aTextSize = DEFAULT_TEXT_SIZE;

  /** Height of a line. */
  private float aLineHeight;

  /** Distance between each line. */
  private float aLineHeightAdd = DEFAULT_LINE_HEIGHT_ADD;

  /** Computed baseline for a line. */
  private float aLineBase;

  /** Offset of the baseline to the bottom of the line. */
  private float aLineBaseOffset = DEFAULT_LINE_BASE_OFFSET;

  /** Total width of the text shader for channels. */
  private float aTextShaderStrength;

  /** Small distance for text. */
  private float aTextPadding;

  /** Text paint for normal text. */
  private TextPaint aTextPaintNormal;

  /** Text paint for the "more text". */
  private TextPaint aTextPaintMore;

  /** Maximum number of lines to be shown if collapsed. */
  private int aMaxLines = 5;

  /** If set, the "more text" is always at the bottom. */
  private boolean aAppendBelow;

  /**
   * Creates this view.
   *
   * @param aContext the context.
   */
  public DetailRebroadcastsView(Context aContext) {
    this(aContext, null);
  }

  /**
   * Creates this view.
   *
   * @param aContext the context.
   * @param aAttrs   the attributes.
   */
  public DetailRebroadcastsView(Context aContext, AttributeSet aAttrs) {
    this(aContext, aAttrs, android.R.attr.textViewStyle);
  }

  /**
   * Creates this view.
   *
   * @param aContext      the context.
   * @param aAttrs        the attributes.
   * @param aDefStyleAttr the default style.
   */
  public DetailRebroadcastsView(Context aContext, AttributeSet aAttrs, int aDefStyleAttr) {
    this(aContext, aAttrs, aDefStyleAttr, 0);
  }

  /**
   * Creates this view.
   *
   * @param aContext      the context.
   * @param aAttrs        the attributes.
   * @param aDefStyleAttr the default style.
   * @param aDefStyleRes  the default resource.
   */
  public DetailRebroadcastsView(Context aContext, AttributeSet aAttrs, int aDefStyleAttr, int aDefStyleRes) {
    super(aContext, aAttrs, aDefStyleAttr);

    String lCustomFont = null;
    String lSecondCustomFont = null;
    int lTextStyle = -1;

    TypedArray lTypedArray = aContext.getTheme().obtainStyledAttributes(aAttrs, R.styleable.DetailRebroadcastsView, aDefStyleAttr, aDefStyleRes);
    for (int i = 0, j = lTypedArray.getIndexCount(); i < j; i++) {
      int attr = lTypedArray.getIndex(i);
      if (attr == R.styleable.DetailRebroadcastsView_android_textStyle) {
        lTextStyle = lTypedArray.getInt(attr, -1);
      } else if (attr == R.styleable.DetailRebroadcastsView_customFont) {
        lCustomFont = lTypedArray.getString(attr);
      } else if (attr == R.styleable.DetailRebroadcastsView_android_textColor) {
        aTextColor = lTypedArray.getColor(attr, 0xff132d44);
      } else if (attr == R.styleable.DetailRebroadcastsView_timeColor) {
        aTimeColor = lTypedArray.getColor(attr, 0xffd20059);
      } else if (attr == R.styleable.DetailRebroadcastsView_oddBackgroundColor) {
        aOddBackgroundColor = lTypedArray.getColor(attr, 0xffe9edf0);
      } else if (attr == R.styleable.DetailRebroadcastsView_moreColor) {
        aMoreColor = lTypedArray.getColorStateList(attr);
      } else if (attr == R.styleable.DetailRebroadcastsView_secondCustomFont) {
        lSecondCustomFont = lTypedArray.getString(attr);
      } else if (attr == R.styleable.DetailRebroadcastsView_moreText) {
        aMoreText = lTypedArray.getString(attr);
      } else if (attr == R.styleable.DetailRebroadcastsView_textSize) {
        aTextSize = lTypedArray.getFloat(attr, DEFAULT_TEXT_SIZE);
      } else if (attr == R.styleable.DetailRebroadcastsView_lineHeightAdd) {
        aLineHeightAdd = lTypedArray.getFloat(attr, DEFAULT_LINE_HEIGHT_ADD);
      } else if (attr == R.styleable.DetailRebroadcastsView_lineBaseOffset) {
        aLineBaseOffset = lTypedArray.getFloat(attr, DEFAULT_LINE_BASE_OFFSET);
      } else if (attr == R.styleable.DetailRebroadcastsView_lessText) {
        aLessText = lTypedArray.getString(attr);
      } else if (attr == R.styleable.DetailRebroadcastsView_android_maxLines) {
        aMaxLines = Math.max(1, lTypedArray.getInt(attr, 5));
      } else if (attr == R.styleable.DetailRebroadcastsView_appendBelow) {
        aAppendBelow = lTypedArray.getBoolean(attr, false);
      }
    }
    lTypedArray.recycle();

    aTextPaintNormal = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    lTextStyle = lTextStyle == -1 ? Typeface.NORMAL : lTextStyle;
    // versuchen einen individuellen typeface zu setzen
    if (lCustomFont != null && lCustomFont.length() > 0) {
      Typeface lTypeface = TypefaceCache.getAssetTypeface(aContext, lCustomFont, lTextStyle);
      if (lTypeface != null) {
        aTextPaintNormal.setTypeface(lTypeface);
      } else {
        // ansonsten den standard typeface setzen
        aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(aContext, (Typeface) null, lTextStyle));
      }
    } else {
      // ansonsten den standard typeface setzen
      aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(aContext, (Typeface) null, lTextStyle));
    }
    aTextPaintMore = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    aTextPaintMore.setColor(aMoreColor.getDefaultColor());

    // versuchen einen individuellen typeface zu setzen
    if (lSecondCustomFont != null && lSecondCustomFont.length() > 0) {
      Typeface lTypeface = TypefaceCache.getAssetTypeface(aContext, lSecondCustomFont, lTextStyle);
      if (lTypeface != null) {
        aTextPaintMore.setTypeface(lTypeface);
      } else {
        // ansonsten den standard typeface setzen
        aTextPaintMore.setTypeface(aTextPaintNormal.getTypeface());
      }
    } else {
      // ansonsten den standard typeface setzen
      aTextPaintMore.setTypeface(aTextPaintNormal.getTypeface());
    }

    updateSizes(GlobalTextScaleService.getTextScale(aContext));

    aCollapsed = true;

    // view zu begin unsichtbar...
    setVisibility(View.GONE);

    super.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isClickAtMore()) {
          if (aOnClickListener != null) {
            aOnClickListener.onClick(v);
          }
        } else {
          if (aOnBroadcastClickListener != null && aPinBroadcasts.length > 0) {
            final int lVisible = aCollapsed ? Math.min(aMaxLines, aPinBroadcasts.length) : aPinBroadcasts.length;
            final int lLineIndex = Math.max(0, Math.min(lVisible - 1, (int) ((aOnClickAtY - getPaddingTop()) / aLineHeight)));
            aOnBroadcastClickListener.onBroadcastClicked(aPinBroadcasts[lLineIndex].id, BroadcastDataNG.obtainDetails(aPinBroadcasts), null);
          }
        }
      }
    });
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
      aOnClickAtX = event.getX();
      aOnClickAtY = event.getY();
    }
    return super.onTouchEvent(event);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    GlobalTextScaleService.registerObserver(this);
    updateSizes(GlobalTextScaleService.getTextScale(getContext()));
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    GlobalTextScaleService.unregisterObserver(this);
  }

  @Override
  public void onGlobalTextScaleChanged(float aGlobalTextScale) {
    updateSizes(aGlobalTextScale);
    clearCalculated();
    requestLayout();
  }

  /** Clears all calculated values. */
  private void clearCalculated() {
    aCalculatedFull = false;
    aCalculatedPartial = false;
    aMoreWidth = Float.NaN;
    aLessWidth = Float.NaN;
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
   * Updates various sizes depending on the global text scale.
   *
   * @param aGlobalTextScale the current global text scale.
   */
  private void updateSizes(float aGlobalTextScale) {
    float lDensity = getResources().getDisplayMetrics().density;

    aTextPaintNormal.setTextSize(aTextSize * lDensity * aGlobalTextScale);

    aTextPaintMore.setTextSize(aTextPaintNormal.getTextSize());

    aTextShaderStrength = 20f * lDensity * aGlobalTextScale;
    aLineHeight = aTextPaintNormal.getFontSpacing() + (aLineHeightAdd * lDensity * aGlobalTextScale);
    aLineBase = aLineHeight - aTextPaintNormal.descent() - (aLineBaseOffset * lDensity * aGlobalTextScale);

    aTextPadding = lDensity * aGlobalTextScale * 12f;

    clearCalculated();
  }

  @Override
  protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
    int lInternalHeight = (int) (aLineHeight * ((aCollapsed ? Math.min(aMaxLines, aPinBroadcasts.length) : aPinBroadcasts.length) + (aAppendBelow && aPinBroadcasts.length > aMaxLines ? 1 : 0))) + getPaddingTop() + getPaddingBottom();

    int lComputedHeight;
    switch (MeasureSpec.getMode(aHeightMeasureSpec)) {
      case MeasureSpec.AT_MOST:
        lComputedHeight = Math.min(lInternalHeight, MeasureSpec.getSize(aHeightMeasureSpec));
        break;
      case MeasureSpec.EXACTLY:
        lComputedHeight = MeasureSpec.getSize(aHeightMeasureSpec);
        break;
      default:
        lComputedHeight = lInternalHeight;
    }

    setMeasuredDimension(getDefaultSize(super.getPaddingLeft() + super.getPaddingRight(), aWidthMeasureSpec), lComputedHeight);
  }

  @Override
  protected void onSizeChanged(int aWidth, int aHeight, int aOldWidth, int aOldHeight) {
    super.onSizeChanged(aWidth, aHeight, aOldWidth, aOldHeight);

    // wenn sich die gesamtbreite verändert hat...
    if (aWidth != aOldWidth) {
      // ...dann genau werten und shader neu berechnen.
      aCalculatedFull = false;
      aCalculatedPartial = false;
      aFadeShader[0] = null;
      aFadeShader[1] = null;
      aFadeShader[2] = null;
    }
  }

  /** Calculates all the column boundaries and text. */
  private void calculate() {
    if (Float.isNaN(aMoreWidth)) {
      if (aMoreText != null) {
        aMoreWidth = aTextPaintMore.measureText(aMoreText);
      } else {
        aMoreWidth = 0.0f;
      }
    }
    if (Float.isNaN(aLessWidth)) {
      if (aLessText != null) {
        aLessWidth = aTextPaintMore.measureText(aLessText);
      } else {
        aLessWidth = 0.0f;
      }
    }

    if ((aCollapsed && aCalculatedPartial) || (!aCollapsed && aCalculatedFull)) {
      return;
    }

    if (aPinBroadcasts.length == 0) {
      aCalculatedFull = true;
      aCalculatedPartial = true;
      return;
    }

    SystemClock.elapsedRealtime();

    final SubBroadcastNG[] lPinBroadcasts = aPinBroadcasts;
    final TextPaint lTextPaintNormal = aTextPaintNormal;
    final String[] lTmpDays = aTmpDays;
    final float[] lTmpDayWidths = aTmpDayWidths;
    final String[] lTmpMonths = aTmpMonths;
    final float[] lTmpMonthWidths = aTmpMonthWidths;
    final String[] lTmpTimes = aTmpTimes;
    final float[] lTmpTimeWidths = aTmpTimeWidths;
    final String[] lTmpChannels = aTmpChannels;

    FloatMap lWidthCache = aWidthCache;
    if (lWidthCache == null) {
      aWidthCache = lWidthCache = new FloatMap();
    }

    SparseArray<String> lTextCache = aTextCache;
    if (lTextCache == null) {
      aTextCache = lTextCache = new SparseArray<>();
    }

    aFade.clear();

    final Calendar lCalendar = BroadcastFactoryNG.getLocalCalendar();
    char[] lTempTimeString = {'0', '0', ':', '0', '0'};

    // ermittle die zeit breite
    float lMaxTimeWidth = 0;

    for (int i = 0; i < 10; i++) {
      final char lChar = Character.forDigit(i, 10);
      lTempTimeString[4] = lChar;
      lTempTimeString[3] = lChar;
      lTempTimeString[1] = lChar;
      lTempTimeString[0] = lChar;
      final float lWidth = lTextPaintNormal.measureText(lTempTimeString, 0, 5);
      if (lWidth > lMaxTimeWidth) {
        lMaxTimeWidth = lWidth;
      }
    }

    // ermittle die tag und monatsbreite
    float lMaxDayWidth = 0.0f, lMaxMonthWidth = 0.0f;
    for (int i = 0; i < lPinBroadcasts.length; i++) {
      final SubBroadcastNG lBroadcast = lPinBroadcasts[i];

      // ermittle tag und monat
      lCalendar.setTimeInMillis(lBroadcast.time * 1000L);
      int lDay = lCalendar.get(Calendar.DAY_OF_MONTH);

      float lDayWidth;
      if (lWidthCache.has(lDay)) {
        lDayWidth = lTmpDayWidths[i] = lWidthCache.get(lDay);
        lTmpDays[i] = lTextCache.get(lDay);
      } else {
        lTmpDays[i] = lDay + ". ";
        lDayWidth = lTmpDayWidths[i] = lTextPaintNormal.measureText(lTmpDays[i]);
        if (lDayWidth > lMaxDayWidth) {
          lMaxDayWidth = lDayWidth;
        }
        lWidthCache.put(lDay, lDayWidth);
        lTextCache.put(lDay, lTmpDays[i]);
      }

      if (lDayWidth > lMaxDayWidth) {
        lMaxDayWidth = lDayWidth;
      }

      float lMonthWidth;
      int lMonth = lCalendar.get(Calendar.MONTH);
      lTmpMonths[i] = sMonths[lMonth];
      if (Float.isNaN(sMonthWidths[lMonth])) {
        lMonthWidth = sMonthWidths[lMonth] = lTextPaintNormal.measureText(sMonths[lMonth]);
        lTmpMonthWidths[i] = lMonthWidth;
      } else {
        lMonthWidth = sMonthWidths[lMonth];
        lTmpMonthWidths[i] = lMonthWidth;
      }

      if (lMonthWidth > lMaxMonthWidth) {
        lMaxMonthWidth = lMonthWidth;
      }

      // erstelle normalisierte zeit
      int lMinute = lCalendar.get(Calendar.MINUTE);
      lMinute += lCalendar.get(Calendar.HOUR_OF_DAY) * 60;
      int lKey = lMinute << 5;
      if (lWidthCache.has(lKey)) {
        lTmpTimeWidths[i] = lWidthCache.get(lKey);
        lTmpTimes[i] = lTextCache.get(lKey);
      } else {
        lTmpTimes[i] = lBroadcast.getNormalizedTimeString();
        lTmpTimeWidths[i] = lMaxTimeWidth;
        lWidthCache.put(lKey, lMaxTimeWidth);
        lTextCache.put(lKey, lTmpTimes[i]);
      }
    }

    // breite verfügbar für channels. Wenn 'more' oder 'less' angezeigt wird, geht davon noch
    // dessen Breite ab.
    float lChannelWidthMaximum = getWidth() - lMaxDayWidth - lMaxMonthWidth - lMaxTimeWidth - (2 * aTextPadding) - getPaddingRight();

    // Anzahl der einzulesenden Einträge...
    final int lPinBroadcastsCount = aCollapsed ? (aPinBroadcasts.length > aMaxLines ? aMaxLines : aPinBroadcasts.length) : aPinBroadcasts.length;
    boolean lFadePartial = false;
    boolean lFadeFull = false;
    for (int i = 0; i < lPinBroadcastsCount; i++) {
      // Channelname holen
      final int lChannelId = lPinBroadcasts[i].channelId;

      if (lChannelId > 0) {
        final int lKey = lChannelId << 16;

        final float lChannelWidth;
        if (lWidthCache.has(lKey)) {
          lChannelWidth = lWidthCache.get(lKey);
          lTmpChannels[i] = lTextCache.get(lKey);
        } else {
          final Channel lChannel = AbstractSession.getChannelById(lPinBroadcasts[i].channelId);
          String lName;
          if (lChannel != null && (lName = lChannel.getNameClean()) != null) {
            lTmpChannels[i] = lName;

            lChannelWidth = lTextPaintNormal.measureText(lName);
            lWidthCache.put(lKey, lChannelWidth);
            lTextCache.put(lKey, lName);
          } else {
            lChannelWidth = 0.0f;
            lTmpChannels[i] = null;
            // auch den fehlenden Kanal cachen, damit er nicht erneut gesucht wird.
            lWidthCache.put(lKey, lChannelWidth);
          }
        }

        // In der letzten Zeile steht ggf. der 'More'- bzw. 'Less'-Text,
        // dort ist für den Kanal weniger Platz...
        if (!aAppendBelow && i == lPinBroadcastsCount - 1 && aPinBroadcasts.length > aMaxLines && lChannelWidth > (lChannelWidthMaximum - (aCollapsed ? aMoreWidth : aLessWidth))) {
          aFade.add(i);
          lFadeFull = true;
        } else if (lChannelWidth > lChannelWidthMaximum) {
          aFade.add(i);
          lFadePartial = true;
        }
      } else {
        lTmpChannels[i] = null;
      }
    }

    aTmpDayOffset = getPaddingLeft() + lMaxDayWidth;
    aTmpTimeOffset = aTmpDayOffset + lMaxMonthWidth + aTextPadding;
    aTmpChannelOffset = aTmpTimeOffset + lMaxTimeWidth + aTextPadding;

    if (lFadePartial && aFadeShader[1] == null) {
      aFadeShader[1] = new LinearGradient(getWidth() - aTextShaderStrength - getPaddingRight(), 0, getWidth() - getPaddingRight(), 0, aTextColor, aTextColor & 0xffffff, Shader.TileMode.CLAMP);
    }
    if (lFadeFull && aFadeShader[2] == null) {
      aFadeShader[2] = new LinearGradient(getWidth() - aTextShaderStrength - getPaddingRight() - (aCollapsed ? aMoreWidth : aLessWidth), 0, getWidth() - getPaddingRight() - (aCollapsed ? aMoreWidth : aLessWidth), 0, aTextColor, aTextColor & 0xffffff, Shader.TileMode.CLAMP);
    }

    aCalculatedPartial = true;
    aCalculatedFull = lPinBroadcastsCount == aPinBroadcasts.length;
  }

  @SuppressLint("DrawAllocation")
  @Override
  protected void onDraw(Canvas aCanvas) {
    super.onDraw(aCanvas);

    calculate();

    float lTop = getPaddingTop();
    final int lWidth = getWidth();

    float lY = lTop + aLineBase;
    int i = 0;
    int lPinBroadcastsCount = aCollapsed ? (aPinBroadcasts.length > aMaxLines ? aMaxLines : aPinBroadcasts.length) : aPinBroadcasts.length;
    lPinBroadcastsCount += (aAppendBelow && aPinBroadcasts.length > aMaxLines ? 1 : 0);
    while (i < lPinBroadcastsCount) {
      if ((i % 2) == 0) {
        aCanvas.save();
        aCanvas.clipRect(0, lTop, lWidth, lTop + aLineHeight);
        aCanvas.drawColor(aOddBackgroundColor);
        aCanvas.restore();
      }

      if (aAppendBelow && i == lPinBroadcastsCount - 1 && aPinBroadcasts.length > aMaxLines) {
        if (aCollapsed) {
          if (aMoreText != null) {
            aCanvas.drawText(aMoreText, getWidth() - getPaddingRight() - aMoreWidth, lY, aTextPaintMore);
          }
        } else {
          if (aLessText != null) {
            aCanvas.drawText(aLessText, getWidth() - getPaddingRight() - aLessWidth, lY, aTextPaintMore);
          }
        }
      } else {
        String lString;

        lString = aTmpTimes[i];
        if (lString != null) {
          aTextPaintNormal.setColor(aTimeColor);
          aCanvas.drawText(lString, aTmpTimeOffset, lY, aTextPaintNormal);
        }

        // ====== TAG ======

        aTextPaintNormal.setColor(aTextColor);
        lString = aTmpDays[i];
        if (lString != null) {
          aCanvas.drawText(lString, aTmpDayOffset - aTmpDayWidths[i], lY, aTextPaintNormal);
        }

        lString = aTmpMonths[i];
        if (lString != null) {
          aCanvas.drawText(lString, aTmpDayOffset, lY, aTextPaintNormal);
        }

        // ====== SENDER + RERUN ======

        lString = aTmpChannels[i];
        if (lString != null) {
          final boolean lFade = aFade.has(i);
          if (lFade) {
            aTextPaintNormal.setShader(aFadeShader[i == lPinBroadcastsCount - 1 && aPinBroadcasts.length > aMaxLines ? 2 : 1]);
          }
          aCanvas.drawText(lString, aTmpChannelOffset, lY, aTextPaintNormal);
          if (lFade) {
            aTextPaintNormal.setShader(null);
          }
        }

        // ... andernfalls wird der Text an die letzte Zeile angefügt
        if (!aAppendBelow && i == lPinBroadcastsCount - 1 && aPinBroadcasts.length > aMaxLines) {
          if (aCollapsed) {
            if (aMoreText != null) {
              aCanvas.drawText(aMoreText, getWidth() - getPaddingRight() - aMoreWidth, lY, aTextPaintMore);
            }
          } else {
            if (aLessText != null) {
              aCanvas.drawText(aLessText, getWidth() - getPaddingRight() - aLessWidth, lY, aTextPaintMore);
            }
          }
        }
      }

      i++;
      lY += aLineHeight;
      lTop += aLineHeight;
    }
  }

  @Override
  public void setBroadcast(BroadcastNG aBroadcast) {
    SubBroadcastNG[] lPinBroadcasts = aBroadcast == null || aBroadcast.rebroadcasts == null ? SubBroadcastNG.EMPTY : aBroadcast.rebroadcasts;
    if (aPinBroadcasts != lPinBroadcasts) {
      if (lPinBroadcasts.length == 0) {
        setVisibility(View.GONE);
      } else if (aPinBroadcasts.length == 0) {
        setVisibility(View.VISIBLE);
      } else if (lPinBroadcasts.length != aPinBroadcasts.length) {
        requestLayout();
      } else {
        invalidate();
      }

      clearCalculated();
      aPinBroadcasts = lPinBroadcasts;
      if (aTmpDays.length < lPinBroadcasts.length) {
        aTmpDays = new String[lPinBroadcasts.length];
        aTmpDayWidths = new float[lPinBroadcasts.length];
        aTmpMonths = new String[lPinBroadcasts.length];
        aTmpMonthWidths = new float[lPinBroadcasts.length];
        aTmpTimes = new String[lPinBroadcasts.length];
        aTmpTimeWidths = new float[lPinBroadcasts.length];
        aTmpChannels = new String[lPinBroadcasts.length];
      }
    }
  }

  /**
   * Returns the collapsed state.
   *
   * @return true, if this view is collapsed.
   */
  public boolean isCollapsed() {
    return aCollapsed;
  }

  /**
   * Sets the new collapsed state.
   *
   * @param aCollapsed new value of the collapsed state.
   */
  public void setCollapsed(boolean aCollapsed) {
    if (this.aCollapsed != aCollapsed) {
      this.aCollapsed = aCollapsed;
      if (getVisibility() != View.GONE && aPinBroadcasts != null && aPinBroadcasts.length > aMaxLines) {
        if (aCollapsed) {
          aCalculatedPartial = false;
        } else {
          aCalculatedFull = false;
        }
        aFadeShader[2] = null;
        requestLayout();
      }
    }
  }

  @Override
  public void setOnClickListener(OnClickListener l) {
    aOnClickListener = l;
  }

  /**
   * Sets the listener for rebroadcast clicks.
   *
   * @param aListener the listener for clicks on a rebroadcast.
   */
  public void setOnBroadcastClickListener(OnBroadcastClickListener aListener) {
    aOnBroadcastClickListener = aListener;
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    int lColor;
    if (isClickAtMore()) {
      lColor = aMoreColor.getColorForState(getDrawableState(), aMoreColor.getDefaultColor());
    } else {
      lColor = aMoreColor.getDefaultColor();
    }

    if (lColor != aTextPaintMore.getColor()) {
      aTextPaintMore.setColor(lColor);
      invalidate();
    }
  }

  /**
   * Returns true, when a click on "more..." or "less..." text has been recognized.
   *
   * @return true, if the click happened on "more..." or "less...".
   */
  private boolean isClickAtMore() {
    return aPinBroadcasts.length > aMaxLines && (getHeight() - aLineHeight - aTextPadding <= aOnClickAtY && getWidth() - (aCollapsed ? aMoreWidth : aLessWidth) - getPaddingRight() - aTextPadding <= aOnClickAtX);
  }

}
