/*
 * Extends the AppCompat text view with behaviour driven by attributes. It adds typefaces for the
 * pressed and selected states, tinted compound drawables, visibility tied to orientation or
 * relayed to another view, width that shrinks to fit the content, ellipsis trimming of text that
 * overflows, mailto link handling and a text size that follows a global scale. The constructor
 * reads the attributes once, and overridden framework callbacks carry the rest. Trimming shares
 * aOrigText, aTrimmedText and their cache fields across setText, onLayout, trimText and
 * requestLayout, which swap the shown text back and forth. Scaling multiplies an unscaled pixel
 * size and registers with GlobalTextScaleService only while attached.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatTextView;

import de.evlator.gong.base.R;
import de.evlator.graphics.TintColorStateDrawable;
import de.evlator.ui.util.ITextView;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

public class TextView extends AppCompatTextView implements IViewOrientationVisibility, GlobalTextScaleService.IGlobalTextScaleObserver, ITextView {

    /**
     * 0 means no orientation rule. Otherwise it holds a Configuration orientation constant: the
     * view is shown in that orientation and GONE in the other.
     */
    private int aOrientationVisibility = 0;
    private boolean aAdjustViewBounds = false;
    /**
     * Id of a view, looked up through the ancestors, that copies this view's visibility.
     * View.NO_ID turns relaying off.
     */
    private int aRelayVibilityTarget = View.NO_ID;

    private boolean aGlobalTextScaleAware;
    private boolean aWindowAttached;
    /**
     * Unscaled text size in pixels. The size shown is this value times aGlobalTextScale.
     */
    private float aTextSizeCached;
    private float aGlobalTextScale;

    /**
     * Typeface used when neither the pressed nor the selected one applies. Any later setTypeface
     * call from outside replaces it.
     */
    private Typeface aTypefaceNormal;
    /**
     * Stays null unless a pressed or selected font was declared. Only then does
     * drawableStateChanged switch to it.
     */
    private Typeface aTypefacePressed;
    private Typeface aTypefaceSelected;

    private ColorStateList aCompoundTint;

    /**
     * Text appended when overflowing text is trimmed. Null turns trimming off.
     */
    private CharSequence aTrimEllipsis;

    /**
     * Text last given from outside. Trimmed text is always built from it, and requestLayout
     * restores it.
     */
    private CharSequence aOrigText;
    private CharSequence aTrimmedText;
    /**
     * Line count and layout width that the cached aTrimmedText was built for. trimText reuses the
     * cache only when both match, and setText drops the cache by setting the line count to 0.
     */
    private int aTrimmedTextLines;
    private int aTrimmedTextWidth;
    /**
     * True while aTrimmedText is the text actually shown.
     */
    private boolean aTrimmedTextSet;

    public TextView(final Context context) {

        this(context, null);
    }

    public TextView(final Context context, final AttributeSet attrs) {

        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {

        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * defStyleRes reaches only the attribute lookups and ViewUtil, because the superclass receives
     * three arguments.
     */
    public TextView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {

        super(context, attrs, defStyleAttr);

        getPaint().setFlags(getPaint().getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);

        // -1 marks a style attribute that was not given, so the defaults below can tell it apart
        // from an explicit NORMAL.
        int l_textStyle = -1;
        int l_textStylePressed = -1;
        int l_textStyleSelected = -1;

        String l_fontName = null;
        String l_fontNamePressed = null;
        String l_fontNameSelected = null;

        String l_onClickMethodName = null;

        ColorStateList l_compoundTint = null;

        boolean l_underlined = false;

        final TypedArray l_attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TextView, defStyleAttr, defStyleRes);
        final int l_attributesCount = l_attributes.getIndexCount();
        for (int i = 0; i < l_attributesCount; ++i) {

            final int attr = l_attributes.getIndex(i);

            if (attr == R.styleable.TextView_android_adjustViewBounds) {

                aAdjustViewBounds = l_attributes.getBoolean(attr, false);
            } else if (attr == R.styleable.TextView_android_textStyle) {

                l_textStyle = l_attributes.getInt(attr, -1);
            } else if (attr == R.styleable.TextView_customFont) {

                l_fontName = l_attributes.getString(attr);
            } else if (attr == R.styleable.TextView_compoundTint) {

                l_compoundTint = l_attributes.getColorStateList(attr);
            } else if (attr == R.styleable.TextView_underlined) {

                l_underlined = l_attributes.getBoolean(attr, false);
            } else if (attr == R.styleable.TextView_globalTextScaleAware) {

                aGlobalTextScaleAware = l_attributes.getBoolean(attr, false);
            } else if (attr == R.styleable.TextView_relayVisibilityTo) {

                aRelayVibilityTarget = l_attributes.getResourceId(attr, View.NO_ID);
            } else if (attr == R.styleable.TextView_customFontPressed) {

                l_fontNamePressed = l_attributes.getString(attr);
            } else if (attr == R.styleable.TextView_customFontSelected) {

                l_fontNameSelected = l_attributes.getString(attr);
            } else if (attr == R.styleable.TextView_textStylePressed) {

                l_textStylePressed = l_attributes.getInt(attr, -1);
            } else if (attr == R.styleable.TextView_textStyleSelected) {

                l_textStyleSelected = l_attributes.getInt(attr, -1);
            } else if (attr == R.styleable.TextView_android_onClick) {

                l_onClickMethodName = l_attributes.getString(attr);
            }
        }
        l_attributes.recycle();

        if (l_textStyle == -1) {

            l_textStyle = Typeface.NORMAL;
        }
        // Pressed and selected styles fall back to the normal style, so a pressed font declared
        // without its own style keeps the normal font's style.
        if (l_textStylePressed == -1) {

            l_textStylePressed = l_textStyle;
        }
        if (l_textStyleSelected == -1) {

            l_textStyleSelected = l_textStyle;
        }

        // Without a custom font, the typeface the theme already applied becomes the normal one.
        if (l_fontName == null || l_fontName.length() <= 0) {
            aTypefaceNormal = getTypeface();
        } else {
            Typeface l_typeface = TypefaceCache.getAssetTypeface(context, l_fontName, l_textStyle);
            if (l_typeface != null) {

                aTypefaceNormal = l_typeface;
                setTypeface(l_typeface);
            }
        }

        if (l_fontNamePressed != null && l_fontNamePressed.length() > 0) {
            Typeface l_typeface = TypefaceCache.getAssetTypeface(context, l_fontNamePressed, l_textStylePressed);
            if (l_typeface != null) {

                aTypefacePressed = l_typeface;
            } else {

                // If the pressed font cannot be loaded, the normal typeface is restyled with the
                // pressed style instead.
                aTypefacePressed = TypefaceCache.getAssetTypeface(context, aTypefaceNormal, l_textStylePressed);
            }
        }
        if (l_fontNameSelected != null && l_fontNameSelected.length() > 0) {
            Typeface l_typeface = TypefaceCache.getAssetTypeface(context, l_fontNameSelected, l_textStyleSelected);
            if (l_typeface != null) {

                aTypefaceSelected = l_typeface;
            } else {

                aTypefaceSelected = TypefaceCache.getAssetTypeface(context, aTypefaceNormal, l_textStyleSelected);
            }
        }

        if (l_underlined) {

            // This adds the underline flag and keeps the smoothing and kerning flags set above.
            getPaint().setFlags(getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        // The superclass constructor installed the XML drawables while aCompoundTint was still
        // null. Setting them again now sends them through the tinting override.
        if (l_compoundTint != null) {

            aCompoundTint = l_compoundTint;

            final Drawable[] l_compoundDrawables = getCompoundDrawables();
            setCompoundDrawables(l_compoundDrawables[0], l_compoundDrawables[1], l_compoundDrawables[2],
                    l_compoundDrawables[3]);
        }

        // android:onClick is resolved by method name through DeclaredOnClickListener, with this
        // view passed in.
        if (l_onClickMethodName != null) {

            setOnClickListener(new de.evlator.ui.DeclaredOnClickListener(this, l_onClickMethodName));
        }

        ViewUtil.parseAttributes(this, attrs, defStyleAttr, defStyleRes);

        // Caches the current pixel size as the unscaled base. onAttachedToWindow later reads the
        // service's scale and applies it to this base.
        if (aGlobalTextScaleAware) {

            aTextSizeCached = getTextSize();
            updateGlobalScaledTextSize();
        }
    }

    /**
     * With a tint list, each non-null drawable is replaced by a new instance from its constant
     * state. That instance is wrapped in TintColorStateDrawable and given the bounds of the
     * drawable passed in. Without a tint, the drawables pass through unchanged.
     */
    @Override
    public void setCompoundDrawables(final Drawable pLeft, final Drawable pTop, final Drawable pRight, final Drawable pBottom) {

        if (aCompoundTint == null) {

            // Just use standard setCompoundDrawables
        } else {

            Drawable lLeft = pLeft;
            Drawable lTop = pTop;
            Drawable lRight = pRight;
            Drawable lBottom = pBottom;

            if (lLeft != null) {
                lLeft = TintColorStateDrawable.createFromColorStateList(aCompoundTint, lLeft.getConstantState().newDrawable(getResources()));
                lLeft.setBounds(pLeft.getBounds());
            }

            if (lTop != null) {
                lTop = TintColorStateDrawable.createFromColorStateList(aCompoundTint, lTop.getConstantState().newDrawable(getResources()));
                lTop.setBounds(pTop.getBounds());
            }

            if (lRight != null) {
                lRight = TintColorStateDrawable.createFromColorStateList(aCompoundTint, lRight.getConstantState().newDrawable(getResources()));
                lRight.setBounds(pRight.getBounds());
            }

            if (lBottom != null) {
                lBottom = TintColorStateDrawable.createFromColorStateList(aCompoundTint, lBottom.getConstantState().newDrawable(getResources()));
                lBottom.setBounds(pBottom.getBounds());
            }

            super.setCompoundDrawables(lLeft, lTop, lRight, lBottom);
            return;
        }

        super.setCompoundDrawables(pLeft, pTop, pRight, pBottom);
    }

    /**
     * Applies the same wrapping as setCompoundDrawables to the start/end variant.
     */
    @Override
    public void setCompoundDrawablesRelative(final Drawable pStart, final Drawable pTop, final Drawable pEnd, final Drawable pBottom) {

        if (aCompoundTint == null) {

            // Just use standard setCompoundDrawables
        } else {

            Drawable lStart = pStart;
            Drawable lTop = pTop;
            Drawable lEnd = pEnd;
            Drawable lBottom = pBottom;

            if (lStart != null) {
                lStart = TintColorStateDrawable.createFromColorStateList(aCompoundTint, lStart.getConstantState().newDrawable(getResources()));
                lStart.setBounds(pStart.getBounds());
            }

            if (lTop != null) {
                lTop = TintColorStateDrawable.createFromColorStateList(aCompoundTint, lTop.getConstantState().newDrawable(getResources()));
                lTop.setBounds(pTop.getBounds());
            }

            if (lEnd != null) {
                lEnd = TintColorStateDrawable.createFromColorStateList(aCompoundTint, lEnd.getConstantState().newDrawable(getResources()));
                lEnd.setBounds(pEnd.getBounds());
            }

            if (lBottom != null) {
                lBottom = TintColorStateDrawable.createFromColorStateList(aCompoundTint, lBottom.getConstantState().newDrawable(getResources()));
                lBottom.setBounds(pBottom.getBounds());
            }

            super.setCompoundDrawablesRelative(lStart, lTop, lEnd, lBottom);
            return;
        }

        super.setCompoundDrawablesRelative(pStart, pTop, pEnd, pBottom);
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Applies the orientation rule again. For example, with ORIENTATION_LANDSCAPE the view
        // turns GONE on rotation to portrait and VISIBLE on return.
        if (aOrientationVisibility != 0) {
            if (aOrientationVisibility == newConfig.orientation) {

                setVisibility(View.VISIBLE);
            } else {

                setVisibility(View.GONE);
            }
        }

        // A new configuration can change the available width, so the layout request makes trimming
        // start again from the original text.
        if (aTrimEllipsis != null) {

            requestLayout();
        }
    }

    @Override
    public int getOrientationVisibility() {

        return aOrientationVisibility;
    }

    @Override
    public void setOrientationVisibility(final int pOrientationVisibility) {

        // Making sure setVisibility is not called when it
        // is not even neccessary.

        if (aOrientationVisibility != pOrientationVisibility) {
            // 0 clears the rule and shows the view. Landscape and portrait are checked against the
            // current configuration at once. Any other value is ignored and not stored.
            if (pOrientationVisibility == 0) {

                setVisibility(View.VISIBLE);
            } else if (pOrientationVisibility == Configuration.ORIENTATION_LANDSCAPE
                    || pOrientationVisibility == Configuration.ORIENTATION_PORTRAIT) {

                if (getResources().getConfiguration().orientation == pOrientationVisibility) {

                    setVisibility(View.VISIBLE);
                } else {

                    setVisibility(View.GONE);
                }
            } else {
                return;
            }

            aOrientationVisibility = pOrientationVisibility;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Under an AT_MOST width, wrapped text fills the whole allowed width even when its widest
        // line is narrower. Here the width shrinks to the widest line and the view is measured
        // again with EXACTLY.
        if (aAdjustViewBounds && View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.AT_MOST) {

            final Layout l_layout = getLayout();
            if (l_layout != null) {
                int l_width = 0;

                final int l_lineCount = l_layout.getLineCount();
                for (int i = 0; i < l_lineCount; ++i) {

                    // Example: lines of 120.3 px and 80.0 px give 121. Adding compound paddings of
                    // 8 and 8 gives 137.
                    l_width = (int) Math.max(l_width, Math.ceil(l_layout.getLineWidth(i)));
                }
                l_width += getCompoundPaddingLeft() + getCompoundPaddingRight();

                final Drawable l_drawables[] = getCompoundDrawables();
                if (l_drawables != null) {
                    // Indices 1 and 3 are the top and bottom drawables. They sit above and below
                    // the text, so the width must be at least their intrinsic widths.
                    if (l_drawables[1] != null) {

                        l_width = Math.max(l_width, l_drawables[1].getIntrinsicWidth());
                    }
                    if (l_drawables[3] != null) {

                        l_width = Math.max(l_width, l_drawables[3].getIntrinsicWidth());
                    }
                }

                // Measuring a second time only when the width differs avoids an extra pass when
                // the result already matches.
                if (l_width != getMeasuredWidth()) {

                    widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(l_width, View.MeasureSpec.EXACTLY);
                    measure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

        // Trimming runs before super.onLayout. When trimmed text is set, forceLayout marks the
        // view so that text gets laid out again.
        if (aTrimEllipsis != null) {

            final Layout l_layout = getLayout();
            if (l_layout != null) {
                final int l_height = bottom - top - getPaddingTop() - getPaddingBottom();
                if (l_layout.getHeight() > l_height) {

                    final int l_count = l_layout.getLineCount();
                    // Scans from the last line upward for the first line whose bottom fits the
                    // content height. Example: a height of 100 with line bottoms 30, 60, 90 and
                    // 120 stops at index 2, so 3 lines are kept.
                    for (int i = l_count - 1; i >= 0; --i) {
                        if (l_layout.getLineBottom(i) <= l_height) {

                            final int l_trimLineCount = i + 1;

                            // Trim the text to the lines that fit into the available height
                            final CharSequence l_text = trimText(l_layout, l_trimLineCount);
                            // trimText returns the cached instance when the line count and width
                            // are unchanged, so an identity check shows whether a new trimmed text
                            // exists.
                            if (l_text != aTrimmedText) {

                                aTrimmedText = l_text;
                                aTrimmedTextLines = l_trimLineCount;
                                aTrimmedTextWidth = l_layout.getWidth();
                                aTrimmedTextSet = false;
                            }

                            if (!aTrimmedTextSet) {

                                // The flag is set only after setText. Any requestLayout raised
                                // during that call therefore does not put the original text
                                // straight back.
                                setText(aTrimmedText);
                                forceLayout();
                                aTrimmedTextSet = true;
                            }
                            break;
                        }
                    }
                }
            }
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Builds text that fits pLines lines at pLayout's width. getLineStart(pLines) is the first
     * line that does not fit. The cut falls at the first space, tab, comma or hyphen in that line,
     * or at its end. It is then moved back by the ellipsis length before the ellipsis is appended.
     */
    private CharSequence trimText(final Layout pLayout, final int pLines) {

        if (aTrimmedTextLines == pLines && aTrimmedTextWidth == pLayout.getWidth()) {

            return aTrimmedText;
        }

        // Characters are read from aOrigText at offsets taken from pLayout. requestLayout puts the
        // original text back before each new trim so that the two line up.
        final CharSequence l_text = aOrigText;

        final int l_startOfLastLine = pLayout.getLineStart(pLines);
        final int l_endOfLastLine = pLayout.getLineEnd(pLines);
        int l_index = l_startOfLastLine;
        for (; l_index < l_endOfLastLine; ++l_index) {
            final char lCharAt = l_text.charAt(l_index);
            if ((lCharAt == ' ') || (lCharAt == '\t') || (lCharAt == ',') || (lCharAt == '-')) {

                break;
            }
        }
        // Example: with the ellipsis "..." and the first break at index 52, characters 0 to 48 are
        // kept and "..." follows them.
        l_index -= aTrimEllipsis.length();

        final SpannableStringBuilder l_result = new SpannableStringBuilder(l_text, 0, l_index).append(aTrimEllipsis);

        final DynamicLayout l_resultLayout =
                new DynamicLayout(l_result, getPaint(), pLayout.getWidth(), pLayout.getAlignment(),
                        pLayout.getSpacingMultiplier(), pLayout.getSpacingAdd(),
                        pLayout.getTopPadding() != 0 || pLayout.getBottomPadding() != 0);
        // Removing the character just before the ellipsis keeps the ellipsis at the end. This
        // repeats until the same width, alignment and spacing give no more than pLines lines.
        while (l_index > 0 && l_resultLayout.getLineCount() > pLines) {

            l_result.replace(l_index - 1, l_index, "", 0, 0);
            --l_index;
        }

        return l_result;
    }

    /**
     * Any layout request made after trimmed text was shown puts the original back. The next
     * onLayout then trims again from the full text, for example after a size or ellipsis change.
     */
    @Override
    public void requestLayout() {

        super.requestLayout();

        if (aTrimmedTextSet) {

            aTrimmedTextSet = false;
            setText(aOrigText);
        }
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {

        // The trimmed text that onLayout sets is recognised by identity and does not replace
        // aOrigText. Any other text becomes the new original, and only a different instance clears
        // the trim cache.
        if (text != aTrimmedText) {

            if (text != aOrigText) {

                aTrimmedTextLines = 0;
            }
            aOrigText = text;
            aTrimmedTextSet = false;
        }

        URLSpan[] l_oldSpans = null;
        if (type == BufferType.SPANNABLE && text != null && text instanceof Spanned && getAutoLinkMask() != 0) {

            l_oldSpans = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
        }

        super.setText(text, type);

        final CharSequence l_text = getText();

        // build mailto: links
        if (getAutoLinkMask() != 0 && l_text instanceof Spannable) {

            final Spannable l_spannable = (Spannable) l_text;

            // Need to replace spans by own mailto-links
            final URLSpan[] l_newSpans = l_spannable.getSpans(0, l_text.length(), URLSpan.class);
            for (int i = 0; i < l_newSpans.length; ++i) {

                if (l_newSpans[i].getURL().startsWith("mailto:")) {

                    final URLSpan l_span = new MailToURLSpan(l_newSpans[i].getURL());

                    final int l_start = l_spannable.getSpanStart(l_newSpans[i]);
                    final int l_end = l_spannable.getSpanEnd(l_newSpans[i]);
                    final int l_flags = l_spannable.getSpanFlags(l_newSpans[i]);

                    l_spannable.removeSpan(l_newSpans[i]);
                    l_spannable.setSpan(l_span, l_start, l_end, l_flags);

                    l_newSpans[i] = l_span;
                }
            }

            // If no spans were installed, but the original char sequence was Spanned,
            // install its spans
            if (l_newSpans.length == 0 && text instanceof Spanned) {

                final Spanned l_oldStyledText = (Spanned) text;

                final URLSpan[] l_urlSpans = l_oldStyledText.getSpans(0, text.length(), URLSpan.class);
                // Copied spans also need LinkMovementMethod before clicks can reach them.
                if (l_urlSpans.length > 0) {

                    for (int i = 0; i < l_urlSpans.length; i++) {

                        final int l_start = l_oldStyledText.getSpanStart(l_urlSpans[i]);
                        final int l_end = l_oldStyledText.getSpanEnd(l_urlSpans[i]);
                        final int l_flags = l_oldStyledText.getSpanFlags(l_urlSpans[i]);

                        l_spannable.setSpan(l_urlSpans[i], l_start, l_end, l_flags);
                    }

                    setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }

    /**
     * Link span for mailto: URLs that first offers each click to the view's chain of contexts.
     */
    private static class MailToURLSpan extends URLSpan {

        public MailToURLSpan(final String url) {

            super(url);
        }

        @Override
        public void onClick(final View widget) {

            // Try to find a Context
            Context l_context = widget.getContext();
            // Walks from the view's context through the ContextWrapper base contexts. The first
            // unrestricted context with a public onMailToClicked(View, String) method gets the
            // click. Reflection failures, such as a missing method, are ignored and the walk
            // continues.
            while (l_context != null) {

                try {

                    if (!l_context.isRestricted()) {
                        l_context.getClass()
                                .getMethod("onMailToClicked", new Class<?>[]{View.class, String.class})
                                .invoke(l_context, widget, getURL());
                        return;
                    }
                } catch (final Throwable ignored) {
                }

                if (!(l_context instanceof ContextWrapper)) {
                    l_context = null;
                } else {

                    final Context l_baseContext = ((ContextWrapper) l_context).getBaseContext();

                    // A wrapper whose base context is itself ends the walk, which prevents an
                    // endless loop.
                    if (l_context != l_baseContext) {

                        l_context = l_baseContext;
                    } else {
                        l_context = null;
                    }
                }
            }

            // When no context handled the click, URLSpan's default behaviour opens the URL with a
            // view intent.
            super.onClick(widget);
        }

    }

    public boolean isGlobalTextScaleAware() {

        return aGlobalTextScaleAware;
    }

    /**
     * Enabling caches the current size as the base and, only while attached, registers and applies
     * the scale; otherwise onAttachedToWindow does that. Disabling sets the scale to 1 and
     * reapplies the base, returning to the unscaled size. It unregisters only while attached,
     * matching the registration.
     */
    public void setGlobalTextScaleAware(final boolean pGlobalTextScaleAware) {

        if (aGlobalTextScaleAware != pGlobalTextScaleAware) {

            aGlobalTextScaleAware = pGlobalTextScaleAware;

            if (aGlobalTextScaleAware) {

                aTextSizeCached = getTextSize();

                if (aWindowAttached) {

                    GlobalTextScaleService.registerObserver(this);
                    aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());

                    updateGlobalScaledTextSize();
                }
            } else {

                aGlobalTextScale = 1.0f;

                if (aWindowAttached) {

                    GlobalTextScaleService.unregisterObserver(this);
                }

                updateGlobalScaledTextSize();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        aWindowAttached = true;

        // The view is registered with the service only between attach and detach.
        if (aGlobalTextScaleAware) {

            GlobalTextScaleService.registerObserver(this);
            aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());

            updateGlobalScaledTextSize();
        }

        // Relays the visibility now that there are ancestors to search.
        relayVisiblity();
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        aWindowAttached = false;

        if (aGlobalTextScaleAware) {

            GlobalTextScaleService.unregisterObserver(this);
        }
    }

    @Override
    public void onGlobalTextScaleChanged(final float pTextScale) {

        // The scale is stored even when the view is not aware, but it is applied only when aware.
        aGlobalTextScale = pTextScale;
        if (aGlobalTextScaleAware) {

            updateGlobalScaledTextSize();
        }
    }

    /**
     * When aware, the size is converted to pixels, cached as the base, and then applied scaled.
     * Example: 14sp at a scaled density of 2 caches 28 px, and a scale of 1.5 shows 42 px.
     */
    @Override
    public void setTextSize(final int unit, final float size) {

        if (aGlobalTextScaleAware) {

            // Text size cache is kept in PIXELS!
            final Context l_context = getContext();
            final Resources l_resources = l_context != null ? l_context.getResources() : Resources.getSystem();
            aTextSizeCached = TypedValue.applyDimension(unit, size, l_resources.getDisplayMetrics());

            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSizeCached * aGlobalTextScale);
        } else {

            super.setTextSize(unit, size);
        }
    }

    private void updateGlobalScaledTextSize() {

        // Calls super directly so the pixel cache kept by the setTextSize override is not
        // overwritten with the scaled value.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSizeCached * aGlobalTextScale);
    }

    @Override
    public void setVisibility(final int visibility) {

        super.setVisibility(visibility);

        relayVisiblity();
    }

    /**
     * Searches the subtrees of the ancestors, nearest first. The first ancestor that contains the
     * target id gets this view's visibility copied onto the target.
     */
    private void relayVisiblity() {

        if (aRelayVibilityTarget != View.NO_ID) {

            ViewParent lParent = getParent();
            while (lParent != null) {

                if (lParent instanceof View) {

                    final View lTarget = ((View) lParent).findViewById(aRelayVibilityTarget);
                    if (lTarget != null) {

                        lTarget.setVisibility(getVisibility());
                        break;
                    }
                }

                lParent = lParent.getParent();
            }
        }
    }

    /**
     * A different instance triggers requestLayout, which restores the original text so onLayout
     * can trim again with the new ellipsis. Null turns trimming off.
     */
    public void setEllipsisSequence(final CharSequence pTrimEllipsis) {

        if (pTrimEllipsis != aTrimEllipsis) {

            this.aTrimEllipsis = pTrimEllipsis;

            requestLayout();
        }
    }

    /**
     * Pressed takes priority over selected, and when neither applies the normal typeface comes
     * back. Calling super.setTypeface keeps these state typefaces from replacing aTypefaceNormal.
     */
    @Override
    protected void drawableStateChanged() {

        super.drawableStateChanged();

        if (aTypefacePressed != null && isPressed()) {

            if (getTypeface() != aTypefacePressed) {

                super.setTypeface(aTypefacePressed);
            }
        } else if (aTypefaceSelected != null && isSelected()) {

            if (getTypeface() != aTypefaceSelected) {

                super.setTypeface(aTypefaceSelected);
            }
        } else if (getTypeface() != aTypefaceNormal) {

            super.setTypeface(aTypefaceNormal);
        }
    }

    /**
     * A typeface set from outside becomes the normal one, so state changes return to it rather
     * than to the constructor's font.
     */
    @Override
    public void setTypeface(final Typeface tf) {

        super.setTypeface(tf);

        if (tf != aTypefaceNormal) {

            aTypefaceNormal = tf;
        }
    }

    /**
     * The layout request makes onMeasure apply or drop the width shrinking.
     */
    public void setAdjustViewBounds(final boolean pAdjust) {

        if (aAdjustViewBounds != pAdjust) {

            aAdjustViewBounds = pAdjust;
            requestLayout();
        }
    }
}
