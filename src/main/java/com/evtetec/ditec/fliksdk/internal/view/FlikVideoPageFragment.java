/*
 * Shows one video item as a carousel page. Until a shared FlikVideoView is handed in, the page
 * shows a downloaded background image; after that it shows the player and the title instead. The
 * adapter moves one player between pages: setVideoView marks a new player and updateVisibility
 * adds it to the container, while popVideoView removes it and returns it. Observers stored here
 * are forwarded to the player when one is present, so the adapter sets the player before the
 * observers. The arguments bundle and the saved state use the same three keys, and setArguments
 * fills the fields at once, so the item is known before onCreateView runs.
 */
package com.evtetec.ditec.fliksdk.internal.view;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtetec.ditec.fliksdk.R;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoData;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoItem;
import com.evtetec.ditec.fliksdk.internal.service.FlikAssetCachingUtil;
import com.evtetec.diteccommon.net.ConnectivityException;
import com.evtetec.diteccommon.net.HttpService;
import com.evtetec.diteccommon.util.AssetController;

import rx.Observer;
import rx.Subscriber;

public class FlikVideoPageFragment extends Fragment {
    private static final String TAG = FlikVideoPageFragment.class.getSimpleName();
    private FlikVideoData parent;
    private FlikVideoItem videoItem;
    /**
     * Set by onResume, popVideoView and setVideoView so that the next updateVisibility reapplies
     * the view state.
     */
    private boolean visibilityNeedsUpdate;
    private ViewGroup videoPlayerContainer;
    private TextView videoPlayerTextView;
    private ImageView videoPlayerImage;
    private boolean textVisible;
    @Nullable
    private FlikVideoView videoPlayerView;
    /**
     * True while a newly set player's view still has to be added to the container;
     * updateVisibility clears it when it adds the view.
     */
    private boolean videoPlayerViewUpdated;
    private AssetController assetController;
    private boolean isFullscreen;
    private Observer<FlikVideoViewMessage> fullscreenObserver;
    private Observer<FlikVideoView.Progress> progressObserver;
    private Observer<Void> networkObserver;
    private boolean loadingVideoBackgroundImage;
    /**
     * Set in onPause from the negated result of pauseVideoView, and read once by onResume to
     * decide whether to resume the player.
     */
    private boolean playerSaved;

    /**
     * The keys must match setLocalVars and onSaveInstanceState, which read and write the same
     * three entries.
     */
    private static Bundle getBundle(final FlikVideoData videoData, final FlikVideoItem videoItem, final boolean isFullscreen) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("parent", videoData);
        bundle.putParcelable("video_item", videoItem);
        bundle.putBoolean("is_fullscreen", isFullscreen);
        return bundle;
    }

    /**
     * Because setArguments also fills the fields, getVideoItem and getVideoItemParent work right
     * after this returns, before any view exists.
     */
    public static FlikVideoPageFragment getInstance(final FlikVideoData videoData, final FlikVideoItem videoItem, final boolean isFullscreen) {
        final FlikVideoPageFragment instance = new FlikVideoPageFragment();
        instance.setArguments(getBundle(videoData, videoItem, isFullscreen));
        return instance;
    }

    /**
     * The flag lets only one load start until stopLoadVideoBackgroundImage or onDestroyView clears
     * it. Finishing or failing a load leaves it set, so later image-state updates do not start
     * another download.
     */
    private void loadVideoBackgroundImage(final ImageView videoPlayerImage) {
        synchronized(this) {
            if (this.loadingVideoBackgroundImage) {
                return;
            }
            this.loadingVideoBackgroundImage = true;
        }
        // Results are matched to the image view by identity, so a result tagged with another view,
        // or with null or empty data, is dropped.
        final Subscriber<Pair<Object, byte[]>> downloadSubscriber = new Subscriber<Pair<Object, byte[]>>() {
            public void onCompleted() {
            }

            public void onError(final Throwable throwable) {
                // Only connectivity failures reach the network observer; other download errors are
                // ignored.
                if (FlikVideoPageFragment.this.networkObserver != null && throwable instanceof ConnectivityException) {
                    FlikVideoPageFragment.this.networkObserver.onError(throwable);
                }
            }

            public void onNext(final Pair<Object, byte[]> pair) {
                final Object tag = pair.first;
                final byte[] data = pair.second;
                if (tag != null && tag == videoPlayerImage && data != null && data.length >= 1) {
                    final ImageView imageView = (ImageView)tag;
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        // The bitmap is set through the activity's UI thread, since the subscriber
                        // may be called on another thread.
                        FlikVideoPageFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }
        };
        // The image view is passed as the tag that comes back as pair.first and is checked in
        // onNext.
        this.assetController.loadAsset(videoPlayerImage, this.videoItem.getImageUrl(), true, downloadSubscriber);
    }

    /**
     * Bundle.getBoolean returns false for a missing key, and a missing parcelable leaves the field
     * null.
     */
    private void setLocalVars(final Bundle bundle) {
        this.parent = (FlikVideoData)bundle.get("parent");
        this.videoItem = (FlikVideoItem)bundle.get("video_item");
        this.isFullscreen = bundle.getBoolean("is_fullscreen");
    }

    /**
     * Cancels the load keyed by the image view and clears the flag, so a later updateVisibility
     * without a player can download again.
     */
    private void stopLoadVideoBackgroundImage() {
        this.assetController.remove(this.videoPlayerImage);
        this.loadingVideoBackgroundImage = false;
    }

    public FlikVideoItem getVideoItem() {
        return this.videoItem;
    }

    public FlikVideoData getVideoItemParent() {
        return this.parent;
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, final Bundle savedInstanceState) {
        // videoItem is already set here by setArguments, even before setLocalVars runs on the next
        // line.
        Log.d(FlikVideoPageFragment.TAG, "onCreateView: id:" + this.videoItem.getId());
        // After recreation the saved state takes precedence over the original arguments.
        this.setLocalVars(savedInstanceState == null ? this.getArguments() : savedInstanceState);
        final FrameLayout frameLayout = (FrameLayout)layoutInflater.inflate(R.layout.com_evtetec_ditec_fliksdk_fragment_video_page, container, false);
        this.videoPlayerImage = (ImageView)frameLayout.findViewById(R.id.video_player_background_image);
        // Starts with the background image shown and the player container hidden until
        // updateVisibility attaches a player.
        this.videoPlayerImage.setVisibility(View.VISIBLE);
        this.videoPlayerContainer = (ViewGroup)frameLayout.findViewById(R.id.video_player_container);
        this.videoPlayerContainer.setVisibility(View.INVISIBLE);
        this.videoPlayerTextView = (TextView)frameLayout.findViewById(R.id.video_player_textview);
        // A new controller is made for each created view and destroyed in onDestroyView.
        this.assetController = AssetController.newInstance(this.getActivity(), HttpService.getInstance(), FlikAssetCachingUtil.getCacheDir(this.getActivity().getApplicationContext()));
        // Must run after the text view lookup above, since it sets that view's text size.
        this.updateForOrientation();
        return frameLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(FlikVideoPageFragment.TAG, "onDestroyView(): id:" + this.videoItem.getId());
        if (this.assetController != null) {
            this.assetController.destroy();
        }
        // The destroyed controller ends the load, so a recreated view may start a new one.
        this.loadingVideoBackgroundImage = false;
    }

    public void onPause() {
        super.onPause();
        Log.d(FlikVideoPageFragment.TAG, "onPause(): id:" + this.videoItem.getId() + " videoPlayerView:" + this.videoPlayerView);
        if (this.videoPlayerView != null) {
            this.playerSaved = !this.videoPlayerView.pauseVideoView();
        }
    }

    public void onResume() {
        super.onResume();
        Log.d(FlikVideoPageFragment.TAG, "onResume(): id:" + this.videoItem.getId() + " videoPlayerView:" + this.videoPlayerView);
        // Resumes only when onPause recorded a saved player; clearing the flag afterwards stops a
        // second onResume from resuming again.
        if (this.playerSaved && this.videoPlayerView != null) {
            this.videoPlayerViewUpdated = this.videoPlayerView.resumeVideoView();
        }
        this.playerSaved = false;
        // Forces updateVisibility to act even if nothing changed while paused.
        this.visibilityNeedsUpdate = true;
        this.updateVisibility();
    }

    /**
     * Mirrors getBundle, so setLocalVars reads the same keys on recreation.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        bundle.putParcelable("parent", this.parent);
        bundle.putParcelable("video_item", this.videoItem);
        bundle.putBoolean("is_fullscreen", this.isFullscreen);
    }

    @Nullable
    FlikVideoView popVideoView() {
        Log.d(FlikVideoPageFragment.TAG, "popVideoView(): id:" + this.videoItem.getId());
        final FlikVideoView videoPlayerView = this.videoPlayerView;
        if (this.videoPlayerContainer != null && videoPlayerView != null && videoPlayerView.getVideoPlayerView() != null) {
            this.videoPlayerContainer.removeView(videoPlayerView.getVideoPlayerView());
        }
        this.visibilityNeedsUpdate = true;
        this.videoPlayerView = null;
        return videoPlayerView;
    }

    /**
     * Keeps the fields in step with the arguments for every caller, not only getInstance.
     */
    public void setArguments(final Bundle bundle) {
        super.setArguments(bundle);
        this.setLocalVars(bundle);
    }

    /**
     * Wraps the outer observer so that only messages for this item and this player, on a page that
     * is not fullscreen, go through. On such a message the page pops its player, forwards the
     * message and clears all three observers. Since the player has just been popped, those setters
     * only clear this page's fields. A null outer observer removes the wrapper from the player.
     */
    void setFullscreenObserver(final Observer<FlikVideoViewMessage> fullscreenObserver) {
        this.fullscreenObserver = fullscreenObserver;
        if (this.videoPlayerView != null) {
            if (this.fullscreenObserver != null) {
                this.videoPlayerView.setFullscreenObserver(new Observer<FlikVideoViewMessage>() {
                    public void onCompleted() {
                    }

                    public void onError(final Throwable t) {
                    }

                    public void onNext(final FlikVideoViewMessage flikVideoViewMessage) {
                        if (FlikVideoPageFragment.this.videoItem == flikVideoViewMessage.videoItem && FlikVideoPageFragment.this.videoPlayerView == flikVideoViewMessage.videoView && !FlikVideoPageFragment.this.isFullscreen && FlikVideoPageFragment.this.fullscreenObserver != null) {
                            if (FlikVideoPageFragment.this.videoPlayerView == flikVideoViewMessage.videoView) {
                                FlikVideoPageFragment.this.popVideoView();
                            }
                            FlikVideoPageFragment.this.fullscreenObserver.onNext(flikVideoViewMessage);
                            FlikVideoPageFragment.this.setProgressObserver(null);
                            FlikVideoPageFragment.this.setNetworkObserver(null);
                            FlikVideoPageFragment.this.setFullscreenObserver(null);
                        }
                    }
                });
            }
            else {
                this.videoPlayerView.setFullscreenObserver(null);
            }
        }
    }

    /**
     * Applied to the player only if one is present now; setVideoView does not reapply it, so
     * callers set it after the player.
     */
    void setNetworkObserver(final Observer<Void> networkObserver) {
        this.networkObserver = networkObserver;
        if (this.videoPlayerView != null) {
            this.videoPlayerView.setNetworkObserver(this.networkObserver);
        }
    }

    void setProgressObserver(final Observer<FlikVideoView.Progress> progressObserver) {
        this.progressObserver = progressObserver;
        if (this.videoPlayerView != null) {
            this.videoPlayerView.setProgressObserver(this.progressObserver);
        }
    }

    /**
     * Setting the same player again changes nothing. A different player is marked as updated, so
     * the next updateVisibility adds its view to the container. setFragment is called when no
     * player was held or the held one belongs to another item.
     */
    void setVideoView(final FlikVideoView videoPlayerView) {
        Log.d(FlikVideoPageFragment.TAG, "setVideoView(): id:" + this.videoItem.getId());
        if (this.videoPlayerView != videoPlayerView) {
            if (this.videoPlayerView == null || this.videoPlayerView.getVideoItem() != this.videoItem) {
                videoPlayerView.setFragment(this);
            }
            this.videoPlayerView = videoPlayerView;
            this.videoPlayerViewUpdated = true;
            this.visibilityNeedsUpdate = true;
        }
    }

    void showText(final int visibility) {
        // The choice is kept so updateVisibility can reapply it.
        this.textVisible = (visibility == View.VISIBLE);
        if (this.videoPlayerTextView != null) {
            this.videoPlayerTextView.setVisibility(visibility);
        }
    }

    void updateForOrientation() {
        // Pixels, matching getDimension, which returns pixels. The text view must already exist,
        // so this is only valid after onCreateView.
        this.videoPlayerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.carousel_item_title_font_size));
    }

    /**
     * Has two states. With no player and nothing pending, the container and the title are hidden,
     * and the background image is loaded and shown. Otherwise the player's view is added once, the
     * container is shown, the image load is stopped and the image is hidden, and the title is set
     * with the visibility last chosen by showText. For example, after setVideoView(v) the updated
     * flag is true, so the second branch adds v's view and clears the flag.
     */
    void updateVisibility() {
        if (this.visibilityNeedsUpdate || this.videoPlayerViewUpdated) {
            Log.d(FlikVideoPageFragment.TAG, "updateVisibility(): id:" + this.videoItem.getId() + " videoPlayerView:" + (this.videoPlayerView != null) + " videoPlayerViewUpdated:" + this.videoPlayerViewUpdated + " container:" + (this.videoPlayerContainer != null));
            int updatedViews = 0;
            // A player that was popped before it was added still counts as pending here, so the
            // page stays in the player state until the flag is cleared.
            if (this.videoPlayerView == null && !this.videoPlayerViewUpdated) {
                if (this.videoPlayerContainer != null) {
                    this.videoPlayerContainer.setVisibility(View.INVISIBLE);
                    ++updatedViews;
                }
                if (this.videoPlayerImage != null) {
                    this.loadVideoBackgroundImage(this.videoPlayerImage);
                    this.videoPlayerImage.setVisibility(View.VISIBLE);
                    ++updatedViews;
                }
                if (this.videoPlayerTextView != null) {
                    this.videoPlayerTextView.setVisibility(View.INVISIBLE);
                    ++updatedViews;
                }
            }
            else {
                if (this.videoPlayerContainer != null) {
                    // The flag is cleared before the view is added, so later calls do not add the
                    // same view twice.
                    if (this.videoPlayerView != null && this.videoPlayerView.getVideoPlayerView() != null && this.videoPlayerViewUpdated) {
                        this.videoPlayerViewUpdated = false;
                        this.videoPlayerContainer.addView(this.videoPlayerView.getVideoPlayerView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    this.videoPlayerContainer.setVisibility(View.VISIBLE);
                    ++updatedViews;
                }
                if (this.videoPlayerImage != null) {
                    // Cancels any download still in progress so it cannot fill the image while the
                    // player is showing.
                    this.stopLoadVideoBackgroundImage();
                    this.videoPlayerImage.setVisibility(View.INVISIBLE);
                    ++updatedViews;
                }
                if (this.videoPlayerTextView != null) {
                    this.videoPlayerTextView.setText(this.videoItem.getTitle());
                    this.videoPlayerTextView.setVisibility(this.textVisible ? View.VISIBLE : View.INVISIBLE);
                    ++updatedViews;
                }
            }
            this.visibilityNeedsUpdate = (updatedViews == 3);
        }
    }
}
