/*
 * Stand-in for ExoPlayer r2.0's ExtractorMediaSource (stubs/, see the README): the video at a URI.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
                                Object eventListener) {
        this.uri = uri;
    }

    @Override
    public Uri getVideoUri() {
        return uri;
    }

    @Override
    public Uri getTextUri() {
        return null;
    }

    @Override
    public String toString() {
        return "video " + uri;
    }
}
