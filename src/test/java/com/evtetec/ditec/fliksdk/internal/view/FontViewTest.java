/*
 * Checks that FontView takes its typeface from a bundled font file named by its fontName
 * attribute, and keeps the platform default when the name is unknown or absent.
 */
package com.evtetec.ditec.fliksdk.internal.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evtetec.ditec.fliksdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void fontNamePicksBundledFont() {
        // A lower-case attribute value ends up as the mixed-case asset path
        // "fonts/AvenirNextRoundedPro-Bold.otf".
        FontView view = new FontView(activity, fontName("avenirnextroundedpro-bold"));

        assertEquals("fonts/AvenirNextRoundedPro-Bold.otf", shadowOf(view.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void unknownOrMissingFontNameKeepsDefault() {
        // The default comes from a plain TextView in the same activity, so both views start from
        // the same theme.
        Object defaultTypeface = new TextView(activity).getTypeface();

        assertEquals(defaultTypeface, new FontView(activity, fontName("Comic")).getTypeface());
        assertEquals(defaultTypeface, new FontView(activity, Robolectric.buildAttributeSet().build()).getTypeface());
    }

    private static AttributeSet fontName(String name) {
        // Builds an attribute set that holds nothing but fontName.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fontName, name).build();
    }
}
