/*
 * Video player abstraction used by the pager pages: it exposes the player view and its data, play,
 * pause and resume controls, and observers for fullscreen, network and progress events.
 */
package com.evtetec.ditec.fliksdk.internal.view;

import android.view.View;

import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoData;

import rx.Observer;

public interface FlikVideoView {

    /**
     * Playback start and completion events sent to the progress observer.
     */
    enum Progress {
        STARTED, COMPLETE
    }

    void destroyVideoView();
    FlikVideoData getVideoItem();
    View getVideoPlayerView();
    void pauseVideo();
    boolean pauseVideoView();
    void playVideo();
    boolean resumeVideoView();
    void setFragment(FlikVideoPageFragment flikVideoPageFragment);
    void setFullscreenObserver(Observer<FlikVideoViewMessage> observer);
    void setNetworkObserver(Observer<Void> observer);
    void setProgressObserver(Observer<FlikVideoView.Progress> observer);
}
