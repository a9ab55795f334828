/*
 * Stand-in for ExoPlayer r2.0's MergingMediaSource (stubs/, see the README): sources played
 * together; the first with a video gives it, and the first with a text track gives that.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.util.Arrays;

public final class MergingMediaSource implements MediaSource {

    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public Uri getVideoUri() {
        for (MediaSource source : mediaSources) {
            if (source.getVideoUri() != null) {
                return source.getVideoUri();
            }
        }
        return null;
    }

    @Override
    public Uri getTextUri() {
        for (MediaSource source : mediaSources) {
            if (source.getTextUri() != null) {
                return source.getTextUri();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return Arrays.toString(mediaSources);
    }
}
