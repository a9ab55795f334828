/*
 * Stand-in for ExoPlayer r2.0's DefaultTrackSelector (stubs/, see the README): MediaPlayer picks
 * the tracks, so it holds nothing.
 */
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

public final class DefaultTrackSelector {

    public DefaultTrackSelector(Handler eventHandler, Object adaptiveVideoTrackSelectionFactory) {
    }
}
