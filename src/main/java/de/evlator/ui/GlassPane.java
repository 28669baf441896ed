/*
 * A plain view that passes every touch event reaching it to a listener before normal dispatch. The
 * listener is either set with setOnGlassTouchListener or built from the onGlasTouch XML attribute.
 * That attribute names a public method on the context's class that takes a View; the method is
 * found by reflection on the first touch and cached for later calls.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.evlator.gong.base.R;
import de.evlator.ui.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GlassPane 
	extends View {
	private OnGlassPaneTouchListener aOnGlassTouchListener;

	public GlassPane(Context pContext) {
		this(pContext, null, 0);
	}

	public GlassPane(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public GlassPane(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);

		// parse xml
		TypedArray a = pContext.getTheme().obtainStyledAttributes(
			pAttrs,
			R.styleable.GlassPane,
			pDefStyle, 0);

		// read attributes
		int m = a.getIndexCount();
		for (int i = 0; i < m; i++) {
			int attr = a.getIndex(i);
			// Only onGlasTouch is read here; every other attribute is left to
			// ViewUtil.parseAttributes after the array is recycled.
			if (attr == R.styleable.GlassPane_onGlasTouch) {
				// A restricted context rejects the attribute, so the failure happens at inflation
				// instead of on the first touch.
				if (pContext.isRestricted()) {
					throw new IllegalStateException(
						"The onGlasTouch attribute cannot be used within a restricted context");
				}
				final String handlerName = a.getString(attr);
				if (handlerName != null) {
					aOnGlassTouchListener = new OnGlassPaneTouchListener() {
						private Method aMethod;

						@Override
						public void onGlasTouch(View view) {
							// Lookup waits until the first touch and is then cached in aMethod; a
							// missing method throws IllegalStateException naming the handler and,
							// if one is set, the view's id.
							if (aMethod == null) {
								try {
									aMethod = getContext().getClass().getMethod(handlerName, new Class[] { View.class });
								} catch (NoSuchMethodException e) {
									int id = getId();
									String idText = id == NO_ID ? "" : " with id '"
										+ getContext().getResources().getResourceEntryName(id) + "'";
									throw new IllegalStateException("Could not find a method " + handlerName + "(View) in the activity "
										+ getContext().getClass() + " for onGlasTouch handler"
										+ " on view " + GlassPane.this.getClass() + idText, e);
								}
							}
							try {
								aMethod.invoke(getContext(), new Object[] { GlassPane.this });
							} catch (IllegalAccessException e) {
								throw new IllegalStateException("Could not execute non public method of the activity", e);
							} catch (InvocationTargetException e) {
								throw new IllegalStateException("Could not execute  method of the activity", e);
							}
						}
					};
				}
			}
		}

		// recycle
		a.recycle();

		// parse attributes
		ViewUtil.parseAttributes(this, pAttrs, pDefStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs for every event that reaches this view, so down, move and up each trigger the
		// listener; the event is still dispatched normally afterwards.
		if (aOnGlassTouchListener != null) {
			aOnGlassTouchListener.onGlasTouch(this);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setOnGlassTouchListener(OnGlassPaneTouchListener pOnGlassTouchListener) {
		aOnGlassTouchListener = pOnGlassTouchListener;
	}
	public static interface OnGlassPaneTouchListener {
		public void onGlasTouch(View view);
	}
}
