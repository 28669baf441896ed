/*
 * Draws a broadcast's detail header: a two-tone box with the start time over the channel name, the
 * wrapped title beside it, a row of extras (genre, country, year) with an optional tip icon,
 * progress shading, and an action button that shows only until the broadcast ends. setBroadcast
 * pins the data and drops cached layouts. calculate, called from onMeasure and onDraw, rebuilds
 * those layouts and the full wanted height aTmpHeight. When the parent gives less height, onDraw
 * slides the extras row up between aDrawExtraTopMax and aDrawExtraTopMin and fades the title lines
 * it covers. Clicks pass only when the touch went down inside the button band.
 */
package de.evlator.hoerzu.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import de.lorvanix.hoerzu.R;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.util.ChannelBoxStruct;
import de.evlator.hoerzu.app.AbstractHoerzuActivity;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.IViewMinSizeCompat;
import de.evlator.ui.util.TextStruct;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Locale;

public class DetailTitleExtraView extends View implements GlobalTextScaleService.IGlobalTextScaleObserver, IViewMinSizeCompat {
	private static final float CHANNEL_LINE_HEIGHT_MULTIPLIER = 0.96f;
	/**
	 * Scales the font spacing used as title line pitch; onDraw and calculate both use it, so line
	 * positions and the extras row baselines stay in step.
	 */
	private static float TITLE_LINE_HEIGHT_MULTIPLIER = 0.95f;
	private int aButtonHeight;
	/**
	 * At least 1 px thick; aSeperatorWidthFull adds aSeperatorPadding on both sides and is the
	 * width that fit tests reserve for each separator.
	 */
	private int aSeperatorWidth;
	private int aSeperatorPadding;
	private int aSeperatorWidthFull;
	private int aRunExtraHeight;
	private int aRunningTimeExtraPad;
	private Shader aDrawTitleShader;
	private Shader aTrimShader;
	private TextPaint aTextPaintTitle;
	private TextPaint aTextPaintTime;
	private TextPaint aTextPaintChannel;
	private TextPaint aTextPaintExtra;
	private TextPaint aTextPaintTimeProgress;
	private TextPaint aTextPaintZattooAdIndicator;
	private TextPaint aTextPaintButton;
	private Drawable aShadowDrawable;
	private ChannelBoxStruct aDrawChannelStruct;
	private TextStruct aDrawTitleStruct;
	private Drawable aDrawableRemembered;
	private Drawable aDrawExtraTip;
	/**
	 * Cached formatted start time; null tells calculate to format and place it again.
	 */
	private String aDrawTime;
	/**
	 * Scratch rectangle shared by every getTextBounds call; its contents hold only until the next
	 * measurement.
	 */
	private Rect aTmpRect = new Rect();
	private String aPinTitle;
	private String[] aPinExtras = new String[3]; // genre, country & year
	private boolean aIsPH;
	/**
	 * Pixel widths measured in calculate, same index as aPinExtras; they hold only while
	 * aDrawExtraCalculated is true.
	 */
	private int[] aDrawExtraWidths = new int[3];
	private String aPinChannel;
	private boolean aChannelHasZattoo;
	private int aPinChannelId;
	/**
	 * aTmpWidth is the width the cached layouts were built for; aTmpHeight is the full height the
	 * content wants, which may exceed the real height when the view is collapsed.
	 */
	private int aTmpWidth, aTmpHeight;
	/**
	 * Posted for the broadcast's start time, so the button and height switch from the remember
	 * state to the live state on their own.
	 */
	private Runnable aRequestLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};
	private long aPinBroadcastId;
	private int aPinTime;
	private int aPinTimeEnd;
	private boolean aPinIsTip;
	private int aBoxWidth;
	private int aBoxHeight;
	private int aBoxPad;
	/**
	 * aBoxHeightSingle is one half of the box; aBoxHeight is both halves (time on top, channel
	 * below).
	 */
	private int aBoxHeightSingle;
	private int aButtonShiftTop;
	private int aBoxTitleSpaceWidth;
	private int aBorderHeight;
	private float aDrawTimeLeft;
	private float aDrawTimeTop;
	private Drawable aTriangleDrawable;
	/**
	 * True once aDrawExtraWidths and the tip bounds match the current extras and tip flag.
	 */
	private boolean aDrawExtraCalculated;
	private float aTextShaderStrength;
	private float aChannelTextSizeNormal;
	private float aChannelTextSizeSmall;
	/**
	 * Top of the bounds of "A" (a negative number), used instead of the font ascent so the cap
	 * height sits right on the top padding.
	 */
	private float aTextPaintExtraAscentOverride;
	private float aTextPaintTitleAscentOverride;
	/**
	 * Baseline of the extras row under the last title line; aDrawExtraTopMin is the baseline under
	 * the first line, where it ends up when fully collapsed.
	 */
	private float aDrawExtraTopMax;
	/**
	 * Set by calculate; decides whether the button area is part of the height and drawn.
	 */
	private boolean aWithButton;
	/**
	 * Set on ACTION_DOWN from the touch position and read in performClick.
	 */
	private boolean aButtonPressed;
	private float aDrawExtraTopMin;
	private float aDrawExtraTitleShift;

	public DetailTitleExtraView(Context context) {
		this(context, null);
	}

	public DetailTitleExtraView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DetailTitleExtraView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		boolean tablet = AbstractApplication.isTabletApp(getContext());

		aTextPaintTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintTitle.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-medium"));
		aTextPaintTitle.setColor(0xFF000000);
		aTextPaintTime = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintTime.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-light"));
		aTextPaintTime.setColor(0xFFFFFFFF);
		aTextPaintChannel = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintChannel.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-regular"));
		aTextPaintChannel.setColor(0xFFFFFFFF);
		aTextPaintExtra = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintExtra.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-light"));
		aTextPaintExtra.setColor(0xFF000000);
		aTextPaintTimeProgress = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintTimeProgress.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-light"));
		aTextPaintTimeProgress.setColor(0xFF000000);
		aTextPaintZattooAdIndicator = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintZattooAdIndicator.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-light"));
		aTextPaintZattooAdIndicator.setColor(0xFF000000);
		aTextPaintButton = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintButton.setTypeface(TypefaceCache.getAssetTypeface(context, "roboto-regular"));
		aTextPaintButton.setColor(0xFF6AC0AD);

		// 1.3333334 dp rounded down but never below 1 px: density 2 gives 2 px, density 0.75 gives
		// 1 px.
		aSeperatorWidth = (int) Math.max(1, 1.3333334f * density);
		aSeperatorPadding = (int) (6 * density);
		aSeperatorWidthFull = aSeperatorWidth + aSeperatorPadding * 2;
		aDrawExtraTip = AppCompatResources.getDrawable(context, R.drawable.ic_tip);
		aShadowDrawable = AppCompatResources.getDrawable(context, tablet ? R.drawable.detail_btn_shadow : R.drawable.detail_btn_bg);
		aDrawableRemembered = AppCompatResources.getDrawable(context, tablet ? R.drawable.ic_remember_20dp : R.drawable.ic_remember_15dp);
		// Bounds start at the origin because onDraw translates the canvas before drawing the icon.
		aDrawableRemembered.setBounds(0, 0, aDrawableRemembered.getIntrinsicWidth(), aDrawableRemembered.getIntrinsicHeight());

		aButtonShiftTop = (int) ((tablet ? 20f : 15f) * density);

		// A downward-pointing triangle: the path runs right by the height, back to the middle one
		// height down, and closes. At density 2 it is 10 px wide with its tip at (5, 10). The
		// PathShape size equals the triangle size, so nothing is scaled.
		final int aTriangleHeight = (int) (5 * density);
		Path p = new Path();
		p.rLineTo(aTriangleHeight, 0);
		p.rLineTo(-aTriangleHeight / 2f, aTriangleHeight);
		p.close();
		ShapeDrawable dr = new ShapeDrawable(new PathShape(p, aTriangleHeight, aTriangleHeight));
		dr.setIntrinsicWidth(aTriangleHeight);
		dr.setIntrinsicHeight(aTriangleHeight);
		dr.getPaint().setColor(0xFFE60314);
		dr.setBounds(0, 0, aTriangleHeight, aTriangleHeight);
		aTriangleDrawable = dr;

		// Sizes must exist before the first measure; onAttachedToWindow refreshes them.
		updateSizes(GlobalTextScaleService.getTextScale(context));

		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Does nothing until a broadcast is pinned. Before the start, a click toggles the
				// remembered state; after it, the activity gets the channel id for its live
				// redirect. performClick lets clicks through only if the touch went down in the
				// button band before the end.
				if (aPinBroadcastId != 0) {
					if (aPinTime > TimeUtil.getTimeInt()) {
						if (!WatchItemManager.hasItem(aPinBroadcastId)) {
							if (context instanceof AbstractHoerzuActivity) {
								// On Android 13 and later, asks for notification permission if it
								// is missing; otherwise checks the exact alarm permission. In both
								// cases the watch item is still set below.
								if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
									((AbstractHoerzuActivity) context).requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
								} else {
									AbstractHoerzuActivity.checkScheduleExactAlarmPermission();
								}
							}
							// The reminder time depends on how soon the broadcast starts: 240 s
							// away (at most 300) notifies at the start, 600 s away notifies five
							// minutes before.
							RememberType rememberType = RememberType.RememberWithNotification5MinutesBeforeBegin;
							if ((aPinTime - TimeUtil.getTimeInt()) <= 5*60) {
								rememberType = RememberType.RememberWithNotificationAtBegin;
							}
							WatchItemManager.setWatchItem(view.getContext(), aPinBroadcastId, aPinChannelId, rememberType);
						} else {
							// Already remembered, so this click removes it.
							WatchItemManager.setWatchItem(view.getContext(), aPinBroadcastId, aPinChannelId, RememberType.DontRemember);
						}
						if (getContext() instanceof AbstractHoerzuActivity) {
							((AbstractHoerzuActivity) getContext()).addBroadcastToRememberStatusChanged(aPinBroadcastId);
						}
						// The button text and icon depend on WatchItemManager.hasItem, so they
						// need a redraw.
						invalidate();
					} else if (aPinChannelId != 0 && getContext() instanceof AbstractHoerzuActivity) {
						((AbstractHoerzuActivity) getContext()).onZattooLinkRedirect(aPinChannelId);
					}
				}
			}
		});
	}

	/**
	 * The observer is unregistered while detached, so the scale is read again here in case it
	 * changed in the meantime.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		GlobalTextScaleService.registerObserver(this);
		updateSizes(GlobalTextScaleService.getTextScale(getContext()));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Also drops a pending start-time relayout so it cannot fire on a detached view.
		GlobalTextScaleService.unregisterObserver(this);
		removeCallbacks(aRequestLayoutRunnable);
	}

	@Override
	public void onGlobalTextScaleChanged(float scale) {
		updateSizes(scale);
		clearCalculated();
		requestLayout();
	}

	/**
	 * Forces calculate to rebuild the layouts. The channel struct is dropped, not cleared, because
	 * its text sizes and box size are fixed when it is built.
	 */
	private void clearCalculated() {
		if (aDrawTitleStruct != null)
			aDrawTitleStruct.clear();
		aDrawExtraCalculated = false;
		aDrawChannelStruct = null;
	}

	/**
	 * Each size is a dp value for phone or tablet × density × global text scale. On a phone at
	 * density 2 and scale 1, the title is 38 px, the box is 118 px wide, and aBoxHeightSingle is
	 * 52 px, so aBoxHeight is 104 px.
	 */
	private void updateSizes(final float scale) {
		float density = getResources().getDisplayMetrics().density;
		boolean tablet = AbstractApplication.isTabletApp(getContext());
		float textSizeTitle = tablet ? 25f : 19f;
		float textSizeTimeText = tablet ? 24f : 18f;
		float textSizeChannelText = tablet ? 23f : 18f;
		float textSizeChannelTextSmall = tablet ? 14f : 10f;
		float textSizeExtra = tablet ? 20f : 16f;
		float textSizeRunningTime = tablet ? 15f : 12f;
		float textSizeRunningTimeSub = tablet ? 10f : 8f;
		float textSizeButton = tablet ? 20f : 15f;
		float textScaleSize = tablet ? 40f : 20f;

		aTextShaderStrength = textScaleSize * density * scale;
		aTextPaintTitle.setTextSize(textSizeTitle * density * scale);
		aTextPaintTime.setTextSize(textSizeTimeText * density * scale);
		aChannelTextSizeNormal = textSizeChannelText * density * scale;
		aChannelTextSizeSmall = textSizeChannelTextSmall * density * scale;
		aTextPaintExtra.setTextSize(textSizeExtra * density * scale);
		aTextPaintTimeProgress.setTextSize(textSizeRunningTime * density * scale);
		aTextPaintZattooAdIndicator.setTextSize(textSizeRunningTimeSub * density * scale);
		aTextPaintButton.setTextSize(textSizeButton * density * scale);

		float boxHeight = tablet ? 39f : 26f;
		float buttonHeight = tablet ? 54f : 41f;
		float runningExtra = tablet ? 22f : 19f;
		float runningExtraPad = tablet ? 10f : 7f;

		aBoxWidth = (int) ((tablet ? 82f : 59f) * density * scale);
		aBoxHeight = aBoxHeightSingle = (int) (boxHeight * density * scale);
		aBoxHeight *= 2;
		aBoxTitleSpaceWidth = (int) (6 * density * scale);
		aBoxPad = (int) ((tablet ? 2.5f : 1.5f) * density * scale);
		aButtonHeight = (int) (buttonHeight * density * scale);
		// The border and separators follow density only, not text scale.
		aBorderHeight = (int) Math.max(1, 0.75f * density);
		aRunExtraHeight = (int) (runningExtra * density * scale);
		aRunningTimeExtraPad = (int) (runningExtraPad * density * scale);

		aTextPaintTitle.getTextBounds("A", 0, 1, aTmpRect);
		aTextPaintTitleAscentOverride = aTmpRect.top;
		aTextPaintExtra.getTextBounds("A", 0, 1, aTmpRect);
		aTextPaintExtraAscentOverride = aTmpRect.top;

		// Vertical offset from a title line's baseline to the extras baseline: (box height + half
		// the title cap offset) / 2 plus the negative extras ascent. For example, a box of 104, a
		// cap offset of -28 and an ascent of -30 give (104 - 14) / 2 - 30 = 15.
		aDrawExtraTitleShift = (((aBoxHeight + aTextPaintTitleAscentOverride / 2f) / 2) + aTextPaintExtra.ascent());

		// Tablets pull the row up by another 6 dp, but never to a negative shift.
		if (tablet)
			aDrawExtraTitleShift = Math.max(0, aDrawExtraTitleShift - 6*density);

		clearCalculated();
	}

	/**
	 * The end-of-line fade depends on where the text wraps, so it goes when the width changes. The
	 * trim fade depends on the collapse offset, so it goes when the height changes.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw)
			aDrawTitleShader = null;
		if (h != oldh)
			aTrimShader = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth(), h = getHeight();
		float density = getResources().getDisplayMetrics().density;

		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();

		// Makes the cached layouts match this width; if nothing changed since the last pass it
		// only re-checks the time and button state.
		calculate(w);

		final int drawTitleStartX = paddingLeft + aBoxWidth + aBoxTitleSpaceWidth;
		final int drawExtraStartX = drawTitleStartX;
		// Used as the width available to the extras row, measured from drawExtraStartX.
		final int drawExtraEndX = getWidth() - drawTitleStartX - paddingRight;
		final int time = TimeUtil.getTimeInt();

		// The button sits below both the box and the lowest extras baseline, plus a fixed shift.
		final int buttonTopY = (int) (Math.max(paddingTop + aBoxHeight, aDrawExtraTopMax) + Math.max(0, aButtonShiftTop));
		final int borderHeight = (int) Math.max(1, 0.75f * density);

		final boolean withButton = aWithButton;

		// maximumHeight is the height at which the extras row is fully down: the minimum height
		// plus its travel. With a minimum of 120, max 160 and min 100, the travel is 60, giving
		// 180. With a full height of 250, visibleHeightLess is 180 and animationHeight is 60.
		float maximumHeight = aTmpHeight;
		// check if an animation can really be part of this
		if ((aDrawExtraTopMax - aDrawExtraTopMin) > 0) {
			maximumHeight = Math.max(getMinimumHeightCompat() + (aDrawExtraTopMax - aDrawExtraTopMin), aDrawExtraTopMax);
		} else {
			maximumHeight = getMinimumHeightCompat();
		}
		final float visibleHeightLess = Math.min(aTmpHeight, maximumHeight);

		final float animationHeight = (visibleHeightLess - getMinimumHeightCompat());

		// check if an animation can really be part of this
		float drawExtraTopFactor = 0;
		if ((aDrawExtraTopMax - aDrawExtraTopMin) > 0 && animationHeight > 0) {
			// Pixels the row moves per pixel of lost height, here 60 / 60 = 1.
			drawExtraTopFactor = (aDrawExtraTopMax - aDrawExtraTopMin) / animationHeight;
		}
		float drawExtraTopAnimationAdjust = 0;

		if ((aDrawExtraTopMax - aDrawExtraTopMin) > 0)
			drawExtraTopAnimationAdjust = Math.min(0, h - visibleHeightLess) * drawExtraTopFactor;

		final float drawExtraTopY = Math.max(aDrawExtraTopMin, aDrawExtraTopMax + drawExtraTopAnimationAdjust);
		// True when collapsing has reached its end: the view is at its minimum height or the row
		// sits on its upper bound.
		final boolean isDrawExtraAnimationHeightReached = (drawExtraTopAnimationAdjust != 0
				&& (getMinimumHeightCompat() == h
					|| drawExtraTopY == aDrawExtraTopMin));

		final boolean isTabletApp = AbstractApplication.isTabletApp(getContext());

		int buttonProgressLineX = -1;
		// Placeholders and broadcasts without a valid time range get no progress display.
		if (!aIsPH && aPinTime != 0 && aPinTimeEnd > aPinTime) {
			if (time >= aPinTime && aPinTimeEnd > time) {
				// Elapsed share of the width: 30 of 60 minutes on a 1080 px view gives 540.
				int lineX = (int) ((float) (time - aPinTime) / (aPinTimeEnd - aPinTime) * w);
				canvas.save();
				// Clipped to the full wanted height, not the current one.
				canvas.clipRect(0, 0, lineX, aTmpHeight);
				canvas.drawColor(0x1E00906F);
				canvas.restore();
				// Whole minutes left, shown as at least 1: 150 s gives 2, and 30 s is raised to 60
				// and gives 1.
				final String text = String.format(Locale.GERMAN, "noch %d Minuten", Math.max(60, aPinTimeEnd - time) / 60);
				aTextPaintTimeProgress.getTextBounds(text, 0, text.length(), aTmpRect);
				// Puts the text's bottom 3.5 dp above the border at the full height; it is drawn
				// only if its top still lies within the current height.
				float textY = (aTmpHeight - aBorderHeight) - 3.5f * density - aTmpRect.height() - aTmpRect.top;
				if (h >= (aTmpHeight - aBorderHeight) - 3.5f * density - aTmpRect.height()) {
					// When the label and 3 dp margins on both sides would pass the right edge, the
					// label goes to the left of the line.
					if (lineX + aTmpRect.width() + 3 * density * 2 > w) {
						canvas.drawText(text, lineX - aTmpRect.width() - aTmpRect.left - 3 * density, textY, aTextPaintTimeProgress);
					} else {
						canvas.drawText(text, lineX - aTmpRect.left + 3 * density, textY, aTextPaintTimeProgress);
					}
				}
				// redraw to update the progress line
				postInvalidateDelayed(1000);
				buttonProgressLineX = lineX;
			} else {
				// broadcast already over
				if (time >= aPinTimeEnd) {
					canvas.save();
					canvas.clipRect(0, 0, w, h);
					canvas.drawColor(0x1E00906F);
					canvas.restore();

					final String text = "Sendung vorbei";
					aTextPaintTimeProgress.getTextBounds(text, 0, text.length(), aTmpRect);
					// Shifted up by the height the view lacks, so the label stays at the bottom of
					// the current height.
					float textY = (aTmpHeight - aBorderHeight) - 3.5f * density - aTmpRect.height() - aTmpRect.top - (aTmpHeight - h);
					canvas.drawText(text, getWidth() - aTmpRect.width() - aTmpRect.left - 4 * density, textY, aTextPaintTimeProgress);
				} else if (time < aPinTime) {
					// Before the start, one relayout is scheduled for the start time, for example
					// 600 s from now gives 600000 ms. Removing it first keeps repeated draws from
					// stacking callbacks.
					removeCallbacks(aRequestLayoutRunnable);
					//noinspection WrongThread
					postDelayed(aRequestLayoutRunnable, (aPinTime - time) * 1000L);
				}
				buttonProgressLineX = -1;
			}
		}

		// The top half of the box behind the time gets one color and the bottom half behind the
		// channel another.
		canvas.save();
		canvas.clipRect(paddingLeft, paddingTop, aBoxWidth + paddingLeft, aBoxHeightSingle + paddingTop);
		canvas.drawColor(0xFF69C0AD);
		canvas.restore();

		canvas.save();
		canvas.clipRect(paddingLeft, aBoxHeight - aBoxHeightSingle + paddingTop, aBoxWidth + paddingLeft, aBoxHeight + paddingTop);
		canvas.drawColor(0xff000000);
		canvas.restore();

		if (aDrawTime != null) {
			canvas.drawText(aDrawTime, aDrawTimeLeft, aDrawTimeTop, aTextPaintTime);
		}
		if (aDrawChannelStruct != null && aDrawChannelStruct.getLineCount() > 0) {
			// aBoxHeight / 2 is the top of the lower half, and the channel struct was built with
			// that half's height.
			final float centerY = aBoxHeight / 2f;
			canvas.save();
			canvas.translate(paddingLeft, paddingTop + centerY);
			aDrawChannelStruct.drawText(canvas, aTextPaintChannel);
			canvas.restore();
		}

		if (aDrawTitleStruct != null && aDrawTitleStruct.getLineCount() > 0) {
			canvas.save();
			// Only x is translated; each line's y, including paddingTop, is worked out in
			// drawLine.
			canvas.translate(drawTitleStartX, 0);

			// True when the extras are measured and Helper.selectNotNull returns non-null for
			// aPinExtras.
			final boolean hasDrawExtra = aDrawExtraCalculated && (Helper.selectNotNull(aPinExtras) != null);

			final int lineCount = aDrawTitleStruct.getLineCount();
			for (int i = 0; i < lineCount; ++i) {
				// fade out the line that gets cropped by the extra row
				if (drawExtraTopAnimationAdjust < 0 && (hasDrawExtra && (i == 1) || (!hasDrawExtra && (i == 2)))) {
					if (aTrimShader == null) {
						final float baseY = aDrawExtraTopMax + drawExtraTopAnimationAdjust + aTextPaintExtra.ascent();
						// The gradient ends fully transparent at the top of the extras text. Its
						// length grows with the collapse up to aTextShaderStrength: with a
						// strength of 40, an offset of -10 fades over 10 px and -50 fades over 40
						// px. Lines after the trimmed one get no new shader, so they stay faded
						// too.
						aTrimShader = new LinearGradient(
								0,
								baseY - aTextShaderStrength + Math.max(aTextShaderStrength + drawExtraTopAnimationAdjust, 0),
								0,
								baseY,
								aTextPaintTitle.getColor(),
								aTextPaintTitle.getColor() & 0x00ffffff,
								Shader.TileMode.CLAMP);
					}
					aTextPaintTitle.setShader(aTrimShader);
				} else if (isDrawExtraAnimationHeightReached
						&& ((hasDrawExtra && (i == 0) && (lineCount > 1))
						|| (!hasDrawExtra && (i == 1) && (lineCount > 2)))
				) {
					if (aDrawTitleShader == null) {
						// fade out the end of the last visible line
						final float textEnd = aDrawTitleStruct.getTextLineWidth(i, aTextPaintTitle);
						aDrawTitleShader = new LinearGradient(
								textEnd - aTextShaderStrength,
								0,
								textEnd,
								0,
								aTextPaintTitle.getColor(),
								aTextPaintTitle.getColor() & 0x00ffffff,
								Shader.TileMode.CLAMP);
					}
					aTextPaintTitle.setShader(aDrawTitleShader);
				} else if ((i == 0) && (drawExtraTopAnimationAdjust < 0) || drawExtraTopAnimationAdjust >= 0) {
					aTextPaintTitle.setShader(null);
				}
				aDrawTitleStruct.drawLine(
						canvas,
						0,
						paddingTop - aTextPaintTitleAscentOverride + aTextPaintTitle.getFontSpacing() * i * TITLE_LINE_HEIGHT_MULTIPLIER,
						i,
						aTextPaintTitle);

				// When fully collapsed, the lines below the last visible one are not drawn at all.
				if (isDrawExtraAnimationHeightReached && ((hasDrawExtra && i == 0) || (!hasDrawExtra && i == 1)))
					break;
			}
			canvas.restore();
		}

		if (aDrawExtraCalculated) {
			// The separator runs from here to the baseline; since the ascent is negative and the
			// descent positive, its height is -ascent - descent.
			final float timeY = drawExtraTopY + aTextPaintExtra.ascent() + aTextPaintExtra.descent();
			aTextPaintExtra.setColor(0xFF000000);

			int startX = drawExtraStartX;
			boolean draw = false;
			// the tip is skipped as well once an extra does not fit
			boolean extrasFit = true;
			for (int i = 0; i < aPinExtras.length; ++i) {
				final String extra = aPinExtras[i];
				if (extra != null) {
					// Stops at the first extra that would pass the available width, counting its
					// separator; later, shorter extras are not tried.
					if (startX + aDrawExtraWidths[i] + (draw ? aSeperatorWidthFull : 0) - drawExtraStartX > drawExtraEndX) {
						extrasFit = false;
						break;
					}
					if (draw) {
						// The separator is centered inside its padding, and startX then moves past
						// the full separator width.
						int left = startX + aSeperatorPadding;
						canvas.save();
						canvas.clipRect(left, timeY, left + aSeperatorWidth, drawExtraTopY);
						canvas.drawColor(0xFFBABABA);
						canvas.restore();
						startX += aSeperatorPadding * 2 + aSeperatorWidth;
					}
					canvas.drawText(aPinExtras[i], startX, drawExtraTopY, aTextPaintExtra);
					startX += aDrawExtraWidths[i];
					draw = true;
				}
			}
			if (extrasFit && aPinIsTip && startX + aDrawExtraTip.getBounds().width() + (draw ? aSeperatorWidthFull : 0) - drawExtraStartX <= drawExtraEndX) {
				if (draw) {
					int left = startX + aSeperatorPadding;
					canvas.save();
					canvas.clipRect(left, timeY, left + aSeperatorWidth, drawExtraTopY);
					canvas.drawColor(0xFFBABABA);
					canvas.restore();
					startX += aSeperatorPadding * 2 + aSeperatorWidth;
				}

				int height = aDrawExtraTip.getIntrinsicHeight();

				canvas.save();
				// Centers the icon vertically between the extras font's ascent and descent around
				// the current baseline.
				canvas.translate(startX, aTextPaintExtra.ascent() + drawExtraTopY + (aTextPaintExtra.descent() - aTextPaintExtra.ascent() - height) / 2f);
				aDrawExtraTip.draw(canvas);
				canvas.restore();
			}
		}

		if (withButton) {
			// The button is drawn only while the view is taller than its minimum, so a fully
			// collapsed view hides it.
			int drawButtonHeight = getMinimumHeightCompat() < h ? aButtonHeight : 0;
			if (drawButtonHeight > 0) {
				// Tablets draw the shadow as a 3 px strip under the button. Phones stretch it past
				// the button by its padding and set its alpha from its height against its
				// intrinsic height, capped at 255: 60 of 120 px gives 127.
				if (isTabletApp) {
					canvas.save();
					final int border = 3;
					final int clipTop = buttonTopY + drawButtonHeight;
					final int clipRight = w - paddingRight;
					final int clipBottom = clipTop + border;
					canvas.clipRect(paddingLeft, clipTop, clipRight, clipBottom);
					aShadowDrawable.setBounds(paddingLeft, clipTop, clipRight, clipBottom);
					aShadowDrawable.draw(canvas);
					canvas.restore();
				} else {
					aShadowDrawable.getPadding(aTmpRect);
					aShadowDrawable.setBounds(paddingLeft - aTmpRect.left, buttonTopY - aTmpRect.top, w - paddingRight + aTmpRect.right, buttonTopY + drawButtonHeight + aTmpRect.bottom);
					aShadowDrawable.setAlpha(Math.min(255, (int) (aShadowDrawable.getBounds().height() / (float) aShadowDrawable.getIntrinsicHeight() * 255f)));
					aShadowDrawable.draw(canvas);
				}
				canvas.save();
				canvas.clipRect(paddingLeft, buttonTopY, w - paddingRight, buttonTopY + drawButtonHeight);
				canvas.drawColor(0xFF969799);
				// Clipping again, inset by the border, turns the first fill into a frame and the
				// second into the button face.
				canvas.clipRect(paddingLeft + borderHeight, buttonTopY + borderHeight, w - paddingRight - borderHeight, buttonTopY + drawButtonHeight - (borderHeight));
				canvas.drawColor(0xffffffff);

				String text = null;
				boolean isRemembered = false;
				int zattooAdAlpha = 0;
				// Before the start, the button toggles remembering; a remembered broadcast gets
				// another text color and the remembered icon.
				if (time < this.aPinTime) {
					if (aPinBroadcastId != 0) {
						isRemembered = WatchItemManager.hasItem(aPinBroadcastId);
						text = isRemembered ? "SENDUNG GEMERKT" : "SENDUNG MERKEN";
					}
					if (isRemembered) {
						aTextPaintButton.setColor(0xFFE30613);
					}
				} else {
					text = "LIVE ANSEHEN AUF ZATTOO";
					if (h > visibleHeightLess) {
						// The "ANZEIGE" label fades in as h rises from visibleHeightLess to the
						// full height: 180 to 250 with h = 215 gives 0.5, so alpha 128.
						zattooAdAlpha = Math.round(255 * ((h - visibleHeightLess) / (aTmpHeight - visibleHeightLess)));
					}
				}

				if (text != null) {
					aTextPaintButton.getTextBounds(text, 0, text.length(), aTmpRect);
					float textWidth = aTextPaintButton.measureText(text, 0, text.length());
					// Centers the text, plus the icon and its gap when it is shown, within the
					// full view width.
					float center = (w - textWidth - (isRemembered ? aDrawableRemembered.getBounds().width() + aSeperatorPadding : 0)) / 2;
					canvas.drawText(
							text,
							center - aTmpRect.left,
							buttonTopY + (drawButtonHeight - aTmpRect.height()) / 2f - aTmpRect.top,
							(drawButtonHeight > 0 ? aTextPaintButton : aTextPaintButton));
					if (isRemembered) {
						canvas.save();
						// The icon goes after the text and the gap, centered vertically in the
						// button.
						canvas.translate(center - aTmpRect.left + textWidth + aSeperatorPadding, (drawButtonHeight - aDrawableRemembered.getIntrinsicHeight()) / 2 + buttonTopY);
						aDrawableRemembered.draw(canvas);
						canvas.restore();
					}
				}
				// Ends the button clip, so the label above the button can be drawn outside it.
				canvas.restore();
				if (zattooAdAlpha > 0) {
					final String text2 = "ANZEIGE";
					aTextPaintZattooAdIndicator.getTextBounds(text2, 0, text2.length(), aTmpRect);
					final float text2Width = aTextPaintZattooAdIndicator.measureText(text2, 0, text2.length());
					aTextPaintZattooAdIndicator.setAlpha(zattooAdAlpha);
					// Right-aligned at the padding, with its bottom three separator widths above
					// the button top.
					canvas.drawText(text2, w - text2Width - paddingRight, buttonTopY - aTmpRect.height() - aTmpRect.top - aSeperatorWidth * 3f, aTextPaintZattooAdIndicator);
				}

				// The button paint is shared between frames, so the color changed for the
				// remembered state is reset here.
				aTextPaintButton.setColor(0xFF6AC0AD);

				if (buttonProgressLineX >= 0) {
					// draw small broadcast progress indicator line
					canvas.save();
					// The triangle is centered on the progress x and sits just above the button's
					// bottom border.
					canvas.translate(buttonProgressLineX - aTriangleDrawable.getIntrinsicWidth() / 2f, buttonTopY + drawButtonHeight - borderHeight * 2 - aTriangleDrawable.getIntrinsicHeight());
					aTriangleDrawable.draw(canvas);
					canvas.restore();
				}
			}
		}

		// border
		canvas.save();
		// Uses the current height, so the border follows the view while it collapses.
		canvas.clipRect(0, getHeight() - aBorderHeight, getWidth(), getHeight());
		canvas.drawColor(0xFFBABABA);
		canvas.restore();

		if (withButton != aWithButton) {
			requestLayout();
		}
	}

	private void calculate(int w) {
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		float topTmp = paddingTop;
		// A new width changes the title wrapping and the space for the extras, so both are
		// measured again.
		if (aTmpWidth != w) {
			aTmpWidth = w;
			if (aDrawTitleStruct != null)
				aDrawTitleStruct.clear();
			aDrawExtraCalculated = false;
		}

		// check the time string
		if (aPinTime != 0 && aDrawTime == null) {
			// Centered horizontally in the box and vertically in its top half; topTmp still holds
			// paddingTop at this point.
			aDrawTime = BroadcastNG.getNormalizedTimeString(aPinTime);
			aTextPaintTime.getTextBounds(aDrawTime, 0, aDrawTime.length(), aTmpRect);
			aDrawTimeLeft = getPaddingLeft() + (aBoxWidth - aTmpRect.width()) / 2f - aTmpRect.left;
			aDrawTimeTop = ((aBoxHeight / 2f - aTmpRect.height()) / 2f) + aTmpRect.height() + topTmp;
		}

		// Rebuilt only when missing or when its line count is negative.
		if (aPinChannel != null && (aDrawChannelStruct == null || aDrawChannelStruct.getLineCount() < 0)) {
			if (aDrawChannelStruct == null) {
				aDrawChannelStruct = new ChannelBoxStruct(aChannelTextSizeNormal, aChannelTextSizeSmall, aBoxWidth, aBoxHeight / 2f, aBoxPad, aTextShaderStrength, CHANNEL_LINE_HEIGHT_MULTIPLIER);
			}
			aDrawChannelStruct.update(aPinChannel, aTextPaintChannel);
		}

		if (aPinTitle != null) {
			if (aDrawTitleStruct == null || aDrawTitleStruct.getLineCount() < 0) {
				if (aDrawTitleStruct == null) {
					aDrawTitleStruct = new TextStruct();
				}
				// Wraps into the width right of the box and the gap between it and the title, with
				// no line limit.
				aDrawTitleStruct.update(aPinTitle, (w - getPaddingLeft() - getPaddingRight() - aBoxWidth - aBoxTitleSpaceWidth), Integer.MAX_VALUE, false, 0, aTextPaintTitle);
			}
			if (aDrawTitleStruct.getLineCount() > 0) {
				// Extras baselines under the first and the last title line. With 3 lines, a
				// spacing of 40 and the 0.95 multiplier, they are 2 × 38 = 76 px apart, which is
				// the collapse travel.
				aDrawExtraTopMin = -aTextPaintTitleAscentOverride + aDrawExtraTitleShift - aTextPaintExtra.ascent() + topTmp;
				aDrawExtraTopMax = -aTextPaintTitleAscentOverride + aTextPaintTitle.getFontSpacing() * TITLE_LINE_HEIGHT_MULTIPLIER * (aDrawTitleStruct.getLineCount() - 1) + aDrawExtraTitleShift - aTextPaintExtra.ascent() + topTmp;
				// topTmp moves to the last title baseline so the height covers the title.
				topTmp = topTmp -aTextPaintTitleAscentOverride + aTextPaintTitle.getFontSpacing() * TITLE_LINE_HEIGHT_MULTIPLIER * (aDrawTitleStruct.getLineCount() - 1);
			} else {
				// Without a title, the extras row rests at its own cap height.
				aDrawExtraTopMin = aDrawExtraTopMax = -aTextPaintExtraAscentOverride;
			}
		} else {
			aDrawExtraTopMin = aDrawExtraTopMax = -aTextPaintExtraAscentOverride;
		}

		boolean hasTip = false;
		// hasTip turns true when any extra or the tip is to be drawn; then the content bottom
		// moves to the extras baseline.
		if (!aDrawExtraCalculated) {
			for (int i = 0; i < aPinExtras.length; ++i) {
				if (aPinExtras[i] != null) {
					aTextPaintExtra.getTextBounds(aPinExtras[i], 0, aPinExtras[i].length(), aTmpRect);
					aDrawExtraWidths[i] = aTmpRect.width();
					hasTip = true;
				}
			}
			if (aPinIsTip) {
				aDrawExtraTip.setBounds(0, 0, aDrawExtraTip.getIntrinsicWidth(), aDrawExtraTip.getIntrinsicHeight());
				hasTip = true;
			} else {
				// Zero bounds give the tip a width of 0 when the broadcast is not a tip.
				aDrawExtraTip.setBounds(0, 0, 0, 0);
			}
			if (hasTip)
				topTmp = aDrawExtraTopMax;

			aDrawExtraCalculated = true;
		} else if (aPinIsTip || (Helper.selectNotNull(aPinExtras) != null)) {
			topTmp = aDrawExtraTopMax;
		}

		int time = TimeUtil.getTimeInt();
		boolean timeAlreadyStarted = (aPinTime != 0 && time >= aPinTime);
		boolean timeAlreadyEnded = (time >= aPinTimeEnd);
		int requiredButtonHeight = aButtonHeight + aRunExtraHeight;
		// The button area counts only for a non-placeholder with a valid time range that has not
		// ended and has either not started or has a channel for which aChannelHasZattoo is true.
		int offsetButtonHeight = ((aIsPH == false) && (aPinTime != 0) && (aPinTimeEnd > aPinTime) && (timeAlreadyEnded == false) && ((timeAlreadyStarted == false) || aChannelHasZattoo)) ? requiredButtonHeight : 0;

		aWithButton = (offsetButtonHeight > 0);

		// A title of more than one line with no button gets extra bottom padding, and tablets add
		// 6 dp more for exactly two lines.
		int heightAdjust = (!aWithButton && aDrawTitleStruct != null && aDrawTitleStruct.getLineCount() > 1) ? aRunningTimeExtraPad : 0;
		if (AbstractApplication.isTabletApp(getContext())) {
			if (aDrawTitleStruct != null) {
				if (aDrawTitleStruct.getLineCount() == 2) {
					heightAdjust += (int) (6 * getResources().getDisplayMetrics().density);
				}
			}
		}

		// The larger of the box-based minimum and the content bottom, plus the button and padding.
		// For example, a 104 px box, a content bottom of 180 and a 1 px border give 181, plus 120
		// for the button.
		aTmpHeight = (int) Math.max(paddingTop + aBoxHeight + paddingBottom + aBorderHeight, Math.ceil(topTmp + paddingBottom + aBorderHeight)) + offsetButtonHeight + heightAdjust;
	}

	/**
	 * The fully collapsed height: the box, padding and border; onDraw uses it as the end of the
	 * collapse.
	 */
	@Override
	public int getMinimumHeightCompat() {
		return getPaddingTop() + aBoxHeight + getPaddingBottom() + aBorderHeight;
	}

	@Override
	public int getMinimumWidthCompat() {
		return 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a width limit there is no wrapping, so a rough size is reported: the box width,
		// and its height plus the button while the broadcast has not ended.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			final boolean isPlaying = (aPinTime != 0 && aPinTimeEnd > aPinTime && TimeUtil.getTimeInt() < aPinTimeEnd);
			final int offsetButtonHeight = isPlaying ? aButtonHeight + aRunExtraHeight : 0;
			setMeasuredDimension(
					getDefaultSize(getPaddingLeft() + getPaddingRight() + aBoxWidth + aBoxTitleSpaceWidth, widthMeasureSpec),
					getDefaultSize(getPaddingTop() + getPaddingBottom() + aBoxHeight + offsetButtonHeight, heightMeasureSpec));
			return;
		}
		// The width is always the spec size; getDefaultSize gives aTmpHeight only for an
		// UNSPECIFIED height and the spec size otherwise, and any shortfall is handled by the
		// collapse in onDraw.
		calculate(MeasureSpec.getSize(widthMeasureSpec));
		setMeasuredDimension(
				aTmpWidth,
				getDefaultSize(aTmpHeight, heightMeasureSpec));
	}

	public void setBroadcast(BroadcastNG broadcast) {
		boolean needsRelayout = false;
		boolean needsInvalidateForButton = false;
		if (broadcast == null) {
			// Clearing needs a redraw only if something was shown, and a relayout only if a time
			// range had made room for the button.
			needsInvalidateForButton = (aPinTitle != null || aPinExtras[0] != null || aPinExtras[1] != null || aPinExtras[2] != null || aPinIsTip || aPinChannel != null || aPinChannelId != 0 || aPinBroadcastId != 0 || aChannelHasZattoo);
			needsRelayout = (aPinTime != 0 && aPinTimeEnd > aPinTime);
			aPinTitle = null;
			aPinExtras[0] = null;
			aPinExtras[1] = null;
			aPinExtras[2] = null;
			aPinTime = 0;
			aDrawTime = null;
			aPinTimeEnd = 0;
			aPinIsTip = false;
			aPinChannelId = 0;
			aPinChannel = null;
			aDrawChannelStruct = null;
			aPinBroadcastId = 0;
			aDrawTitleStruct = null;
			aDrawTitleShader = null;
			aIsPH = false;
			aChannelHasZattoo = false;
			// stop the refresh to the pinned watch item
			removeCallbacks(aRequestLayoutRunnable);
		} else {
			// Each field below is compared with the pinned value so that only real changes ask for
			// a relayout or a redraw.
			aIsPH = AbstractHoerzuActivity.checkBroadcastIsPlaceholder(broadcast);
			if (aPinTime != broadcast.time) {
				aPinTime = broadcast.time;
				aDrawTime = null;
				needsRelayout = true;
			}
			if (aPinTimeEnd != broadcast.timeEnd) {
				aPinTimeEnd = broadcast.timeEnd;
				needsRelayout = true;
			}

			if (aPinBroadcastId != broadcast.id) {
				aPinBroadcastId = broadcast.id;
				needsInvalidateForButton = true;
			}

			if (aPinChannelId != broadcast.channelId) {
				aPinChannelId = broadcast.channelId;
				// aChannelHasZattoo is true when the channel exists and getZattoo() returns a
				// non-empty string.
				Channel channel = AbstractSession.getChannelById(aPinChannelId);
				aPinChannel = channel != null ? channel.getName() : null;

				if (aDrawChannelStruct != null)
					aDrawChannelStruct.clear();

				aChannelHasZattoo = channel != null && channel.getZattoo() != null && channel.getZattoo().length() > 0;
			}

			if (aPinTitle != broadcast.getCleanTitle()) {
				aPinTitle = broadcast.getCleanTitle();
				if (aDrawTitleStruct != null)
					aDrawTitleStruct.clear();
				aDrawTitleShader = null;
				needsRelayout = true;
			}
			// Placeholders show no extras and no tip.
			if (aIsPH) {
				// check if we need to remove one or all parts
				if (aPinExtras[0] != null) {
					aPinExtras[0] = null;
					aDrawExtraCalculated = false;
					needsRelayout = true;
					needsInvalidateForButton = true;
				}
				if (aPinExtras[1] != null) {
					aPinExtras[1] = null;
					aDrawExtraCalculated = false;
					needsRelayout = true;
					needsInvalidateForButton = true;
				}
				if (aPinExtras[2] != null) {
					aPinExtras[2] = null;
					aDrawExtraCalculated = false;
					needsRelayout = true;
					needsInvalidateForButton = true;
				}
				if (aPinIsTip) {
					aPinIsTip = false;
					aDrawExtraCalculated = false;
					needsRelayout = true;
					needsInvalidateForButton = true;
				}
			} else {
				if (aPinExtras[0] != broadcast.genre) {
					aPinExtras[0] = broadcast.genre;
					aDrawExtraCalculated = false;
					needsRelayout = true;
					needsInvalidateForButton = true;
				}
				if (aPinExtras[1] != broadcast.getCountryClean()) {
					aPinExtras[1] = broadcast.getCountryClean();
					aDrawExtraCalculated = false;
					needsRelayout = true;
					needsInvalidateForButton = true;
				}
				if (aPinExtras[2] != broadcast.year) {
					aPinExtras[2] = broadcast.year;
					aDrawExtraCalculated = false;
					needsRelayout = true;
					needsInvalidateForButton = true;
				}
				// 0x4000: tip flag
				if (aPinIsTip != ((broadcast.flags & 0x4000) != 0)) {
					aPinIsTip = (broadcast.flags & 0x4000) != 0;
					aDrawExtraCalculated = false;
					needsRelayout = true;
					needsInvalidateForButton = true;
				}
			}
		}

		if (needsRelayout) {
			// With a known width the height is worked out now; requestLayout is needed only when
			// aTmpHeight changed, otherwise a redraw is enough. At width 0, the next measure
			// computes it.
			if (getWidth() > 0) {
				final int oldHeight = aTmpHeight;
				calculate(getWidth());
				if (oldHeight != aTmpHeight) {
					requestLayout();
				} else {
					invalidate();
				}
			}
			// also stop the refresh to the pinned watch item
			removeCallbacks(aRequestLayoutRunnable);
		} else if (needsInvalidateForButton) {
			invalidate();
			// also stop the refresh to the pinned watch item
			removeCallbacks(aRequestLayoutRunnable);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The press is judged only on ACTION_DOWN and kept for the click that follows; after the
		// end, no press counts.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			if (TimeUtil.getTimeInt() < aPinTimeEnd) {
				// invisible touch border around the button
				int buttonInvisibleBorderPadding = (int) (17f * getResources().getDisplayMetrics().density);
				int y = (int) event.getY();
				int buttonTop = getHeight() - aBorderHeight;
				// The band runs from the border up by the button height plus two 17 dp margins,
				// but never above the box plus one margin. At density 2, with h = 300, a 1 px
				// border and an 82 px button: the top is 299 and the bottom is max(138, 299 - 150)
				// = 149.
				int buttonBottom = Math.max(aBoxHeight + getPaddingTop() + buttonInvisibleBorderPadding, buttonTop - (buttonInvisibleBorderPadding + buttonInvisibleBorderPadding + aButtonHeight));
				aButtonPressed = (y < buttonTop && y >= buttonBottom);
			} else {
				aButtonPressed = false;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		Log.e("DetailTitleExtraView", "performClick: " + aButtonPressed + " " + System.currentTimeMillis());
		if (aButtonPressed)
			return super.performClick();
		else
			return false;
	}

	/**
	 * Draws a line from (x, y) to the right edge or to the bottom edge; a negative coordinate
	 * draws nothing.
	 */
	private void drawDebugLine(Canvas canvas, float x, float y, int color, int width, boolean horizontal) {
		if (x < 0 || y < 0)
			return;
		Paint p = new Paint();
		p.setColor(color);
		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		if (horizontal)
			canvas.drawLine(x, y, getWidth(), y, p);
		else
			canvas.drawLine(x, y, x, getHeight(), p);
		canvas.restore();
	}
}
