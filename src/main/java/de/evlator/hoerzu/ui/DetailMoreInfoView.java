/*
 * Shows a broadcast's extra-info string array as a vertical list of TextViews: even indices become
 * labels with a trailing colon, odd indices become the values under them, and null entries are
 * skipped. setBroadcast is the entry point. It stores the array and the start and end times, then
 * calls refresh. refresh reuses pooled label and value views, inserts or reorders them as children
 * with the in-layout methods, and drops leftovers. While refresh runs, aBlockRequestLayout turns
 * the overridden requestLayout into a no-op, so the caller issues a single layout request
 * afterwards.
 */
package de.evlator.hoerzu.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.base.R;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.ui.TextView;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Array;

import java.util.Calendar;
import java.util.Locale;

public class DetailMoreInfoView extends LinearLayout {

	private static final String STR_BROADCAST_TIME = "Ausstrahlung";
	private static final String STR_ORIGINAL_TITLE = "Originaltitel";

	/**
	 * True only while children are being rebuilt; the overridden requestLayout drops every request
	 * in that window, including ones bubbling up from the children's setText calls.
	 */
	private boolean aBlockRequestLayout;

	private String[] aPinInfos;
	/**
	 * Start and end times in seconds; they are multiplied by 1000 before being handed to a
	 * Calendar.
	 */
	private int aPinTimeIn;
	private int aPinTimeOut;

	/**
	 * Pools of label and value views kept across refreshes; entry n of each pool serves the n-th
	 * non-null label or value, so views are reused in order rather than recreated.
	 */
	private Array<TextView> aTmpKeys = new Array<>(0, 4);
	private Array<TextView> aTmpValues = new Array<>(0, 4);

	private int aTextColor = 0xFF132D44;

	/**
	 * Intrinsic width of the original-title icon minus that of the broadcast-time icon; it stays 0
	 * if loading either drawable throws.
	 */
	private int aDrawableWidthAdjust = 0;

	private Typeface aTypefaceNormal;
	private Typeface aTypefaceItalic;

	private int aDrawableOriginalTitle;

	public DetailMoreInfoView(Context context) {
		this(context, null);
	}

	public DetailMoreInfoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DetailMoreInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public DetailMoreInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);

		// Hidden until setBroadcast supplies a non-null array.
		setVisibility(GONE);
		setOrientation(VERTICAL);
		setBaselineAligned(false);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DetailMoreInfoView, defStyleAttr, defStyleRes);

		String tmpTypefaceNormal = null;
		String tmpTypefaceItalic = null;

		int indexCount = a.getIndexCount();
		for (int i = 0; i < indexCount; i++) {
			int attr = a.getIndex(i);
			// styleable indices: 0 = text color, 1 = normal typeface, 2 = italic typeface
			if (attr == 1) {
				tmpTypefaceNormal = a.getString(attr);
			} else if (attr == 0) {
				aTextColor = a.getColor(attr, 0xFF132D44);
			} else if (attr == 2) {
				tmpTypefaceItalic = a.getString(attr);
			}
		}
		a.recycle();

		aTypefaceNormal = TypefaceCache.getAssetTypeface(context, tmpTypefaceNormal);
		aTypefaceItalic = TypefaceCache.getAssetTypeface(context, tmpTypefaceItalic);
		// An unset or unloadable italic face falls back to the normal face, so values may render
		// upright.
		if (aTypefaceItalic == null)
			aTypefaceItalic = aTypefaceNormal;

		aDrawableOriginalTitle = de.lorvanix.hoerzu.R.drawable.ic_original_title;
		try {
			int icW = ContextCompat.getDrawable(context, de.lorvanix.hoerzu.R.drawable.ic_broadcast_time).getIntrinsicWidth();
			int otW = ContextCompat.getDrawable(context, aDrawableOriginalTitle).getIntrinsicWidth();
			// Added to the broadcast-time label's drawable padding so its text starts where the
			// original-title label's text does: with icons 24px and 18px wide the adjust is 6, and
			// 18 + 6 + padding equals 24 + padding.
			aDrawableWidthAdjust = otW - icW;
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Rebuilds the children from aPinInfos; with a null array it removes every child.
	 */
	private void refresh() {
		aBlockRequestLayout = true;
		if (null != aPinInfos) {
			int childCount = getChildCount();
			int childIndex = 0;
			int keyIndex = 0;
			int valueIndex = 0;
			final boolean isTablet = AbstractApplication.isTabletApp(getContext());
			// When set, the value following the broadcast-time key is rendered as the broadcast time
			// range instead of its token, as long as aPinTimeIn is positive.
			int hasBroadcastTime = 0;
			// Converts fixed dp sizes to pixels once per refresh. padLeftProp is computed from raw
			// density and truncated, so at density 2 it is 12px; padLeftKey is 22dp on phones and
			// 31dp on tablets.
			int gapValueKey = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.6666667f, getResources().getDisplayMetrics());
			int gapNextKey = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
			int padLeftKey = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (isTablet ? 31 : 22), getResources().getDisplayMetrics());
			int compoundDrawablePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (isTablet ? 7 : 6), getResources().getDisplayMetrics());
			int padLeftProp = (int) (6 * getResources().getDisplayMetrics().density);
			int textSize = getResources().getInteger(de.lorvanix.hoerzu.R.integer.item_more_info_text_size);
			for (int i = 0; i < aPinInfos.length; i++) {
				String token = aPinInfos[i];
				if (null != token) {
					TextView view;
					// Label or value is decided by array index parity, not by a count of non-null
					// tokens, so a null label does not shift its value into a label slot.
					if (0 == i % 2) {
						if (aTmpKeys.size() > keyIndex) {
							view = aTmpKeys.get(keyIndex);
						} else {
							aTmpKeys.push(view = new TextView(getContext()));
							view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
							view.setCompoundDrawablePadding(compoundDrawablePadding);
							view.setTextColor(aTextColor);
							view.getPaint().setFakeBoldText(false);
						}
						view.setTypeface(aTypefaceNormal);
						hasBroadcastTime = 0;

						if (STR_BROADCAST_TIME.equalsIgnoreCase(token)) {
							view.setCompoundDrawablesWithIntrinsicBounds(de.lorvanix.hoerzu.R.drawable.ic_broadcast_time, 0, 0, 0);
							view.setCompoundDrawablePadding(aDrawableWidthAdjust + compoundDrawablePadding + padLeftProp);
							// A label with an icon gets no left padding; the icon sits at the edge
							// and the drawable padding supplies the gap to the text.
							view.setPadding(0, view.getPaddingTop(), 0, 0);
							hasBroadcastTime = 1;
						} else if (STR_ORIGINAL_TITLE.equalsIgnoreCase(token)) {
							view.setCompoundDrawablesWithIntrinsicBounds(aDrawableOriginalTitle, 0, 0, 0);
							view.setCompoundDrawablePadding(compoundDrawablePadding + padLeftProp);
							view.setPadding(0, view.getPaddingTop(), 0, 0);
						} else {
							view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
							// Labels without an icon are indented by padLeftKey plus padLeftProp,
							// the same left padding every value view gets, so their text starts in
							// line with the values.
							view.setPadding(padLeftKey + padLeftProp, view.getPaddingTop(), 0, 0);
						}
						// This second call keeps the left padding chosen above and sets the top
						// gap: the first label gets 0, and each later label gets the 6dp gap
						// separating it from the previous value.
						view.setPadding(view.getPaddingLeft(), keyIndex > 0 ? gapNextKey : 0, 0, 0);
						view.setText(token + ":");
						keyIndex++;
					} else {
						if (aTmpValues.size() > valueIndex) {
							view = aTmpValues.get(valueIndex);
						} else {
							aTmpValues.push(view = new TextView(getContext()));
							view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
							view.setCompoundDrawablePadding(compoundDrawablePadding);
							view.setTextColor(aTextColor);
							// Padding and line spacing are set only when the view is created,
							// because they do not change between refreshes.
							view.setPadding(padLeftKey + padLeftProp, gapValueKey, 0, 0);
							view.setLineSpacing(0f, 1.15f);
							view.getPaint().setFakeBoldText(false);
						}
						view.setTypeface(aTypefaceItalic);

						// A value is replaced by the formatted time only when it follows the
						// broadcast-time label and a positive start time is known; otherwise the
						// token is shown unchanged.
						if (hasBroadcastTime > 0 && aPinTimeIn > 0) {
							StringBuilder sb = new StringBuilder();
							Calendar calBroadcast = BroadcastFactoryNG.getLocalCalendar();
							// The cast to long comes before the multiplication so that second
							// counts beyond about 24.8 days do not overflow int.
							calBroadcast.setTimeInMillis((long) aPinTimeIn * 1000L);

							int dd = TimeUtil.getLocalDayDiff(aPinTimeIn, (int) (System.currentTimeMillis() / 1000L));
							// A day difference of -1, 0 or 1 gets a word prefix; any other
							// difference prints zero-padded day and month, each followed by a dot,
							// so day 5 becomes 05.
							switch (dd) {
								case -1:
									sb.append("Gestern ");
									break;
								case 0:
									sb.append("Heute ");
									break;
								case 1:
									sb.append("Morgen ");
									break;
								default:
									int d = calBroadcast.get(Calendar.DAY_OF_MONTH);
									if (d < 10) sb.append('0');
									sb.append(d);
									sb.append('.');
									// Calendar.MONTH is zero-based, hence the plus one.
									d = calBroadcast.get(Calendar.MONTH) + 1;
									if (d < 10) sb.append('0');
									sb.append(d);
									sb.append(". ");
									break;
							}

							sb.append(String.format(Locale.GERMAN, "%02d:%02d", calBroadcast.get(Calendar.HOUR_OF_DAY), calBroadcast.get(Calendar.MINUTE)));
							// The end time is appended after a dash only when it is not before the
							// start, so start 20:15 and end 21:45 give 20:15-21:45 after the day
							// prefix; no day is printed for the end.
							if (aPinTimeOut >= aPinTimeIn) {
								sb.append('-');

								calBroadcast.setTimeInMillis((long) aPinTimeOut * 1000L);
								sb.append(String.format(Locale.GERMAN, "%02d:%02d", calBroadcast.get(Calendar.HOUR_OF_DAY), calBroadcast.get(Calendar.MINUTE)));
							}

							view.setText(sb);
						} else {
							view.setText(token);
						}
						valueIndex++;
					}
					// A view without a parent is either new or was removed in an earlier refresh.
					// It is inserted at the current position, and childCount grows so the
					// trailing-removal count below stays correct.
					if (null == view.getParent()) {
						addViewInLayout(view, childIndex,
								null == view.getLayoutParams() ? generateDefaultLayoutParams() : view.getLayoutParams(), true);
						childCount++;
					} else {
						// A view already attached at another index is detached and reattached at
						// childIndex, keeping the child order equal to the token order.
						int indexOfChild = indexOfChild(view);
						if (indexOfChild != childIndex) {
							detachViewFromParent(indexOfChild);
							attachViewToParent(view, childIndex, null == view.getLayoutParams() ? generateDefaultLayoutParams() : view.getLayoutParams());
						}
					}
					childIndex++;
				}
			}
			// Children past the last filled position are leftovers from a longer previous array;
			// for example, 6 children before and 4 now removes 2 starting at index 4.
			if (childIndex != childCount) {
				removeViewsInLayout(childIndex, childCount - childIndex);
			}
		} else {
			removeAllViewsInLayout();
		}
		aBlockRequestLayout = false;
	}

	/**
	 * Arrays are compared by reference, so an entity holding the same array instance again changes
	 * nothing, not even the times.
	 */
	public void setBroadcast(final BroadcastNG entity) {
		// A null entity clears and hides the view only if something was shown, but it always
		// zeroes the times.
		if (null == entity) {
			if (null != aPinInfos) {
				aPinInfos = null;
				aBlockRequestLayout = true;
				removeAllViewsInLayout();
				aBlockRequestLayout = false;
				setVisibility(GONE);
			}
			aPinTimeIn = 0;
			aPinTimeOut = 0;
		} else if (aPinInfos != entity.moreInfo) {
			aPinTimeIn = entity.time;
			aPinTimeOut = entity.timeEnd;
			if (null == aPinInfos) {
				aPinInfos = entity.moreInfo;
				refresh();
				setVisibility(VISIBLE);
			} else if (null == (aPinInfos = entity.moreInfo)) {
				aBlockRequestLayout = true;
				removeAllViewsInLayout();
				aBlockRequestLayout = false;
				setVisibility(GONE);
			} else {
				refresh();
				// When one array replaces another, the view is already visible, so one layout
				// request after refresh covers all the child changes.
				requestLayout();
			}
		}
	}

	/**
	 * Swallows layout requests while aBlockRequestLayout is set, so building the children triggers
	 * no layout pass until the caller asks for one.
	 */
	@Override
	public void requestLayout() {
		if (!aBlockRequestLayout) {
			super.requestLayout();
		}
	}
}
