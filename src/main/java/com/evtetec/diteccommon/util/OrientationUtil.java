/*
 * Combines the configuration's orientation with the display rotation to give one of four codes.
 * Rotation 0 or 90 counts as the normal direction and 180 or 270 as reversed.
 */
package com.evtetec.diteccommon.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationUtil {

    public static int ORIENTATION_PORTRAIT = 0;
    public static int ORIENTATION_LANDSCAPE = 1;
    public static int ORIENTATION_REVERSE_PORTRAIT = 2;
    public static int ORIENTATION_REVERSE_LANDSCAPE = 3;

    public static int getOrientation(Context context) {
        Configuration config = context.getResources().getConfiguration();
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

        int rotation = windowManager.getDefaultDisplay().getRotation();
        int orientation = ORIENTATION_PORTRAIT;
        // Example: a landscape configuration with ROTATION_270 gives
        // ORIENTATION_REVERSE_LANDSCAPE, which is 3. Any combination not matched below, such as an
        // undefined configuration orientation, keeps the ORIENTATION_PORTRAIT default.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)) {
            orientation = ORIENTATION_LANDSCAPE;
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)) {
            orientation = ORIENTATION_REVERSE_LANDSCAPE;
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT
                && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)) {
            orientation = ORIENTATION_REVERSE_PORTRAIT;
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT
                && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)) {
            orientation = ORIENTATION_PORTRAIT;
        }

        return orientation;
    }
}
