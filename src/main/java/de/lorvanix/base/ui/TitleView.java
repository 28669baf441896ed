/*
 * Draws a text on at most a set number of wrapped lines, with the text size, line spacing
 * multiplier, font and line limit taken from resources and styled attributes. Line breaking is
 * delegated to a TextStruct that is cached for one content width. It is rebuilt by calculate from
 * both onMeasure and onDraw when the width changes, and it is cleared when the text or width
 * changes. The measured size is the widest line and the stacked line heights plus padding. setText
 * stores empty text as null, which makes both measuring and drawing fall back to padding only.
 */
package de.lorvanix.base.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import de.lorvanix.base.R;
import de.evlator.ui.IViewMinSizeCompat;
import de.evlator.ui.util.TextStruct;
import de.evlator.ui.util.TypefaceCache;

public class TitleView extends View implements IViewMinSizeCompat {
    /**
     * Default line limit when no maxLines attribute is set.
     */
    private static final int MAX_LINES = 2;
    /**
     * Default spacing factor applied to every line after the first.
     */
    private static final float TITLE_LINE_HEIGHT_MULTIPLIER = 0.93f;

    private final TextPaint aPaint;
    private final float aTextShaderStrength;

    private TextStruct aDrawTextStruct;
    private String aPinText;
    private int aMaxLines = MAX_LINES;

    // calculated
    private final float aFontSpacing;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        Resources resources = getResources();

        aPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        aPaint.setColor(Color.BLACK);
        aPaint.setTextSize(resources.getDimension(R.dimen.bc_list_title_textSize));

        // Density-scaled strength passed to TextStruct.update, e.g. density 2 gives 30.
        aTextShaderStrength = resources.getDisplayMetrics().density * 15;

        float lineHeightMultiplier = TITLE_LINE_HEIGHT_MULTIPLIER;
        // Default asset font; the customFont attribute overrides it, and an empty name falls back
        // to the system default typeface.
        String fontName = "roboto-medium";

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TitleView, defStyleAttr,
                defStyleRes);
        final int indexCount = a.getIndexCount();

        // Only attributes actually present are visited, so anything missing keeps the defaults set
        // above.
        for (int i = 0; i < indexCount; i++) {
            final int attr = a.getIndex(i);

            if (attr == R.styleable.TitleView_android_lineSpacingMultiplier) {
                lineHeightMultiplier = a.getFloat(attr, TITLE_LINE_HEIGHT_MULTIPLIER);
            } else if (attr == R.styleable.TitleView_android_textSize) {
                aPaint.setTextSize(a.getDimension(attr, aPaint.getTextSize()));
            } else if (attr == R.styleable.TitleView_customFont) {
                fontName = a.getString(attr);
            } else if (attr == R.styleable.TitleView_android_maxLines) {
                aMaxLines = a.getInt(attr, MAX_LINES);
            }
        }

        // The TypedArray has to be recycled once all values are read.
        a.recycle();

        // Fixed once here: a line step equals the paint's font spacing times the multiplier, e.g.
        // 20 × 0.93 = 18.6 px.
        aFontSpacing = aPaint.getFontSpacing() * lineHeightMultiplier;

        if (!TextUtils.isEmpty(fontName)) {
            aPaint.setTypeface(TypefaceCache.getAssetTypeface(context, fontName));
        } else {
            aPaint.setTypeface(Typeface.DEFAULT);
        }
    }

    @Override
    protected void onSizeChanged(int newW, int newH, int oldW, int oldH) {
        // A new width invalidates the cached line breaks, so the next calculate rebuilds them.
        if (newW != oldW) {
            if (aDrawTextStruct != null && aDrawTextStruct.getWidth() != newW) {
                aDrawTextStruct.clear();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();

        // Laying out here as well covers the case where the struct was cleared after the last
        // measure.
        calculate(width);

        if ((aDrawTextStruct != null) && (aDrawTextStruct.getLineCount() > 0)) {
            canvas.save();
            // ascent is negative, so subtracting it moves the first baseline down by the ascent,
            // placing the top of the text at the top padding.
            canvas.translate(paddingLeft, paddingTop - aPaint.ascent());
            aDrawTextStruct.drawText(canvas, 0, 0, aFontSpacing, aPaint);
            canvas.restore();
        }
    }

    private void calculate(int width) {
        // Lines wrap within the width that remains inside the horizontal padding.
        final int realWidth = width - (getPaddingLeft() + getPaddingRight());

        if (aPinText != null) {
            // The struct is rebuilt only if it is missing or was built for another width; with
            // null text nothing is rebuilt.
            if (aDrawTextStruct == null || aDrawTextStruct.getWidth() != realWidth) {
                if (aDrawTextStruct == null) {
                    // create text-struct
                    aDrawTextStruct = new TextStruct();
                }

                aDrawTextStruct.update(aPinText, realWidth, aMaxLines, true, aTextShaderStrength, aPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width gives nothing to wrap against, so only the padding is reported.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(resolveSize(getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        } else {
            calculate(MeasureSpec.getSize(widthMeasureSpec));

            if ((aDrawTextStruct != null) && (aDrawTextStruct.getLineCount() > 0)) {
                // Height is one full font spacing for the first line plus aFontSpacing for each
                // further line. For example, two lines at 20 px and 0.93 give 20 + 18.6 = 38.6,
                // rounded up to 39, plus padding.
                setMeasuredDimension(resolveSize((int) (getPaddingLeft() + getPaddingRight() +
                                Math.ceil(aDrawTextStruct.getMaxTextWidth(aPaint))),
                        widthMeasureSpec),
                        resolveSize((int) (getPaddingTop() + getPaddingBottom() +
                                        Math.ceil(aPaint.getFontSpacing() +
                                                (aDrawTextStruct.getLineCount() - 1) * aFontSpacing)),
                                heightMeasureSpec));
            } else {
                setMeasuredDimension(resolveSize(getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                        resolveSize(getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
            }
        }
    }

    public void setText(String text) {
        // Empty text is stored as null, so calculate skips layout and measure and draw fall back
        // to padding.
        if ((TextUtils.isEmpty(text) != TextUtils.isEmpty(aPinText) || !TextUtils.equals(aPinText, text))) {
            aPinText = TextUtils.isEmpty(text) ? null : text;

            if (aDrawTextStruct != null) {
                aDrawTextStruct.clear();
            }

            // A new text can change the line count and therefore the height, so a full layout is
            // requested, not just a redraw.
            requestLayout();
        }
    }

    @Override
    public int getMinimumHeightCompat() {
        // With no text the view shrinks to its vertical padding, which is also the minimum it
        // reports.
        return getPaddingTop() + getPaddingBottom();
    }

    @Override
    public int getMinimumWidthCompat() {
        return 0;
    }
}
