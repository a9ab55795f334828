package com.evtetec.diteccommon.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose typeface comes from its attribute set; subclasses say how the attributes name
 * the font.
 */
public abstract class CommonFontView extends TextView {

    public CommonFontView(Context context) {
        super(context);
        applyTypeface(null);
    }

    public CommonFontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(attrs);
    }

    public CommonFontView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(attrs);
    }

    /**
     * @return the typeface the attributes name, or null to keep the default
     */
    public abstract Typeface getAttributeSetTypeface(AttributeSet attrs);

    private void applyTypeface(AttributeSet attrs) {
        Typeface typeface = getAttributeSetTypeface(attrs);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
