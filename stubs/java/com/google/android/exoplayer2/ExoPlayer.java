/*
 * Stand-in for ExoPlayer r2.0's ExoPlayer interface (stubs/, see the README): the members the
 * Flik player view calls.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer {

    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onLoadingChanged(boolean isLoading);

        void onPlayerError(ExoPlaybackException error);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPositionDiscontinuity();

        void onTimelineChanged(Timeline timeline, Object manifest);
    }

    void addListener(EventListener listener);

    long getCurrentPosition();

    /**
     * @return the duration in milliseconds, or a negative value while it is unknown
     */
    long getDuration();

    void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);

    void release();

    void seekTo(long positionMs);

    void setPlayWhenReady(boolean playWhenReady);
}
