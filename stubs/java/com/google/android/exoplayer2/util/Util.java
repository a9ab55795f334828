/*
 * Stand-in for ExoPlayer r2.0's Util (stubs/, see the README).
 */
package com.google.android.exoplayer2.util;

import android.os.Build;

public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }
}
