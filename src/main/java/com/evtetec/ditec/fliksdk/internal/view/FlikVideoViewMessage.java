/*
 * Carries a video view together with the parent and item data of the page that showed it, so a
 * receiver can move that view elsewhere. The builder reads both data values from the page fragment
 * when build is called.
 */
package com.evtetec.ditec.fliksdk.internal.view;

import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoData;

public class FlikVideoViewMessage {

    public FlikVideoData videoItemParent;
    public FlikVideoData videoItem;
    public FlikVideoView videoView;

    private FlikVideoViewMessage(FlikVideoData videoItemParent,
                              FlikVideoData videoItem, FlikVideoView videoView) {
        this.videoItemParent = videoItemParent;
        this.videoItem = videoItem;
        this.videoView = videoView;
    }

    static class Builder {

        FlikVideoPageFragment pageFragment;
        FlikVideoView view;

        /**
         * Both setters must run before build, because build reads from the page fragment.
         */
        FlikVideoViewMessage build() {
            return new FlikVideoViewMessage(pageFragment.getVideoItemParent(),
                    pageFragment.getVideoItem(), view);
        }

        Builder videoPageFragment(FlikVideoPageFragment fragment) {
            pageFragment = fragment;
            return this;
        }

        Builder videoView(FlikVideoView view) {
            this.view = view;
            return this;
        }
    }
}
