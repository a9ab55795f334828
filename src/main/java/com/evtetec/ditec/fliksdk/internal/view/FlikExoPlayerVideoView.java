/*
 * Wraps an ExoPlayer view that plays one page fragment's video at a time, with an optional WebVTT
 * subtitle track, and reports how far playback got. playVideo or resumeVideoView builds the player
 * on first use and prepares the current fragment's source, which emits STARTED and a start event.
 * From then on a one-second poll on an io-scheduler thread turns the position into 10% steps for
 * the tracker, then COMPLETE and an end event. A seek resets the step counters from the new
 * position. Pausing releases the player on API 23 and below, so the next resume rebuilds it and
 * starts the video from the beginning.
 */
package com.evtetec.ditec.fliksdk.internal.view;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.evtetec.ditec.fliksdk.analytics.FlikTracker;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoData;
import com.evtetec.ditec.fliksdk.internal.view.exoplayer.SimpleFlikExoPlayerView;
import com.evtetec.ditec.fliksdk.internal.view.exoplayer.SimpleFlikPlaybackControlView;
import com.evtetec.diteccommon.net.ConnectivityException;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FlikExoPlayerVideoView implements FlikVideoView, SimpleFlikPlaybackControlView.VisibilityListener {
    private static final String TAG = FlikExoPlayerVideoView.class.getSimpleName();

    /**
     * How long the controller stays up after interaction, passed to the view when a new player is
     * built.
     */
    private static final int CONTROLLER_SHOW_DURATION_MILLIS = 4000;
    /**
     * Delay after playVideo shows the controller before it is hidden again, unless the fragment
     * changed in the meantime.
     */
    private static final int INITIAL_CONTROLLER_SHOW_MILLIS = 3000;

    private final Activity activity;
    private final Handler playerHandler;
    private SimpleFlikExoPlayerView simpleExoPlayerView;
    private FlikVideoPageFragment currentFragment;
    private Subscription hideControllerSubscription;
    private Observer<FlikVideoView.Progress> progressObserver;
    private Subscription playerProgressSubscription;
    private final FlikExoPlayerEventListener exoPlayerEventListener;
    /**
     * True once the current fragment's source has been prepared; setFragment clears it when the
     * video item changes, so playVideo prepares again.
     */
    private boolean sourceStarted;
    /**
     * Highest position seen so far as a fraction of duration, from 0 to 1; a poll only reports
     * when the position passes it.
     */
    private float maxViewedProgress;
    /**
     * Number of 10% steps already sent to the tracker, from 0 to 9 in the loop; seeks can set it
     * directly.
     */
    private int lastProgressReported;
    private Observer<FlikVideoViewMessage> fullscreenObserver;
    private Observer<Void> networkObserver;

    FlikExoPlayerVideoView(Activity activity) {
        this.activity = activity;
        playerHandler = new Handler(Looper.getMainLooper());
        exoPlayerEventListener = new FlikExoPlayerEventListener();
    }

    /**
     * Runs once a second from the interval subscription; reads duration and position, reports any
     * newly passed 10% steps, and on reaching the end fires COMPLETE, the end event, and stops
     * polling.
     */
    private void checkPlayerProgress() {
        ExoPlayer player = simpleExoPlayerView != null
                ? simpleExoPlayerView.getPlayer()
                : null;
        long duration = player == null ? 0 : player.getDuration();
        long currentProgress = player == null ? 0 : player.getCurrentPosition();

        // Skips polls before the duration is known or playback has moved, so no division by zero
        // and no 0% report.
        if (duration > 0 && currentProgress > 0) {
            float progressPercentile = (float) currentProgress / duration;
            Log.d(TAG, "currentProgress: " + progressPercentile);
            if (progressPercentile > maxViewedProgress) {
                // Truncates to a whole step: at 45 s of 100 s the fraction is 0.45 and this gives
                // 4, so with nothing reported yet the loop sends 10, 20, 30 and 40 and leaves the
                // counter at 4.
                int normalizedProgress = (int) (progressPercentile / 0.1f);
                Log.d(TAG, "normalizedProgress: " + normalizedProgress);
                // Counts lastProgressReported up to normalizedProgress, one tracker call per step.
                // Steps 1 to 9 are reported, also when a poll jumps to the end; step 10 is left to
                // the completion branch below.
                while (Math.min(normalizedProgress, 9) > lastProgressReported) {
                    if (normalizedProgress > 0) {
                        FlikTracker.videoProgress(activity, currentFragment.getVideoItemParent(), currentFragment.getVideoItem(), (lastProgressReported + 1) * 10);
                        lastProgressReported++;
                    }
                }
                // Only a fraction of 1.0 or more gives 10 here, so completion needs the position
                // to reach the full duration.
                if (normalizedProgress >= 10) {
                    if (progressObserver != null) {
                        progressObserver.onNext(Progress.COMPLETE);
                    }
                    FlikTracker.videoEnd(activity, currentFragment.getVideoItemParent(), currentFragment.getVideoItem());
                    stopPlayerProgressObserver();
                }
                // Recorded after the loop so a later poll at the same or an earlier position does
                // nothing.
                maxViewedProgress = progressPercentile;
            }
        }
    }

    /**
     * Returns the shared view, building a new player with play-when-ready set only when none
     * exists; the track selector is created on every call but used only for a new player.
     */
    private SimpleFlikExoPlayerView getPlayerInstance(Activity activity,
                                                      Handler handler,
                                                      FlikExoPlayerEventListener exoPlayerEventListener,
                                                      SimpleFlikPlaybackControlView.VisibilityListener visibilityListener) {

        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(handler, null);

        if (simpleExoPlayerView == null) {
            SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(activity, trackSelector, new DefaultLoadControl());
            player.setPlayWhenReady(true);
            simpleExoPlayerView = new SimpleFlikExoPlayerView(activity);
            simpleExoPlayerView.setPlayer(player);
            simpleExoPlayerView.setControlShowDurationMs(CONTROLLER_SHOW_DURATION_MILLIS);
        }
        simpleExoPlayerView.setControllerVisibilityListener(visibilityListener);
        // Both callers reach this only after the view was null, so each new player gets the
        // listener once.
        simpleExoPlayerView.getPlayer().addListener(exoPlayerEventListener);
        return simpleExoPlayerView;
    }

    private void playSource() {
        // The video URL comes from the current fragment, so setFragment must have been called
        // first.
        Uri videoUri = Uri.parse(currentFragment.getVideoItem().getVideoUrl());
        DefaultDataSourceFactory dataSource = new DefaultDataSourceFactory(activity, null,
                new DefaultHttpDataSourceFactory("FlikSDK", null));
        MediaSource videoSource = new ExtractorMediaSource(videoUri, dataSource, new DefaultExtractorsFactory(),
                new Handler(), null);
        boolean captionsAvailable = false;
        MediaSource sourceWithSubs = videoSource;
        if (currentFragment.getVideoItem().getSubtitleUrl() != null) {
            Uri subUri = Uri.parse(currentFragment.getVideoItem().getSubtitleUrl());
            Format subtitleFormat = Format.createTextSampleFormat(
                    null, "text/vtt", null, Format.NO_VALUE, 1, "se", null, 0L);
            MediaSource subtitleSource = new SingleSampleMediaSource(subUri, dataSource, subtitleFormat, 0L);
            // With a subtitle URL the video and the single WebVTT sample are played together as
            // one merged source; without one the plain video source is used and captions are
            // reported unavailable.
            sourceWithSubs = new MergingMediaSource(videoSource, subtitleSource);
            captionsAvailable = true;
        }
        simpleExoPlayerView.setHasCaptions(captionsAvailable);
        // Both flags true reset position and player state, so every call starts the video from the
        // beginning.
        simpleExoPlayerView.getPlayer().prepare(sourceWithSubs, true, true);
        // Counters are reset together with sourceStarted, so progress is tracked afresh for each
        // preparation.
        maxViewedProgress = 0;
        sourceStarted = true;
        lastProgressReported = 0;
        FlikTracker.videoStart(activity, currentFragment.getVideoItemParent(), currentFragment.getVideoItem());
        if (progressObserver != null) {
            progressObserver.onNext(Progress.STARTED);
        }
    }

    /**
     * After this the view field is null, so the next playVideo or resumeVideoView builds a new
     * player.
     */
    private void releasePlayer() {
        stopPlayerProgressObserver();
        if (simpleExoPlayerView != null) {
            simpleExoPlayerView.getPlayer().release();
        }
        simpleExoPlayerView = null;
    }

    /**
     * The null check keeps a single polling subscription however often this is called.
     */
    private void startPlayerProgressObserver() {
        if (playerProgressSubscription == null) {
            playerProgressSubscription = Observable.interval(1, TimeUnit.SECONDS, Schedulers.io())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            checkPlayerProgress();
                        }
                    });
        }
    }

    private void stopPlayerProgressObserver() {
        if (playerProgressSubscription != null) {
            playerProgressSubscription.unsubscribe();
        }
        playerProgressSubscription = null;
    }

    /**
     * Called on a position discontinuity such as a seek; sets both counters from the new position
     * so steps are not reported for the skipped part. Seeking to 72 s of 100 s gives 0.72 and step
     * 7, so the next report is 80. Seeking back to 15 s gives step 1, so steps 20 onward are
     * reported again.
     */
    private void updateProgressMonitors() {
        ExoPlayer player = simpleExoPlayerView != null
                ? simpleExoPlayerView.getPlayer()
                : null;
        long duration = player == null ? 0 : player.getDuration();
        long currentProgress = player == null ? 0 : player.getCurrentPosition();

        if (duration > 0 && currentProgress > 0) {
            maxViewedProgress = (float) currentProgress / duration;
            lastProgressReported = (int) (maxViewedProgress / 0.1f);
            Log.d(TAG, "updateProgressMonitors(): maxViewedProgress: " + maxViewedProgress
                    + " lastProgressReported:" + lastProgressReported);
        }
        // Restarts polling, which the completion branch may have stopped.
        startPlayerProgressObserver();
    }

    @Override
    public void destroyVideoView() {
        releasePlayer();
        stopPlayerProgressObserver();
    }

    @Override
    public FlikVideoData getVideoItem() {
        return currentFragment.getVideoItem();
    }

    @Override
    public View getVideoPlayerView() {
        return simpleExoPlayerView;
    }

    @Override
    public void onCaptionsClicked() {
        simpleExoPlayerView.toggleCaptions();
    }

    @Override
    public void onFullscreenClicked() {
        if (fullscreenObserver != null) {
            FlikVideoViewMessage message = new FlikVideoViewMessage.Builder()
                    .videoPageFragment(currentFragment)
                    .videoView(this)
                    .build();
            fullscreenObserver.onNext(message);
        }
    }

    @Override
    public void onSoundClicked() {
        simpleExoPlayerView.toggleSound();
    }

    @Override
    public void onVisibilityChange(int visibility) {
        currentFragment.showText(visibility);
    }

    @Override
    public void pauseVideo() {
        if (simpleExoPlayerView != null) {
            simpleExoPlayerView.getPlayer().setPlayWhenReady(false);
        }
    }

    @Override
    public boolean pauseVideoView() {
        // On API 23 and below the player is released; above it, it is only paused. The returned
        // flag tells the caller which happened.
        boolean releasePlayer = false;
        if (Util.SDK_INT <= 23) {
            releasePlayer();
            releasePlayer = true;
        } else {
            pauseVideo();
        }
        stopPlayerProgressObserver();
        return releasePlayer;
    }

    @Override
    public void playVideo() {
        // Cancels a pending hide from an earlier call so it cannot hide the controller shown by
        // this one.
        if (hideControllerSubscription != null) {
            hideControllerSubscription.unsubscribe();
            hideControllerSubscription = null;
        }
        if (simpleExoPlayerView == null) {
            simpleExoPlayerView = getPlayerInstance(activity, playerHandler, exoPlayerEventListener, this);
        }
        if (!sourceStarted) {
            playSource();
        }

        // Captured so the delayed hide can check that the user is still on the same fragment.
        final FlikVideoPageFragment fragmentHideController = currentFragment;
        hideControllerSubscription = Observable.create(new Observable.OnSubscribe<FlikVideoPageFragment>() {
            @Override
            public void call(Subscriber<? super FlikVideoPageFragment> subscriber) {
                if (simpleExoPlayerView != null) {
                    simpleExoPlayerView.showController();
                }
                subscriber.onNext(fragmentHideController);
                subscriber.onCompleted();
            }
        }).observeOn(Schedulers.trampoline())
                .delay(INITIAL_CONTROLLER_SHOW_MILLIS, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.trampoline())
                .subscribe(new Action1<FlikVideoPageFragment>() {
                    @Override
                    public void call(FlikVideoPageFragment hideControllerFragment) {
                        // Fires after the 3000 ms delay, off the main thread, so the hide is
                        // posted to the UI thread and only if the fragment has not changed since.
                        if (hideControllerFragment == currentFragment && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (simpleExoPlayerView != null) {
                                        simpleExoPlayerView.hideController();
                                    }
                                }
                            });
                        }
                    }
                });
        startPlayerProgressObserver();
    }

    @Override
    public boolean resumeVideoView() {
        boolean recreate = false;
        // A released player is rebuilt and its source prepared from the start, and true is
        // returned; otherwise the existing player simply resumes.
        if (simpleExoPlayerView == null) {
            simpleExoPlayerView = getPlayerInstance(activity, playerHandler, exoPlayerEventListener, FlikExoPlayerVideoView.this);
            recreate = true;
            playSource();
        } else {
            simpleExoPlayerView.getPlayer().setPlayWhenReady(true);
        }
        simpleExoPlayerView.showController();
        startPlayerProgressObserver();
        return recreate;
    }

    @Override
    public void setFragment(FlikVideoPageFragment currentFragment) {
        // Video items are compared by reference; only a different item clears sourceStarted, so
        // passing a fragment for the same item keeps the prepared source.
        if (this.currentFragment != null && this.currentFragment.getVideoItem() != currentFragment.getVideoItem()) {
            sourceStarted = false;
        }
        this.currentFragment = currentFragment;
    }

    @Override
    public void setFullscreenObserver(Observer<FlikVideoViewMessage> fullscreenObserver) {
        this.fullscreenObserver = fullscreenObserver;
    }

    @Override
    public void setNetworkObserver(Observer<Void> networkObserver) {
        this.networkObserver = networkObserver;
    }

    @Override
    public void setProgressObserver(Observer<FlikVideoView.Progress> progressObserver) {
        this.progressObserver = progressObserver;
    }

    private class FlikExoPlayerEventListener implements ExoPlayer.EventListener {

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (networkObserver != null) {
                // Only errors caused by an IOException reach the network observer, as a
                // ConnectivityException; other playback errors are ignored here.
                if (error.getCause() instanceof IOException) {
                    networkObserver.onError(new ConnectivityException("Error playing video"));
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        }

        @Override
        public void onPositionDiscontinuity() {
            // A seek or other position jump resets the progress counters from the new position.
            updateProgressMonitors();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }
    }
}
