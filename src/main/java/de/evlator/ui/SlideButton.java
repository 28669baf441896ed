/*
 * A two-state toggle that draws a slider drawable over unchecked and checked backgrounds and
 * labels, and changes state when the user drags or taps. Styled attributes supply the drawables,
 * labels, typeface and an optional checked-change handler found by reflection on the context.
 * onMeasure sizes the control from the larger label, both backgrounds, their paddings and the
 * slider, and stretches both backgrounds to that size. onTouchEvent records the finger in
 * mTouchPosition, which onDraw uses instead of the checked state to place the slider while a
 * gesture runs.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import de.evlator.gong.base.R;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SlideButton extends CompoundButton {

	private String mTextChecked, mTextUnchecked;
	/**
	 * Clamped x of the finger during a gesture; Integer.MIN_VALUE means no ACTION_DOWN was taken,
	 * so MOVE, UP and CANCEL are then ignored.
	 */
	private int mTouchPosition = Integer.MIN_VALUE;
	private Drawable mSlider, mBackgroundChecked, mBackgroundUnchecked;
	/**
	 * mBounds holds the content size from onMeasure and is reused by onDraw; mTextBounds is
	 * scratch space for text measuring; the padding rects hold each background's padding.
	 */
	private Rect mBounds = new Rect(), mTextBounds = new Rect(), mPaddingChecked = new Rect(), mPaddingUnchecked = new Rect();
	/**
	 * Created on the first draw while disabled, then reused.
	 */
	private ColorFilter grayscaleFilter;

	public SlideButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs, defStyle, 0);
	}

	public SlideButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context, attrs, defStyleAttr, defStyleRes);
	}

	public SlideButton(Context context) {
		this(context, null);
	}

	public SlideButton(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.slideButtonStyle);
	}

	/**
	 * textStyle and customFont are only collected in the loop and applied after it, so their
	 * attribute order does not matter.
	 */
	private void initialize(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SlideButton, defStyle, defStyleRes);
		int count = array.getIndexCount(), textStyle = Typeface.NORMAL, tf;
		String typefaceName = null;

		for(int n = 0; n < count; ++n) {
			tf = array.getIndex(n);

			if(tf == R.styleable.SlideButton_android_textStyle) {
				textStyle = array.getInt(tf, Typeface.NORMAL);
			} else if(tf == R.styleable.SlideButton_customFont) {
				typefaceName = array.getString(tf);
			} else if(tf == R.styleable.SlideButton_onCheckedChange) {
				if(context.isRestricted()) {
					throw new IllegalStateException("The onCheckedChanged attribute cannot be used within a restricted context");
				}

				final String handlerName = array.getString(tf);

				if(handlerName != null) {
					setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						// Looked up on the first callback and cached; the context's class must
						// have a public method named by the attribute taking (CompoundButton,
						// boolean).
						private Method handlerMethod;

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(handlerMethod == null) {
								try {
									handlerMethod = getContext().getClass().getMethod(handlerName, CompoundButton.class, boolean.class);
								} catch(NoSuchMethodException e) {
									int id = getId();
									String idText = (id == NO_ID ? "" : " with id '" + getContext().getResources().getResourceEntryName(id) + "'");

									throw new IllegalStateException("Could not find a method " + handlerName + "(View) in the activity " + getContext().getClass() + " for onCheckedChanged handler on view " + SlideButton.this.getClass() + idText, e);
								}
							}

							try {
								handlerMethod.invoke(getContext(), buttonView, isChecked);
							} catch(IllegalAccessException e) {
								throw new IllegalStateException("Could not execute non public method of the activity", e);
							} catch(InvocationTargetException e) {
								throw new IllegalStateException("Could not execute  method of the activity", e);
							}
						}
					});
				}
			} else if(tf == R.styleable.SlideButton_slider) {
				mSlider = array.getDrawable(tf);
			} else if(tf == R.styleable.SlideButton_backgroundChecked) {
				mBackgroundChecked = array.getDrawable(tf);
			} else if(tf == R.styleable.SlideButton_backgroundUnchecked) {
				mBackgroundUnchecked = array.getDrawable(tf);
			} else if(tf == R.styleable.SlideButton_textChecked) {
				mTextChecked = array.getString(tf);
			} else if(tf == R.styleable.SlideButton_textUnchecked) {
				mTextUnchecked = array.getString(tf);
			}
		}

		array.recycle();

		// A missing or empty font name, or a null result from the cache, keeps the default
		// typeface.
		if(typefaceName != null && typefaceName.length() > 0) {
			Typeface tp = TypefaceCache.getAssetTypeface(context, typefaceName, textStyle);

			if(tp != null) {
				setTypeface(tp, textStyle);
			}
		}

		if(mSlider != null) {
			// getSliderWidth reads these bounds, so the slider keeps its intrinsic size; the
			// backgrounds get intrinsic bounds here but are stretched again in onMeasure.
			mSlider.setBounds(0, 0, mSlider.getIntrinsicWidth(), mSlider.getIntrinsicHeight());
		}

		if(mBackgroundChecked != null) {
			mBackgroundChecked.setBounds(0, 0, mBackgroundChecked.getIntrinsicWidth(), mBackgroundChecked.getIntrinsicHeight());
		}

		if(mBackgroundUnchecked != null) {
			mBackgroundUnchecked.setBounds(0, 0, mBackgroundUnchecked.getIntrinsicWidth(), mBackgroundUnchecked.getIntrinsicHeight());
		}

		ViewUtil.parseAttributes(this, attrs, defStyle, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The rects are reused across passes; without clearing, each union would keep the previous
		// pass's size.
		mBounds.setEmpty();
		mPaddingChecked.setEmpty();
		mPaddingUnchecked.setEmpty();

		if(mTextChecked != null) {
			getPaint().getTextBounds(mTextChecked, 0, mTextChecked.length(), mTextBounds);
			mBounds.union(mTextBounds);
		}

		if(mTextUnchecked != null) {
			getPaint().getTextBounds(mTextUnchecked, 0, mTextUnchecked.length(), mTextBounds);
			mBounds.union(mTextBounds);
		}

		// Text bounds are relative to the baseline, so top is negative; shifting to the origin
		// keeps only the size, e.g. (1,-12,40,3) becomes (0,0,39,15).
		mBounds.offset(-mBounds.left, -mBounds.top);

		if(mBackgroundChecked != null) {
			mBackgroundChecked.getPadding(mPaddingChecked);
			// Grows the box to cover the point, so it is at least the background's intrinsic size.
			mBounds.union(mBackgroundChecked.getIntrinsicWidth(), mBackgroundChecked.getIntrinsicHeight());
		}

		if(mBackgroundUnchecked != null) {
			mBackgroundUnchecked.getPadding(mPaddingUnchecked);
			mBounds.union(mBackgroundUnchecked.getIntrinsicWidth(), mBackgroundUnchecked.getIntrinsicHeight());
		}

		// On each side the larger of the two paddings widens the box; left and top go negative, so
		// width() and height() include them.
		mBounds.left -= Math.max(mPaddingChecked.left, mPaddingUnchecked.left);
		mBounds.top -= Math.max(mPaddingChecked.top, mPaddingUnchecked.top);
		mBounds.right += Math.max(mPaddingChecked.right, mPaddingUnchecked.right);
		mBounds.bottom += Math.max(mPaddingChecked.bottom, mPaddingUnchecked.bottom);

		if(mSlider != null) {
			// The slider adds its width on the right, and the height rises to the slider's height
			// if that is taller.
			mBounds.right += mSlider.getBounds().width();
			mBounds.bottom = mBounds.top + Math.max(mBounds.height(), mSlider.getBounds().height());
		}

		if(mBackgroundUnchecked != null) {
			mBackgroundUnchecked.setBounds(0, 0, mBounds.width(), mBounds.height());
		}

		if(mBackgroundChecked != null) {
			mBackgroundChecked.setBounds(0, 0, mBounds.width(), mBounds.height());
		}

		// The width is always the computed content width, whatever the width spec says; an exact
		// height is honoured and onDraw centres the content in it.
		if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			setMeasuredDimension(mBounds.width(), MeasureSpec.getSize(heightMeasureSpec));
		} else {
			setMeasuredDimension(mBounds.width(), mBounds.height());
		}
	}

	@Override
	public void setChecked(boolean checked) {
		// Skips the super call and redraw when the state would not change.
		if(isChecked() != checked) {
			super.setChecked(checked);
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isEnabled()) {
			switch(event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Keeps a scrolling parent from taking over the drag; released again on UP or
					// CANCEL.
					getParent().requestDisallowInterceptTouchEvent(true);
					// Clamped to [0, width] so the slider cannot be drawn outside the view.
					mTouchPosition = (int)Math.min(getWidth(), Math.max(0, event.getX()));
					invalidate();
					return true;

				case MotionEvent.ACTION_MOVE:
					if(mTouchPosition != Integer.MIN_VALUE) {
						mTouchPosition = (int)Math.min(getWidth(), Math.max(0, event.getX()));
						invalidate();
						return true;
					}
					break;

				case MotionEvent.ACTION_UP:
					if(mTouchPosition != Integer.MIN_VALUE) {
						mTouchPosition = Integer.MIN_VALUE;

						// a release on one half sets the state, a quick tap on the current half toggles it
						if(event.getX() < (getWidth() - getSliderWidth()) / 2) {
							if(isChecked()) {
								setChecked(false);
							} else if((event.getEventTime() - event.getDownTime()) <= ViewConfiguration.getTapTimeout()) {
								setChecked(!isChecked());
							}
						} else {
							if(!isChecked()) {
								setChecked(true);
							} else if((event.getEventTime() - event.getDownTime()) <= ViewConfiguration.getTapTimeout()) {
								setChecked(!isChecked());
							}
						}

						invalidate();
						getParent().requestDisallowInterceptTouchEvent(false);
						return true;
					}
					break;

				// A cancelled gesture only snaps the slider back; the checked state is kept.
				case MotionEvent.ACTION_CANCEL:
					if(mTouchPosition != Integer.MIN_VALUE) {
						mTouchPosition = Integer.MIN_VALUE;
						getParent().requestDisallowInterceptTouchEvent(false);
						invalidate();
						return true;
					}
					break;
			}
		}

		// Reached when disabled or when no gesture started here, so the event passes on to other
		// handlers.
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ColorFilter tf = null;

		if(!isEnabled()) {
			if(grayscaleFilter == null) {
				// The same fixed colour is laid over the text paint and each drawable, giving the
				// disabled look.
				grayscaleFilter = new PorterDuffColorFilter(0x7F7F7F7F, PorterDuff.Mode.SRC_OVER);
			}

			tf = grayscaleFilter;
		}

		TextPaint paint = getPaint();
		// Passing null when enabled clears a filter left from an earlier disabled draw.
		paint.setColorFilter(tf);
		canvas.save();
		// Centres the content box vertically when the measured height is larger than it.
		canvas.translate(0, (getHeight() - mBounds.height()) / 2);

		float sliderPos = 0;

		// At rest the slider sits at 0 or at the right end. While dragging it is centred on the
		// finger and clamped: width 100 and slider 30 with touch 95 give 80, clamped to 70.
		if(mTouchPosition == Integer.MIN_VALUE) {
			if(!isChecked()) {
				sliderPos = 0;
			} else {
				sliderPos = mBounds.width() - getSliderWidth();
			}
		} else {
			sliderPos = Math.min(mBounds.width() - getSliderWidth(), Math.max(0, mTouchPosition - getSliderWidth() / 2));
		}

		if(mBackgroundUnchecked != null) {
			mBackgroundUnchecked.setColorFilter(tf);
			mBackgroundUnchecked.draw(canvas);
		}

		if(mTextUnchecked != null) {
			paint.getTextBounds(mTextUnchecked, 0, mTextUnchecked.length(), mTextBounds);
			paint.setColor(ContextCompat.getColor(getContext(), R.color.darkblue));
			// Centres the unchecked label in the area right of the slider, moved left by the
			// background's right padding.
			canvas.drawText(mTextUnchecked, getSliderWidth() + (mBounds.width() - getSliderWidth() - mTextBounds.width() + mTextBounds.left) / 2 - mPaddingUnchecked.right, (mBounds.height() - mTextBounds.height()) / 2.0f - mTextBounds.top, paint);

		}

		// The checked background and label are clipped to the left of the slider's centre, so they
		// show only as the slider moves right.
		if(sliderPos > 0) {
			canvas.save();
			canvas.clipRect(0, 0, sliderPos + getSliderWidth() / 2, mBounds.height());

			if(mBackgroundChecked != null) {
				mBackgroundChecked.setColorFilter(tf);
				mBackgroundChecked.draw(canvas);
			}

			if(mTextChecked != null) {
				paint.getTextBounds(mTextChecked, 0, mTextChecked.length(), mTextBounds);
				paint.setColor(Color.WHITE);
				// Centres the checked label in the area left of the slider's right-end position.
				canvas.drawText(mTextChecked, (mBounds.width() - mTextBounds.width() - getSliderWidth() + mPaddingChecked.left) / 2 + mTextBounds.left, (mBounds.height() - mTextBounds.height()) / 2.0f - mTextBounds.top, paint);
			}

			canvas.restore();
		}

		if(mSlider != null) {
			canvas.save();
			// Drawn last so the slider covers both backgrounds and labels.
			canvas.translate(sliderPos, 0);
			mSlider.setColorFilter(tf);
			mSlider.draw(canvas);
			canvas.restore();
		}

		// Matches the save before the vertical centring.
		canvas.restore();
	}

	/**
	 * Zero without a slider, so the position and layout formulas still work.
	 */
	private int getSliderWidth() {
		return mSlider == null ? 0 : mSlider.getBounds().width();
	}
}
