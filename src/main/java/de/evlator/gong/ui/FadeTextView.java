/*
 * Fades the end of single-line text wider than the view's content area by painting it with a
 * horizontal gradient from the text color to the same color fully transparent. onLayout builds the
 * gradient and keeps it while the content width is unchanged. Shader and software layer are both
 * removed when the text fits or the layout is not a single-line boring layout.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.BoringLayout;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.core.view.ViewCompat;

import de.evlator.gong.base.R;
import de.evlator.ui.TextView;

/**
 * <p>
 * Text drawing extension for {@link TextView} that supports fading at the end of
 * the view.
 * </p>
 * 
 * <p>
 * Example usage:
 * 
 * <pre>
 * &lt;de.evlator.gong.ui.FadeTextView
 *      android:id="@+id/textview"
 *      android:layout_width="match_parent"
 *      android:layout_height="wrap_content"
 *      
 *      <i>android:text="@string/some_text_to_fade_out"</i>
 *      
 *      <i>xaml:fadeStrength="20dp" /&gt;</i>
 * </pre>
 */
public class FadeTextView extends TextView {

    private Shader aFadeShader;

    private int aFadeStrength;

    private int aFadeOut = Integer.MIN_VALUE;

    public FadeTextView(Context context) {
        this(context, null);
    }

    public FadeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FadeTextView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public FadeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        
        // The default fade length is 20 dp in pixels; at density 2 this is 40 + 0.5, truncated to
        // 40.
        aFadeStrength = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
        
		final TypedArray lA = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FadeTextView, defStyleAttr, defStyleRes);
		final int count = lA.getIndexCount();
		// Only fadeStrength is read; when it is absent the default stays.
		for (int i = 0; i < count; i++) {
			final int attr = lA.getIndex(i);
			if (attr == R.styleable.FadeTextView_fadeStrength) {
				aFadeStrength = lA.getDimensionPixelSize(attr, aFadeStrength);
			}
		}
		lA.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final Layout lLayout = getLayout();
        // Fading applies only to single-line boring layouts; for other layout kinds the shader is
        // cleared and the layer is dropped.
        if (lLayout instanceof BoringLayout) {
            if (lLayout.getLineCount() == 1) {
                final float lTextWidth = lLayout.getLineMax(0);
                final int lWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                // Example: 300 px content width, 350 px text and 40 px strength give a gradient
                // running from x 260 to x 300.
                if (lWidth < lTextWidth) {
                    // The shader is rebuilt only when the content width changes or none exists
                    // yet.
                    if ((lWidth != aFadeOut) || (aFadeShader == null)) {
                        aFadeOut = lWidth;
                        // Masking with 0x00ffffff clears the alpha byte, so the gradient ends
                        // fully transparent; CLAMP keeps text before the fade start opaque and
                        // text past the edge invisible.
                        aFadeShader = new LinearGradient(aFadeOut - aFadeStrength, 0, aFadeOut, 0, getCurrentTextColor(), getCurrentTextColor()
                                & 0x00ffffff, Shader.TileMode.CLAMP);
                    }
                    getPaint().setShader(aFadeShader);
                    // The shader is paired with a software layer, and every other branch clears
                    // both.
                    ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
                } else {
                    getPaint().setShader(null);
                    ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_NONE, null);
                }
            } else {
                getPaint().setShader(null);
                ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_NONE, null);
            }
        } else {
            getPaint().setShader(null);
            ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_NONE, null);
        }
    }


    @Override
    protected void onMeasure(int pMeasuredWidth, int pMeasuredHeight) {
        super.onMeasure(pMeasuredWidth, pMeasuredHeight);
    }
}
