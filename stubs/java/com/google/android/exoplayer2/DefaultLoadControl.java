/*
 * Stand-in for ExoPlayer r2.0's DefaultLoadControl (stubs/, see the README). Buffering is left to
 * android.media.MediaPlayer, so it holds nothing.
 */
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}
