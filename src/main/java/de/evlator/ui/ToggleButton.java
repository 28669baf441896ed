/*
 * Toggle button that loads the asset font named by customFont, in the style given by
 * android:textStyle, and then passes its attributes to ViewUtil.parseAttributes.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import de.evlator.gong.base.R;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

public class ToggleButton extends android.widget.ToggleButton {

    public ToggleButton(final Context context) {

        this(context, null);
    }

    public ToggleButton(final Context context, final AttributeSet attrs) {

        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public ToggleButton(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);

        // NORMAL is the style used when android:textStyle is absent.
        int l_textStyle = Typeface.NORMAL;

        String l_fontName = null;

        Typeface l_typeface;

        final TypedArray l_attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ToggleButton, defStyle, 0);
        final int l_attributesCount = l_attributes.getIndexCount();
        for (int i = 0; i < l_attributesCount; ++i) {

            final int attr = l_attributes.getIndex(i);

            if (attr == R.styleable.ToggleButton_android_textStyle) {

                l_textStyle = l_attributes.getInt(attr, Typeface.NORMAL);
            } else if (attr == R.styleable.ToggleButton_customFont) {

                l_fontName = l_attributes.getString(attr);
            }
        }
        l_attributes.recycle();

        // Without a font name, the theme's typeface stays. A font that fails to load also leaves
        // it in place.
        if (l_fontName == null || l_fontName.length() <= 0) {
        } else {
            l_typeface = TypefaceCache.getAssetTypeface(context, l_fontName, l_textStyle);
            if (l_typeface != null) {

                // The style is passed again so setTypeface can fake bold or italic when the loaded
                // face lacks them.
                setTypeface(l_typeface, l_textStyle);
            }
        }

        ViewUtil.parseAttributes(this, attrs, defStyle);
    }
}
