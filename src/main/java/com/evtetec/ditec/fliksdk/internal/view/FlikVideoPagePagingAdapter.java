/*
 * Pages a carousel of video items repeated five times, making a new FlikVideoPageFragment for each
 * position. One FlikVideoView is passed between pages: when the pager picks a new primary page,
 * setPrimaryItem pops the player from the previous page and activatePrimaryItem gives it to the
 * new one with the stored observers and starts playback. popCurrentVideoView and restoreVideoView
 * let a caller take the player away and return it. A player returned for another position is kept
 * for the next primary page instead of being popped from the old one. The adapter also downloads
 * the parent data's image for the playing-now observer, and tags fullscreen messages from pages
 * with the primary position.
 */
package com.evtetec.ditec.fliksdk.internal.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.ViewGroup;

import com.evtetec.ditec.fliksdk.R;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoData;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoItem;
import com.evtetec.ditec.fliksdk.internal.service.FlikAssetCachingUtil;
import com.evtetec.ditec.fliksdk.internal.view.pager.FlikVideoPageStateAdapter;
import com.evtetec.diteccommon.net.HttpService;
import com.evtetec.diteccommon.util.AssetController;

import java.util.List;

import rx.Observer;
import rx.Subscriber;

public class FlikVideoPagePagingAdapter extends FlikVideoPageStateAdapter {
    private static final String TAG = "FVideoPagePagingAdapter";
    private final boolean isFullscreen;
    private final int totalCount;
    private final int initialIndex;
    @Nullable
    private FlikVideoPageFragment primaryItem;
    @Nullable
    private FlikVideoView videoView;
    private final List<FlikVideoItem> videoItems;
    private final FlikVideoData parent;
    private final AssetController assetController;
    @Nullable
    private final Activity activity;
    /**
     * The caller's observer; pages get the wrapper in the next field, which adds the primary
     * position to each message.
     */
    private Observer<Pair<FlikVideoViewMessage, Integer>> videoPagingAdapterFullscreenObserver;
    private Observer<FlikVideoViewMessage> videoPageFullscreenObserver;
    private Observer<FlikVideoView.Progress> progressObserver;
    private Observer<Void> networkObserver;
    private Observer<Bitmap> playingNowImgObserver;
    /**
     * One width fraction is used for every position; it stays 0 if no activity was given.
     */
    private float pageWidth;
    private int primaryPosition;
    /**
     * True after restoreVideoView at a position other than the current primary one, so the next
     * page change keeps this.videoView instead of popping the player from the old page.
     */
    private boolean videoViewRestored;

    FlikVideoPagePagingAdapter(@Nullable final Activity activity, @NonNull final FragmentManager fragmentManager,
                               @Nullable final FlikVideoView videoView, final FlikVideoData parent,
                               final int autoPlayIndex, final List<FlikVideoItem> videoItems, final boolean isFullscreen) {
        super(fragmentManager);
        this.activity = activity;
        this.parent = parent;
        this.videoItems = videoItems;
        this.isFullscreen = isFullscreen;
        // the item list is repeated across the pages so the carousel can be scrolled in both directions
        this.totalCount = 5 * this.videoItems.size();
        // Starts in the fourth copy of the list. For example, 4 items and autoPlayIndex 1 give 20
        // pages and a start at page 13, which is item 13 % 4 = 1. An empty list gives a count of 0.
        this.initialIndex = autoPlayIndex + 3 * this.videoItems.size();
        // primaryItem is still null here, so this only sets the page width.
        this.updateForOrientation();
        this.primaryItem = null;
        this.assetController = AssetController.newInstance(this.activity, HttpService.getInstance(), FlikAssetCachingUtil.getCacheDir(activity.getApplicationContext()));
        this.videoView = videoView;
    }

    /**
     * The order matters: the page forwards observers to the player only once it has one, so
     * setVideoView comes first, and updateVisibility then adds the player's view before playback
     * starts. primaryItem must be non-null.
     */
    private void activatePrimaryItem() {
        Log.d("FlikVideoPageFragment", "activatePrimaryItem() id:" + this.primaryItem.getVideoItem().getId());
        this.primaryItem.setVideoView(this.videoView);
        this.primaryItem.setFullscreenObserver(this.videoPageFullscreenObserver);
        this.primaryItem.setProgressObserver(this.progressObserver);
        this.primaryItem.setNetworkObserver(this.networkObserver);
        this.primaryItem.updateVisibility();
        if (this.videoView != null) {
            this.videoView.playVideo();
        }
    }

    /**
     * Runs only when both the parent data and an observer are present; it is called when the
     * observer is set and again when the first primary page appears.
     */
    private void loadPlayingNowImage() {
        final FlikVideoData videoData = this.parent;
        final Observer<Bitmap> downloadObserver = this.playingNowImgObserver;
        if (videoData != null && downloadObserver != null) {
            final Subscriber<Pair<Object, byte[]>> downloadSubscriber = new Subscriber<Pair<Object, byte[]>>() {
                public void onCompleted() {
                    downloadObserver.onCompleted();
                }

                public void onError(final Throwable throwable) {
                    downloadObserver.onError(throwable);
                }

                public void onNext(final Pair<Object, byte[]> pair) {
                    final byte[] data = pair.second;
                    // An exception while decoding, such as from null data, is logged and passed to
                    // the observer's onError.
                    try {
                        downloadObserver.onNext(BitmapFactory.decodeByteArray(data, 0, data.length));
                        downloadObserver.onCompleted();
                    }
                    catch (Throwable t) {
                        Log.e(TAG, "Error decoding video data image:" + videoData.getImageUrl(), t);
                        downloadObserver.onError(t);
                    }
                }
            };
            // The parent data object serves as the download's tag.
            this.assetController.loadAsset(videoData, videoData.getImageUrl(), true, downloadSubscriber);
        }
    }

    void destroy() {
        if (this.primaryItem != null) {
            this.primaryItem.onDestroyView();
        }
        if (this.assetController != null) {
            this.assetController.destroy();
        }
    }

    public int getCount() {
        return this.totalCount;
    }

    int getInitialIndex() {
        return this.initialIndex;
    }

    /**
     * The position is reduced modulo the list size, so position 6 with 4 items shows item 2; a new
     * fragment is made on each call.
     */
    public Fragment getItem(final int position) {
        return FlikVideoPageFragment.getInstance(this.parent, this.videoItems.get(position % this.videoItems.size()), this.isFullscreen);
    }

    public float getPageWidth(final int position) {
        return this.pageWidth;
    }

    void pause() {
        if (this.videoView != null) {
            this.videoView.pauseVideoView();
        }
    }

    @Nullable
    FlikVideoView popCurrentVideoView() {
        FlikVideoView popVideoView = null;
        if (this.primaryItem != null) {
            popVideoView = this.primaryItem.popVideoView();
        }
        if (this.primaryItem != null) {
            this.primaryItem.updateVisibility();
            this.primaryItem.setFullscreenObserver(null);
            this.primaryItem.setProgressObserver(null);
            this.primaryItem.setNetworkObserver(null);
        }
        return popVideoView;
    }

    void release() {
        if (this.videoView != null) {
            this.videoView.destroyVideoView();
        }
    }

    /**
     * When the position matches the current primary page, the player is activated at once.
     * Otherwise it waits for setPrimaryItem: with primary 13 and a restore at 14, the flag is set
     * and, when page 14 becomes primary, it gets this player without popping page 13.
     */
    void restoreVideoView(final FlikVideoView videoView, final int position) {
        this.videoView = videoView;
        this.videoViewRestored = (this.primaryPosition != position);
        if (!this.videoViewRestored) {
            this.activatePrimaryItem();
        }
    }

    void resume() {
        if (this.videoView != null) {
            this.videoView.resumeVideoView();
        }
    }

    void setFullscreenObserver(final Observer<Pair<FlikVideoViewMessage, Integer>> videoPagingAdapterFullscreenObserver) {
        this.videoPagingAdapterFullscreenObserver = videoPagingAdapterFullscreenObserver;
        // The primary position is read when each message arrives, so it names the page current at
        // that time; completion is not forwarded.
        this.videoPageFullscreenObserver = new Observer<FlikVideoViewMessage>() {
            public void onCompleted() {
            }

            public void onError(final Throwable t) {
                FlikVideoPagePagingAdapter.this.videoPagingAdapterFullscreenObserver.onError(t);
            }

            public void onNext(final FlikVideoViewMessage flikVideoViewMessage) {
                FlikVideoPagePagingAdapter.this.videoPagingAdapterFullscreenObserver.onNext(new Pair<FlikVideoViewMessage, Integer>(flikVideoViewMessage, FlikVideoPagePagingAdapter.this.primaryPosition));
            }
        };
        if (this.primaryItem != null) {
            this.primaryItem.setFullscreenObserver(this.videoPageFullscreenObserver);
        }
    }

    /**
     * Only stored; it reaches a page at the next activatePrimaryItem.
     */
    void setNetworkObserver(final Observer<Void> networkObserver) {
        this.networkObserver = networkObserver;
    }

    void setPlayingNowImageObserver(final Observer<Bitmap> playingNowImgObserver) {
        this.playingNowImgObserver = playingNowImgObserver;
        this.loadPlayingNowImage();
    }

    /**
     * The pager calls this repeatedly. The same page with no pending restore only refreshes its
     * visibility; a new page, or any page after a restore, takes over the player.
     */
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        super.setPrimaryItem(container, position, object);
        if (object instanceof FlikVideoPageFragment) {
            Log.d("FlikVideoPageFragment", "setPrimaryItem() position:" + position + " id:" + ((FlikVideoPageFragment)object).getVideoItem().getId() + " same:" + (this.primaryItem == object) + " pos:" + (this.primaryPosition == position));
            if (this.primaryItem == object && !this.videoViewRestored) {
                this.primaryItem.updateVisibility();
            }
            else {
                final FlikVideoPageFragment previousItem = this.primaryItem;
                this.primaryItem = (FlikVideoPageFragment)object;
                this.primaryPosition = position;
                // The first primary page starts the playing-now image download.
                if (previousItem == null) {
                    this.loadPlayingNowImage();
                }
                else {
                    // A restored view is already in this.videoView.
                    if (!this.videoViewRestored) {
                        this.videoView = previousItem.popVideoView();
                    }
                    this.videoViewRestored = false;
                    // The previous page has lost its player by now, so this makes it show its
                    // background image again.
                    previousItem.updateVisibility();
                    previousItem.setFullscreenObserver(null);
                    previousItem.setProgressObserver(null);
                    previousItem.setNetworkObserver(null);
                }
                this.activatePrimaryItem();
            }
        }
    }

    void setProgressObserver(final Observer<FlikVideoView.Progress> progressObserver) {
        this.progressObserver = progressObserver;
    }

    /**
     * Fullscreen pages fill the pager; otherwise the fraction comes from a string resource, and
     * Float.parseFloat throws if that text is not a number.
     */
    void updateForOrientation() {
        if (this.activity != null) {
            if (this.isFullscreen) {
                this.pageWidth = 1.0f;
            }
            else {
                this.pageWidth = Float.parseFloat(this.activity.getResources().getString(R.string.viewpager_adapter_page_width));
            }
        }
        if (this.primaryItem != null) {
            this.primaryItem.updateForOrientation();
        }
    }
}
