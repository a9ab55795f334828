/*
 * Stand-in for ExoPlayer r2.0's DefaultDataSourceFactory (stubs/, see the README): MediaPlayer
 * loads the media itself, so it holds nothing.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {

    public DefaultDataSourceFactory(Context context, Object transferListener,
                                    DefaultHttpDataSourceFactory baseDataSourceFactory) {
    }
}
