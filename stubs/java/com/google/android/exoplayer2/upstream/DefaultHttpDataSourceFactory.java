/*
 * Stand-in for ExoPlayer r2.0's DefaultHttpDataSourceFactory (stubs/, see the README): MediaPlayer
 * loads the media itself, so it holds nothing.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory {

    public DefaultHttpDataSourceFactory(String userAgent, Object transferListener) {
    }
}
