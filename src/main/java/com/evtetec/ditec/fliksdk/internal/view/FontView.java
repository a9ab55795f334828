/*
 * Sets a view's typeface from its fontName XML attribute through the getAttributeSetTypeface hook
 * of CommonFontView. Typefaces are loaded from the app assets lazily, on the first request with a
 * non-empty name, and cached per view instance in a Fonts holder. Only one font name is
 * recognised, compared ignoring case; any other name logs a warning and yields null.
 */
package com.evtetec.ditec.fliksdk.internal.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import com.evtetec.ditec.fliksdk.R;
import com.evtetec.diteccommon.view.CommonFontView;

public class FontView extends CommonFontView {

    /**
     * Loads the bundled typefaces once so they are not reloaded
     * every time a font is requested.
     */
    private static class Fonts {

        private Typeface fontBold;

        Fonts() {
        }

        /**
         * Returns null for any unrecognised name, while a name that differs only in letter case
         * still matches.
         */
        Typeface getFont(String fontName) {
            Typeface result = null;

            if ("AvenirNextRoundedPro-Bold".equalsIgnoreCase(fontName)) {
                result = fontBold;
            }
            else {
                Log.w(FontView.class.getSimpleName(), "Font not found for value:" + fontName);
            }

            return result;
        }

        void setAssets(AssetManager assets) {
            String basePath = "fonts/";
            // Builds the asset path as the fonts folder plus the name plus the otf extension;
            // Typeface.createFromAsset throws if that asset is missing.
            fontBold = Typeface.createFromAsset(assets, basePath + "AvenirNextRoundedPro-Bold" + ".otf");
        }
    }

    private Fonts fonts;

    public FontView(Context context) {
        super(context);
    }

    public FontView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads the {@code fontName} attribute and returns the matching typeface.
     *
     * @return {@code Typeface} if font name from the attr set is valid
     */
    @Override
    public Typeface getAttributeSetTypeface(AttributeSet attrs) {
        Typeface result = null;

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.FontView);

            String fontName = a.getString(R.styleable.FontView_fontName);
            // Recycled right after reading the one string, which is all this method needs from the
            // typed array.
            a.recycle();

            // A null or empty name logs a warning and returns null without touching the assets.
            if (fontName == null || fontName.equals("")) {
                Log.w(FontView.class.getSimpleName(), "FontView defined without font name value");
            } else {
                if (fonts == null) {
                    fonts = new Fonts();
                    fonts.setAssets(getContext().getAssets());
                }
                result = fonts.getFont(fontName);
            }
        }

        return result;
    }
}
