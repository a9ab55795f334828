/*
 * Shows one video item in a platform VideoView, with its background image as a placeholder while
 * the video is not visible. The item is passed through the arguments bundle and saved in the
 * instance state under the same key, and onCreateView reads it back from whichever is present.
 * Playback starts only when the fragment is visible, resumed and marked active with setActive.
 * Becoming hidden rewinds the video to the start, while onPause and setActive(false) only pause
 * it.
 */
package com.evtetec.ditec.fliksdk.internal.view;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.evtetec.ditec.fliksdk.R;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoItem;
import com.evtetec.ditec.fliksdk.internal.service.FlikAssetCachingUtil;
import com.evtetec.diteccommon.net.HttpService;
import com.evtetec.diteccommon.util.AssetController;

import rx.Subscriber;

public class FlikVideoFragment extends Fragment {
    private final static String TAG = FlikVideoFragment.class.getSimpleName();

    private boolean fragmentReadyToPlay;
    private boolean isActive;
    private VideoView videoPlayer;
    private ImageView videoPlayerImage;
    private FlikVideoItem videoItem;
    private AssetController assetController;

    /**
     * Stores the item under "video_item"; setLocalVars and onSaveInstanceState use the same key.
     */
    private static Bundle getBundle(FlikVideoItem videoItem) {
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putParcelable("video_item", videoItem);
        return fragmentBundle;
    }

    public static FlikVideoFragment getInstance(FlikVideoItem videoItem) {
        FlikVideoFragment fragment = new FlikVideoFragment();
        fragment.setArguments(getBundle(videoItem));
        return fragment;
    }

    private void loadVideoBackgroundImage(final ImageView imageView) {
        Subscriber<Pair<Object, byte[]>> subscriber = new Subscriber<Pair<Object, byte[]>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Pair<Object, byte[]> pair) {
                Object tagObject = pair.first;
                byte[] data = pair.second;
                // Applies the bytes only when the result is tagged with this fragment's current
                // item, compared by reference, and is non-empty; this drops results meant for
                // another item.
                if (tagObject != null && videoItem == tagObject && data != null && data.length >= 1) {
                    final Bitmap imageBmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (imageBmp != null) {
                        // The image is set on the UI thread because the subscriber may be called
                        // from another thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(imageBmp);
                            }
                        });
                    }
                }
            }
        };
        // The item itself is passed as the tag that onNext checks.
        assetController.loadAsset(videoItem, videoItem.getImageUrl(), true, subscriber);
    }

    private void setLocalVars(Bundle bundle) {
        videoItem = (FlikVideoItem) bundle.get("video_item");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved state takes precedence over the original arguments when the view is rebuilt.
        setLocalVars(savedInstanceState == null ? getArguments() : savedInstanceState);
        View view = inflater.inflate(R.layout.com_evtetec_ditec_fliksdk_fragment_video, container, false);
        videoPlayerImage = (ImageView) view.findViewById(R.id.video_player_background_image);
        videoPlayer = (VideoView) view.findViewById(R.id.video_player_container);
        videoPlayer.setVideoURI(Uri.parse(videoItem.getVideoUrl()));
        videoPlayer.setZOrderOnTop(true);

        // A new controller is made per view and destroyed in onDestroyView.
        assetController = AssetController.newInstance(getActivity(), HttpService.getInstance(), FlikAssetCachingUtil.getCacheDir(getActivity().getApplicationContext()));

        // Each new view starts unplayed.
        fragmentReadyToPlay = false;
        loadVideoBackgroundImage(videoPlayerImage);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (assetController != null) {
            assetController.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The placeholder is always shown, but the video is paused and hidden only if it was
        // playing; the position is kept.
        videoPlayerImage.setVisibility(View.VISIBLE);
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
            videoPlayer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoPlayer != null) {
            // Readiness is recomputed only once a view exists; before that it keeps its last
            // value.
            fragmentReadyToPlay = isVisible() && isResumed();
        }
        if (fragmentReadyToPlay && isActive) {
            videoPlayer.setVisibility(View.VISIBLE);
            // start() plays a new video and continues a paused one where it was; resume() would
            // reopen it.
            videoPlayer.start();
            if (videoPlayerImage != null) {
                videoPlayerImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("video_item", videoItem);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Records the active flag even before a view exists, so a later onResume or visibility change
     * can start playback; with a view it starts or pauses immediately and swaps the video and
     * placeholder.
     */
    public void setActive(boolean active) {
        isActive = active;
        if (videoPlayer != null) {
            if (active) {
                videoPlayer.start();
                videoPlayer.setVisibility(View.VISIBLE);
                if (videoPlayerImage != null) {
                    videoPlayerImage.setVisibility(View.INVISIBLE);
                }
            } else {
                if (videoPlayerImage != null) {
                    videoPlayerImage.setVisibility(View.VISIBLE);
                }
                videoPlayer.pause();
                videoPlayer.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reading the item here makes it available before any view is created.
        setLocalVars(args);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (videoPlayer != null) {
            // Visible alone is not enough: a hint that arrives before onResume leaves this false,
            // and onResume starts the video later.
            fragmentReadyToPlay = isVisibleToUser && isResumed();
        }
        if (fragmentReadyToPlay && isActive) {
            videoPlayer.start();
            videoPlayer.setVisibility(View.VISIBLE);
            if (videoPlayerImage != null) {
                videoPlayerImage.setVisibility(View.INVISIBLE);
            }
        } else {
            if (videoPlayerImage != null) {
                videoPlayerImage.setVisibility(View.VISIBLE);
            }
            if (videoPlayer != null) {
                videoPlayer.setVisibility(View.INVISIBLE);
                videoPlayer.pause();
                // Hiding the fragment rewinds to the start, so the next showing plays from the
                // beginning, unlike a pause.
                videoPlayer.seekTo(0);
            }
        }
    }
}
