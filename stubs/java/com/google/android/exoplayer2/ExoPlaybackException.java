/*
 * Stand-in for ExoPlayer r2.0's ExoPlaybackException (stubs/, see the README): a playback failure
 * with the IOException that caused it.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(IOException cause) {
        super(cause);
    }
}
