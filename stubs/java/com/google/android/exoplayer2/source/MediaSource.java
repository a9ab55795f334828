/*
 * Stand-in for ExoPlayer r2.0's MediaSource (stubs/, see the README).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {

    /**
     * @return the video this source plays, or null when it holds none
     */
    Uri getVideoUri();

    /**
     * @return the WebVTT text track this source holds, or null when it holds none
     */
    Uri getTextUri();
}
