/*
 * Hosts a horizontally paged carousel of video pages, backed by a FlikVideoPagePagingAdapter that
 * is built from the video data, auto-play index and optional item list in the arguments bundle or
 * the saved state. Observers for fullscreen requests, network events, progress and the now-playing
 * image can be set before the adapter exists; they are kept in fields and handed over in
 * onCreateView or onResume, with flags recording which have reached the adapter. For fullscreen,
 * getInstanceForFullscreen copies data and observers into a new fullscreen instance seeded with an
 * existing video view and page index, popCurrentVideoView takes the current view out, and
 * restoreVideoView puts one back. Page changes the user makes are reported to FlikTracker, while
 * programmatic moves clear trackPageChange so they are skipped.
 */
package com.evtetec.ditec.fliksdk.internal.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evtetec.ditec.fliksdk.R;
import com.evtetec.ditec.fliksdk.analytics.FlikTracker;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoData;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoItem;
import com.evtetec.ditec.fliksdk.internal.view.pager.FlikVideoPager;
import com.evtetec.ditec.fliksdk.internal.view.pager.FlikViewPager;

import java.util.ArrayList;

import rx.Observer;

public class FlikVideoPagingFragment extends Fragment {

    /**
     * Marks that no seed index was given, so onCreateView opens on the adapter's own initial index
     * instead.
     */
    private static final int SEED_VIDEO_INDEX_NOT_SET = -1;

    private FlikVideoPagePagingAdapter adapter;
    /**
     * Each flag records whether the matching observer has been given to the current adapter, so
     * onResume hands over only the ones still pending.
     */
    private boolean adapterFullscreenObserverSet;
    private boolean adapterNetworkObserverSet;
    private boolean adapterPlayingNowImageObserverSet;
    private boolean adapterProgressObserverSet;
    private int autoPlayIndex;
    /**
     * Holds the orientation recorded in onResume, so onConfigurationChanged acts only when the
     * orientation really differs.
     */
    private int currentOrientation;
    private Observer<Pair<FlikVideoViewMessage, Integer>> fullscreenObserver;
    private boolean isFullscreen;
    private Observer<Void> networkObserver;
    private Observer<Bitmap> playingNowImageObserver;
    private Observer<FlikVideoView.Progress> progressObserver;
    /**
     * Set only by getInstanceForFullscreen; onCreateView uses it once and then clears it, so a
     * later view recreation builds a new player.
     */
    private FlikVideoView seedVideoView;
    private int seedVideoIndex = SEED_VIDEO_INDEX_NOT_SET;
    /**
     * Is false only between a programmatic page move and the next onPageSelected, which skips
     * tracking and sets it back to true.
     */
    private boolean trackPageChange = true;
    private FlikVideoData videoData;
    @Nullable
    private ArrayList<FlikVideoItem> videoItems;
    private FlikVideoPager videoPager;

    /**
     * Uses the same keys that setLocalVars reads and onSaveInstanceState writes, so renaming a key
     * means changing all three places.
     */
    @NonNull
    private static Bundle getBundle(FlikVideoData videoData, int autoPlayIndex,
            @Nullable ArrayList<FlikVideoItem> videoItems, boolean isFullscreen) {
        Bundle b = new Bundle();
        b.putParcelable("videoData", videoData);
        b.putParcelableArrayList("video_items", videoItems);
        b.putInt("auto_play_index", autoPlayIndex);
        b.putBoolean("is_fullscreen", isFullscreen);
        return b;
    }

    /**
     * Builds a non-fullscreen instance; the setArguments override fills the fields at once, so
     * getVideoData works before the view exists.
     */
    public static FlikVideoPagingFragment getInstance(FlikVideoData videoData,
                                                      int autoPlayIndex, @Nullable ArrayList<FlikVideoItem> videoItems) {
        FlikVideoPagingFragment pagingFragment = new FlikVideoPagingFragment();
        Bundle b = getBundle(videoData, autoPlayIndex, videoItems, false);
        pagingFragment.setArguments(b);
        return pagingFragment;
    }

    /**
     * Transfers state to a new fullscreen instance of {@code FlikVideoPagingFragment}
     * that starts with the given {@code FlikVideoView} at the given index.
     *
     * @param currentFlikPage current {@code FlikVideoPagingFragment}
     * @param seedVideoView {@code FlikVideoView} to reuse in the new fragment
     * @param seedVideoIndex page index the new fragment starts at
     * @return {@code FlikVideoPagingFragment} with state transferred
     */
    public static FlikVideoPagingFragment getInstanceForFullscreen(FlikVideoPagingFragment currentFlikPage,
        FlikVideoView seedVideoView, int seedVideoIndex) {
        FlikVideoPagingFragment pagingFragment = new FlikVideoPagingFragment();
        // Arguments come first so setLocalVars fills the fields; the observers are only stored
        // because the new fragment has no adapter yet, and onCreateView passes them on. The
        // now-playing image observer is not copied here.
        Bundle b = getBundle(currentFlikPage.videoData, currentFlikPage.autoPlayIndex,
            currentFlikPage.videoItems, true);
        pagingFragment.setArguments(b);
        pagingFragment.setFullscreenObserver(currentFlikPage.fullscreenObserver);
        pagingFragment.setProgressObserver(currentFlikPage.progressObserver);
        pagingFragment.setNetworkObserver(currentFlikPage.networkObserver);
        pagingFragment.seedVideoView = seedVideoView;
        pagingFragment.seedVideoIndex = seedVideoIndex;
        return pagingFragment;
    }

    /**
     * For a missing key, getInt gives 0 and getBoolean gives false, so an incomplete bundle means
     * auto-play index 0 and non-fullscreen.
     */
    private void setLocalVars(Bundle b) {
        videoData = b.getParcelable("videoData");
        videoItems = b.getParcelableArrayList("video_items");
        autoPlayIndex = b.getInt("auto_play_index");
        isFullscreen = b.getBoolean("is_fullscreen");
    }

    @Nullable
    public FlikVideoPageFragment getCurrentPage() {
        // Stays null before the pager exists, or when the pager has no item info for its current
        // position.
        FlikVideoPageFragment result = null;
        if (videoPager != null) {
            FlikViewPager.ItemInfo itemInfo = videoPager.infoForPosition(videoPager.getCurrentItem());
            if (itemInfo != null) {
                result = (FlikVideoPageFragment) itemInfo.object;
            }
        }
        return result;
    }

    public FlikVideoData getVideoData() {
        return videoData;
    }

    /**
     * Moves forward one page unless already on the last; for example, with 5 pages and current
     * page 4, nextPage is 5, which is not below 5, so nothing happens.
     */
    public void nextPage() {
        if (videoPager != null) {
            int nextPage = videoPager.getCurrentItem() + 1;
            if (adapter != null && nextPage < adapter.getCount()) {
                final Activity activity = getActivity();
                if (activity != null) {
                    // The move is posted to the UI thread so callers on other threads can trigger
                    // it, and trackPageChange is cleared so this auto-advance is not reported as a
                    // user carousel change.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            trackPageChange = false;
                            videoPager.setCurrentItem(videoPager.getCurrentItem() + 1);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (currentOrientation != newConfig.orientation) {
            currentOrientation = newConfig.orientation;
            // Only the non-fullscreen carousel is told to update its layout for the new
            // orientation.
            if (!isFullscreen) {
                adapter.updateForOrientation();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is recreated, saved state takes precedence over the original
        // arguments.
        setLocalVars(savedInstanceState == null ? getArguments() : savedInstanceState);

        View result = inflater.inflate(R.layout.com_evtetec_ditec_fliksdk_fragment_video_paging, container, false);

        // Reusing the seed view lets playback carry over into the fullscreen pager instead of
        // starting a new player.
        FlikVideoView videoView = seedVideoView != null ? seedVideoView : new FlikExoPlayerVideoView(getActivity());
        seedVideoView = null;
        adapter = new FlikVideoPagePagingAdapter(getActivity(), getChildFragmentManager(), videoView,
                videoData, autoPlayIndex, videoItems, isFullscreen);
        // The new adapter has no now-playing image observer yet, so onResume hands it over again.
        adapterPlayingNowImageObserverSet = false;
        if (fullscreenObserver != null) {
            setFullscreenObserver(fullscreenObserver);
        }
        if (networkObserver != null) {
            setNetworkObserver(networkObserver);
        }
        if (progressObserver != null) {
            setProgressObserver(progressObserver);
        }

        videoPager = (FlikVideoPager) result.findViewById(R.id.video_paging_pager);

        videoPager.setAdapter(adapter);
        videoPager.setFullscreen(isFullscreen);

        // With a seed index of 3 the pager opens on page 3; otherwise it opens on the adapter's
        // initial index.
        final int initialIndex = seedVideoIndex != SEED_VIDEO_INDEX_NOT_SET ?
                seedVideoIndex : adapter.getInitialIndex();

        videoPager.setCurrentItem(initialIndex);
        // reports carousel changes made by the user to the tracker
        videoPager.addOnPageChangeListener(new FlikViewPager.OnPageChangeListener() {

            // Keeps the previous position inside the listener so the tracker gets both the page
            // left and the page reached.
            int prevPosition = initialIndex;

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only programmatic moves, which clear trackPageChange first, are skipped; the
                // initial selection was made before this listener was added.
                if (prevPosition != SEED_VIDEO_INDEX_NOT_SET) {
                    if (trackPageChange) {
                        // Both page fragments come from the adapter so the tracker receives the
                        // parent item, the old item and the new item.
                        FlikVideoPageFragment itemPageFragment =
                            (FlikVideoPageFragment) adapter.getItem(prevPosition);
                        FlikVideoPageFragment nextPageFragment =
                            (FlikVideoPageFragment) adapter.getItem(position);
                        FlikTracker.carouselChanged(getActivity(), prevPosition,
                            itemPageFragment.getVideoItemParent(),
                            itemPageFragment.getVideoItem(), position,
                            nextPageFragment.getVideoItem());
                    }
                    // Reset after every selection, so only the one programmatic move that cleared
                    // it goes unreported.
                    trackPageChange = true;
                }
                prevPosition = position;
            }
        });

        // The non-fullscreen pager draws its neighbouring pages in its padding and scales each
        // page by its offset through the transformer.
        if (!isFullscreen) {
            videoPager.setClipToPadding(false);
            videoPager.setPageTransformer(false, new ScalingVideoPageTransformer());
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((FlikVideoPagePagingAdapter)videoPager.getAdapter()).destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keep-screen-on is held only while a fullscreen instance is resumed and is released here
        // when it pauses.
        if (isFullscreen) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // apply any observers that have not yet been handed to the adapter
        if (playingNowImageObserver != null && !adapterPlayingNowImageObserverSet) {
            setPlayingNowImageObserver(playingNowImageObserver);
        }
        if (fullscreenObserver != null && !adapterFullscreenObserverSet) {
            setFullscreenObserver(fullscreenObserver);
        }
        if (networkObserver != null && !adapterNetworkObserverSet) {
            setNetworkObserver(networkObserver);
        }
        if (progressObserver != null && !adapterProgressObserverSet) {
            setProgressObserver(progressObserver);
        }

        // Records the orientation at resume so later configuration changes are compared against
        // the current value.
        currentOrientation = getActivity().getResources().getConfiguration().orientation;
        if (isFullscreen) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys as getBundle, so setLocalVars can read this bundle in onCreateView
        // when the fragment is recreated.
        outState.putParcelable("videoData", videoData);
        outState.putParcelableArrayList("video_items", videoItems);
        outState.putInt("auto_play_index", autoPlayIndex);
        outState.putBoolean("is_fullscreen", isFullscreen);
    }

    public void pause() {
        ((FlikVideoPagePagingAdapter)videoPager.getAdapter()).pause();
    }

    /**
     * @return A pair object in which {@code Pair->first} is the
     * {@code FlikVideoViewMessage} of the current
     * {@code ViewPager} item, and {@code Pair-> second} is the position index
     * of the {@code ViewPager}
     */
    @NonNull
    public Pair<FlikVideoViewMessage, Integer> popCurrentVideoView() {
        // Pairs the current page's data with the view taken from the adapter and the pager
        // position, the same shape the fullscreen observer receives.
        FlikViewPager.ItemInfo itemInfo = videoPager.infoForPosition(videoPager.getCurrentItem());
        FlikVideoPageFragment fragment = (FlikVideoPageFragment) itemInfo.object;
        FlikVideoView view = adapter.popCurrentVideoView();
        FlikVideoViewMessage viewMessage = new FlikVideoViewMessage.Builder()
                .videoView(view)
                .videoPageFragment(fragment)
                .build();
        return new Pair<>(viewMessage, itemInfo.position);
    }

    public void release() {
        ((FlikVideoPagePagingAdapter)videoPager.getAdapter()).release();
    }

    public void restoreVideoView(FlikVideoView videoView, int index) {
        // Puts the view back at the given index and jumps there without reporting the move to the
        // tracker.
        adapter.restoreVideoView(videoView, index);
        trackPageChange = false;
        videoPager.setCurrentItem(index);
    }

    public void resume() {
        ((FlikVideoPagePagingAdapter)videoPager.getAdapter()).resume();
    }

    @Override
    public void setArguments(Bundle args) {
        // Filling the fields here, and not only in onCreateView, makes the data available as soon
        // as an instance is built.
        super.setArguments(args);
        setLocalVars(args);
    }

    /**
     * This observer is set on the adapter if the adapter exists.
     * Otherwise it is set when the adapter is created, or in
     * {@code onResume()} if it has not been set on the adapter yet.
     */
    public void setFullscreenObserver(Observer<Pair<FlikVideoViewMessage, Integer>> observer) {
        fullscreenObserver = observer;
        if (adapter != null) {
            adapter.setFullscreenObserver(fullscreenObserver);
            adapterFullscreenObserverSet = true;
        }
    }

    /**
     * This observer is set on the adapter if the adapter exists.
     * Otherwise it is set when the adapter is created, or in
     * {@code onResume()} if it has not been set on the adapter yet.
     */
    public void setNetworkObserver(Observer<Void> observer) {
        networkObserver = observer;
        if (adapter != null) {
            adapter.setNetworkObserver(networkObserver);
            adapterNetworkObserverSet = true;
        }
    }

    /**
     * This observer is set on the adapter if the adapter exists.
     * Otherwise it is set in {@code onResume()}.
     */
    public void setPlayingNowImageObserver(Observer<Bitmap> observer) {
        playingNowImageObserver = observer;
        if (adapter != null) {
            adapter.setPlayingNowImageObserver(playingNowImageObserver);
            // Unlike the other flags, this one is cleared each time onCreateView builds a new
            // adapter.
            adapterPlayingNowImageObserverSet = true;
        }
    }

    /**
     * This observer is set on the adapter if the adapter exists.
     * Otherwise it is set when the adapter is created, or in
     * {@code onResume()} if it has not been set on the adapter yet.
     */
    public void setProgressObserver(Observer<FlikVideoView.Progress> observer) {
        progressObserver = observer;
        if (adapter != null) {
            adapter.setProgressObserver(progressObserver);
            adapterProgressObserverSet = true;
        }
    }

    /**
     * Scales each page by its position relative to the centre by delegating to
     * FlikVideoPager.scaleVideoPageFragment.
     */
    static class ScalingVideoPageTransformer implements FlikViewPager.PageTransformer {
        public void transformPage(View view, float position) {
            FlikVideoPager.scaleVideoPageFragment(view, position, true);
        }
    }
}
