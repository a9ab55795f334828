/*
 * Stand-in for ExoPlayer r2.0's SingleSampleMediaSource (stubs/, see the README): a text track
 * (WebVTT captions) at a URI, which SimpleExoPlayer loads and shows through its text output.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class SingleSampleMediaSource implements MediaSource {

    private final Uri uri;
    private final Format format;

    public SingleSampleMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory, Format format,
                                   long durationUs) {
        this.uri = uri;
        this.format = format;
    }

    @Override
    public Uri getVideoUri() {
        return null;
    }

    @Override
    public Uri getTextUri() {
        return uri;
    }

    @Override
    public String toString() {
        return format.sampleMimeType + " " + uri;
    }
}
