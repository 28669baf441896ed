/*
 * Adds an asset font and two XML-wired callbacks to the platform EditText. The constructor walks
 * the attributes present in the layout: textStyle and customFont choose a typeface from
 * TypefaceCache, while onChanged and onSubmit name public methods that are looked up by reflection
 * on the context's class and called after each text change or on an editor action. Each lookup
 * happens on first use and the Method is cached inside its listener. ViewUtil.parseAttributes runs
 * last on the same attributes.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import de.evlator.gong.base.R;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EditText extends android.widget.EditText {


	public EditText(final Context aContext) {
		this(aContext,null);
	}

	public EditText(final Context aContext, final AttributeSet aAttrs) {
		this(aContext, aAttrs, android.R.attr.editTextStyle);
	}

	public EditText(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);
        // Values resolve from the layout, then from the default style attribute, editTextStyle for
        // the shorter constructors.
        final TypedArray tArray=aContext.getTheme().obtainStyledAttributes(aAttrs, R.styleable.EditText, aDefStyle, 0);
        int tAttr;
        String tCustomFontName=null;
		int tStyle=0;
        // Only attributes actually set are visited, so absent ones keep the defaults of no font
        // and style 0.
        for (int i=0, tCount=tArray.getIndexCount();i<tCount;++i) {
            tAttr = tArray.getIndex(i);
            if (tAttr == R.styleable.EditText_android_textStyle) {
                // The style flags serve both to pick the cached typeface and when applying it.
                tStyle = tArray.getInt(tAttr, 0);
            } else if (tAttr == R.styleable.EditText_customFont) {
                tCustomFontName=tArray.getString(tAttr);
			} else if (tAttr == R.styleable.EditText_onChanged) {
				// Calling methods of the context by reflection needs an unrestricted context, so a
				// restricted one fails already at inflation.
				if (aContext.isRestricted()) {
					throw new IllegalStateException("The onChanged attribute cannot be used within a restricted context");
				} else {
					final String tOnChangedHandler=tArray.getString(tAttr);
					if (tOnChangedHandler != null) {
						this.addTextChangedListener(new TextWatcher() {

							// Filled on the first text change, so a missing handler fails then,
							// not during inflation.
							private Method aMethod;

							@Override
							public void beforeTextChanged(final CharSequence aCharSequence, final int aI, final int aI1, final int aI2) {
								//nothing to do
							}

							@Override
							public void onTextChanged(final CharSequence aCharSequence, final int aI, final int aI1, final int aI2) {
								//nothing to do
							}

							@Override
							public void afterTextChanged(final Editable aEditable) {
								if (aMethod == null) {
									try {
										// getMethod finds only public methods; the handler takes a
										// CharSequence and receives the Editable, which is one.
										aMethod = getContext().getClass().getMethod(tOnChangedHandler,new Class[]{CharSequence.class});
									} catch (NoSuchMethodException e) {
										final int tId=getId();
										// The id's resource entry name is added to the message
										// when the view has an id other than -1.
										final String tViewName=tId!=-1?(" with id '"+getContext().getResources().getResourceEntryName(tId)+"'"):"";
										throw new IllegalStateException("Could not find a method " + tOnChangedHandler + "(CharSequence) in the activity "
												+ getContext().getClass() + " for onChanged handler on view " + EditText.this.getClass() + tViewName, e);
									}
								}
								try {
									aMethod.invoke(getContext(), aEditable);
								} catch (final IllegalAccessException e) {
									throw new IllegalStateException("Could not execute non public method of the activity", e);
								} catch (final InvocationTargetException e) {
									throw new IllegalStateException("Could not execute  method of the activity", e);
								}
							}
						});
					}
				}
			} else if (tAttr == R.styleable.EditText_onSubmit) {
				if (aContext.isRestricted()) {
					throw new IllegalStateException("The onSubmit attribute cannot be used within a restricted context");
				} else {
					final String tOnSubmitHandler=tArray.getString(tAttr);
					if (tOnSubmitHandler != null) {
						// This replaces any editor action listener set earlier; the handler takes
						// a View and receives the TextView.
						this.setOnEditorActionListener(new OnEditorActionListener() {

							private Method aMethod;

							@Override
							public boolean onEditorAction(final android.widget.TextView aTextView, final int aI, final KeyEvent aKeyEvent) {

								if (aMethod == null) {
									try {
										aMethod = getContext().getClass().getMethod(tOnSubmitHandler,
												new Class[]{View.class});
									} catch (final NoSuchMethodException e) {
										final int tId = getId();
										final String tViewName = tId != -1 ? (" with id '" + getContext().getResources().getResourceEntryName(tId) + "'") : "";
										throw new IllegalStateException("Could not find a method " + tOnSubmitHandler + "(View) in the activity "
												+ getContext().getClass() + " for onSubmit handler on view " + EditText.this.getClass() + tViewName, e);
									}
								}
								try {
									aMethod.invoke(getContext(), aTextView);
									// Every action id and key event reaching this listener is
									// reported as handled.
									return true;
								} catch (final IllegalAccessException e) {
									throw new IllegalStateException("Could not execute non public method of the activity", e);
								} catch (final InvocationTargetException e) {
									throw new IllegalStateException("Could not execute  method of the activity", e);
								}
							}
						});
					}
				}
			}
        }
        tArray.recycle();
        // An empty or missing font name, or a null result from the cache, leaves the default
        // typeface in place.
        if (!TextUtils.isEmpty(tCustomFontName)) {
            Typeface tFace = TypefaceCache.getAssetTypeface(aContext, tCustomFontName, tStyle);
            if (tFace != null) setTypeface(tFace, tStyle);
        }

		ViewUtil.parseAttributes(this, aAttrs, aDefStyle);
	}
}
