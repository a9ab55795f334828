/*
 * Shows a video channel screen: a header with a now-playing image and close button, a video
 * carousel pager, and a grid of channels loaded from a Matterhorn data service. On start, the
 * fragment requests the collections and shows a loading view. The first collection becomes the
 * carousel's playlist, and all collections fill the channel grid. Picking a channel, or returning
 * from fullscreen, swaps or restores the carousel pager through the activity's FragmentManager.
 * Four observers are passed to each new pager, so images, fullscreen requests, network errors and
 * playback progress from the pager come back here. The load and visibility flags make the fade-in
 * and the load run only once.
 */
package com.evtetec.ditec.fliksdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtetec.ditec.fliksdk.analytics.FlikTracker;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoCollection;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoData;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoItem;
import com.evtetec.ditec.fliksdk.internal.service.FlikMatterhornDataService;
import com.evtetec.ditec.fliksdk.internal.view.FlikVideoPageFragment;
import com.evtetec.ditec.fliksdk.internal.view.FlikVideoPagingFragment;
import com.evtetec.ditec.fliksdk.internal.view.FlikVideoView;
import com.evtetec.ditec.fliksdk.internal.view.FlikVideoViewMessage;
import com.evtetec.ditec.fliksdk.internal.view.recycler.FlikViewHolderAdapter;
import com.evtetec.diteccommon.matterhorn.MatterhornDataService;
import com.evtetec.diteccommon.net.ConnectivityException;
import com.evtetec.diteccommon.recycler.RecyclerData;
import com.evtetec.diteccommon.recycler.RecyclerDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * The fragment needs onCreateView, then onActivityCreated, then onStart. Views, the fragment
 * manager, recyclerData and the observers are only set in onActivityCreated, and onStart uses
 * recyclerData and the views.
 */
public class FlikFragment extends Fragment {

    /**
     * Tag built from FlikActivity's class name, so that code holding this fragment can find it by
     * the same string.
     */
    static final String FRAGMENT_TAG = FlikActivity.class.getName() + ".FlikFragment";

    private static final String TAG = FlikFragment.class.getSimpleName();
    /**
     * Tag of the carousel pager in fm. The pause, resume and release helpers look the pager up by
     * this tag rather than through the field.
     */
    private static final String FRAGMENT_VIDEOPAGER_TAG = FlikFragment.class.getName() + ".FlikFragmentVideoPager";
    /**
     * Names both the fullscreen pager's fragment and its back stack entry, which onBackPressed
     * pops.
     */
    private static final String FRAGMENT_FULLSCREEN_VIDEOPAGER_TAG = FlikFragment.class.getName() + ".FlikFragmentFullscreenVideo";

    /**
     * Column counts for the channel grid. Landscape uses one row that scrolls horizontally, and
     * portrait uses three columns that scroll vertically.
     */
    private static final int PORTRAIT_CHANNELS_COLUMN_COUNT = 3;
    private static final int LANDSCAPE_CHANNELS_COLUMN_COUNT = 1;

    /**
     * The activity's FragmentManager, set in onActivityCreated. The carousel pager is replaced
     * inside it with the carousel container id.
     */
    private FragmentManager fm;

    private View loadingView;
    private LinearLayout dataView;
    private View dataViewTitle;
    private ImageView dataViewNowPlaying;
    private ImageView dataViewClose;

    private View dataViewCarousel;
    protected FrameLayout carouselVideoPagerContainerView;
    private View dataViewChannels;
    private TextView dataViewChannelsTitleText;
    private RecyclerView channelsRecyclerView;
    private FlikViewHolderAdapter channelAdapter;
    private View connectivityInfo;

    /**
     * Built in onActivityCreated and read in onStart to start the load. It is set to null in
     * onDestroyView.
     */
    private RecyclerData<FlikVideoCollection> recyclerData;
    /**
     * The pager now shown in the carousel. switchVideoPager replaces it, and the fullscreen pager
     * is created from it.
     */
    private FlikVideoPagingFragment flikVideoPagingFragment;
    /**
     * Non-null only while a fullscreen pager is on the back stack. ProgressObserver and
     * onBackPressed both check it to choose which pager to act on.
     */
    private FlikVideoPagingFragment flikFullscreenVideoPagingFragment;
    /**
     * Set once the channel adapter and first pager are installed. It decides which branch showView
     * takes and stops onStart from loading again.
     */
    private boolean dataLoadedIntoFragment;
    /**
     * Set only when the data view's fade-in ends, so later showView calls do nothing.
     */
    private boolean dataVisibleInFragment;
    private int currentOrientation;
    /**
     * Flipped on each fullscreen request and cleared by onBackPressed. While it is set, a
     * fullscreen request adds no new pager.
     */
    private boolean fullscreenMode;
    private FullscreenObserver fullscreenObserver;
    private NowPlayingImgObserver nowPlayingImgObserver;
    private NetworkObserver networkObserver;
    private ProgressObserver progressObserver;
    /**
     * Pending delayed reveal of the connectivity banner. While it is non-null, more connectivity
     * errors schedule no second reveal.
     */
    private Subscription connectivityLostSubscription;

    /**
     * Receives the now-playing image from the pager. Null bitmaps are ignored, and nothing is
     * posted once the fragment has no activity.
     */
    class NowPlayingImgObserver implements Observer<Bitmap> {
        @Override
        public void onCompleted() {}

        @Override
        public void onNext(final Bitmap bitmap) {
            if (bitmap != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    // The observer may be called off the main thread, so the ImageView is updated
                    // on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataViewNowPlaying.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            Log.e(TAG, "Error initializing playing channel asset", e);
        }
    }

    /**
     * Receives the video view and its page index from the pager, and hands both to
     * showVideoFullscreen.
     */
    class FullscreenObserver implements Observer<Pair<FlikVideoViewMessage, Integer>> {
        @Override
        public void onCompleted() {}

        @Override
        public void onNext(final Pair<FlikVideoViewMessage, Integer> videoViewStatusPair) {
            FlikVideoViewMessage videoViewMessage = videoViewStatusPair.first;
            int videoIndex = videoViewStatusPair.second;
            showVideoFullscreen(videoViewMessage, videoIndex);
        }

        @Override
        public void onError(Throwable e) {
            Log.e(TAG, "FullscreenObserver.onError()", e);
        }
    }

    /**
     * Goes to the next page when a video completes. While a fullscreen pager exists, that pager
     * advances instead of the carousel pager.
     */
    class ProgressObserver implements Observer<FlikVideoView.Progress> {
        @Override
        public void onCompleted() {}

        @Override
        public void onNext(final FlikVideoView.Progress progress) {
            if (progress == FlikVideoView.Progress.COMPLETE) {
                FlikVideoPagingFragment videoPager =
                        flikFullscreenVideoPagingFragment != null ? flikFullscreenVideoPagingFragment : flikVideoPagingFragment;
                if (videoPager != null) {
                    videoPager.nextPage();
                }
            }
        }

        @Override
        public void onError(Throwable e) {}
    }

    // Switches the video pager to the channel selected in the channel section
    private Func2<FlikVideoData, ArrayList<FlikVideoItem>, Void> getAdapterItemSelectedFunc() {
        return new Func2<FlikVideoData, ArrayList<FlikVideoItem>, Void>() {
            @Override
            public Void call(FlikVideoData parentData, ArrayList<FlikVideoItem> parentContent) {
                switchVideoPager(FlikVideoPagingFragment.getInstance(parentData, 0, parentContent));
                return null;
            }
        };
    }

    /**
     * Builds the data service from string resources, which hold the base URL, portal, page path
     * and auth hash. The service is wrapped so it returns Flik collections.
     */
    private FlikMatterhornDataService getRecyclerDataService() {
        MatterhornDataService services = new MatterhornDataService.Builder().context(getActivity())
                .baseUrl(getResources().getString(R.string.MATTERHORN_BASE))
                .portal(getResources().getString(R.string.MATTERHORN_PORTAL))
                .pagePath(getResources().getString(R.string.MATTERHORN_PAGE))
                .cellophaneHash(getResources().getString(R.string.FLIK_CELLOPHANE_AUTH))
                .build();
        return new FlikMatterhornDataService(services);
    }

    /**
     * The activity is captured when the subscriber is built in onActivityCreated. onError uses it
     * to show the connectivity banner.
     */
    private Subscriber<RecyclerDataSet<FlikVideoCollection>> getRecyclerDataSubscriber() {
        final Activity activity = getActivity();
        return new Subscriber<RecyclerDataSet<FlikVideoCollection>>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(RecyclerDataSet<FlikVideoCollection> data) {
                if (data != null) {
                    List<FlikVideoCollection> collections = data.getData();
                    // The first collection is the default playlist, so the data set must hold at
                    // least one collection. The channel list keeps every collection, including
                    // that first one.
                    FlikVideoCollection defaultVideoCollection = collections.get(0);
                    ArrayList<FlikVideoCollection> channelList = new ArrayList<>(collections);
                    handleCollectionsData(defaultVideoCollection, channelList);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Connectivity failures start the delayed banner, and any other error is only
                // logged.
                if (e instanceof ConnectivityException) {
                    showConnectivityInfo(activity);
                } else {
                    Log.e(TAG, "Error getting channel data", e);
                }
            }
        };
    }

    /**
     * A linear fade from fully transparent to opaque over 100 ms, run once. The caller's listener
     * finishes the swap of visibility when it ends.
     */
    private static AnimationSet getViewVisibleAnimation(Animation.AnimationListener listener) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(100);

        AnimationSet animSet = new AnimationSet(false);
        animSet.addAnimation(anim);
        animSet.setRepeatCount(0);
        animSet.setAnimationListener(listener);

        return animSet;
    }

    private void handleCollectionsData(final FlikVideoCollection defaultVideoCollection,
                                       final ArrayList<FlikVideoCollection> channelList) {
        // Results delivered after the fragment is detached from its activity are dropped.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Adapter and fragment work must run on the main thread. The null check on
        // channelsRecyclerView drops results that arrive after onDestroyView.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (channelsRecyclerView != null) {
                    ArrayList<FlikVideoItem> initialAdapterContent = defaultVideoCollection.getItems();
                    channelAdapter = new FlikViewHolderAdapter(
                            getActivity(), channelList, getAdapterItemSelectedFunc());
                    channelsRecyclerView.setAdapter(channelAdapter);
                    // The flag is set before showView runs, so showView takes the branch that
                    // fades in the data view.
                    dataLoadedIntoFragment = true;
                    // The first pager starts at page 0 of the default collection. It also installs
                    // the four observers through switchVideoPager.
                    switchVideoPager(FlikVideoPagingFragment.getInstance(
                            defaultVideoCollection, 0, initialAdapterContent));
                    showView();

                }
            }
        });
    }

    /**
     * Hides the banner on the UI thread when an activity is given. Unsubscribing cancels any
     * reveal still inside its 3-second delay and clears the guard so a later error can schedule
     * again.
     */
    protected void clearConnectivityInfo(Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable () {
                @Override
                public void run() {
                    connectivityInfo.setVisibility(View.GONE);
                }
            });
        }

        if (connectivityLostSubscription != null) {
            connectivityLostSubscription.unsubscribe();
            connectivityLostSubscription = null;
        }
    }

    /**
     * Only ConnectivityException errors from the pager show the banner, and others are ignored. It
     * keeps the activity passed in onActivityCreated.
     */
    class NetworkObserver implements Observer<Void> {
        Activity activity;

        NetworkObserver(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onNext(Void unused) {
        }

        @Override
        public void onError(Throwable e) {
            if (e instanceof ConnectivityException) {
                Log.d(TAG, "NetworkObserver.onError(): ConnectivityException");
                showConnectivityInfo(activity);
            }
        }
    }

    /**
     * The pager is looked up by tag in fm, so a pause before any pager is committed does nothing.
     */
    private void pauseFragment() {
        FlikVideoPagingFragment videoPagingFragment = (FlikVideoPagingFragment) fm.findFragmentByTag(
                FRAGMENT_VIDEOPAGER_TAG);
        if (videoPagingFragment != null) {
            videoPagingFragment.pause();
        }
    }

    protected void releaseFragment() {
        releaseVideoPager();
    }

    /**
     * Called before each pager switch, so the outgoing pager releases its playback before it is
     * replaced.
     */
    private void releaseVideoPager() {
        FlikVideoPagingFragment videoPagingFragment = (FlikVideoPagingFragment) fm.findFragmentByTag(
                FRAGMENT_VIDEOPAGER_TAG);
        if (videoPagingFragment != null) {
            videoPagingFragment.release();
        }
    }

    private void resumeFragment() {
        FlikVideoPagingFragment videoPagingFragment = (FlikVideoPagingFragment) fm.findFragmentByTag(
                FRAGMENT_VIDEOPAGER_TAG);
        if (videoPagingFragment != null) {
            videoPagingFragment.resume();
        }
    }

    private void showConnectivityInfo(final Activity activity) {
        if (activity != null && connectivityLostSubscription == null) {

            // Emits one item, which delay holds for 3 seconds before the banner is shown. A
            // clearConnectivityInfo within that window cancels the reveal. RxJava's timed delay
            // emits on its computation scheduler, so the view change is posted to the UI thread.
            connectivityLostSubscription = Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }

            })
                    .observeOn(Schedulers.trampoline())
                    .delay(3, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.trampoline())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void v) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    connectivityInfo.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Drops the finished animation so the view keeps its final visible state without a running
     * animation.
     */
    private static void showLoadedView(View loadedView) {
        loadedView.setAnimation(null);
        loadedView.setVisibility(View.VISIBLE);
    }

    /**
     * The first request adds a fullscreen pager built from the carousel pager, the video view and
     * its index. It is added over the activity container and pushed on the back stack. The tracker
     * records the fullscreen event. A second request while fullscreenMode is set only flips the
     * flag back to false.
     */
    private void showVideoFullscreen(final FlikVideoViewMessage msg, final int videoIndex) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = getFragmentManager();
                    if (!fullscreenMode) {
                        FlikVideoView videoView = msg.videoView;
                        flikFullscreenVideoPagingFragment =
                                FlikVideoPagingFragment.getInstanceForFullscreen(flikVideoPagingFragment, videoView, videoIndex);
                        fragmentManager.beginTransaction()
                                .add(R.id.com_evtetec_ditec_fliksdk_activity_fragment_container,
                                        flikFullscreenVideoPagingFragment,
                                        FRAGMENT_FULLSCREEN_VIDEOPAGER_TAG)
                                .addToBackStack(FRAGMENT_FULLSCREEN_VIDEOPAGER_TAG)
                                .commit();

                        FlikVideoData parent = msg.videoItemParent;
                        FlikVideoData item = msg.videoItem;
                        FlikTracker.videoFullscreen(getActivity(), parent, item);
                    }
                    // Flipped in both cases, so requests alternate between opening fullscreen and
                    // only resetting the flag.
                    fullscreenMode = !fullscreenMode;
                }
            });
        }
    }

    /**
     * Does nothing once the data view is visible. Before data arrives it fades in the loading
     * view, and afterwards it fades in the data view and hides the loading view.
     */
    private void showView() {
        if (!dataVisibleInFragment) {
            if (dataLoadedIntoFragment) {
                /*
                 * Fades in the channel data view and hides the loading view.
                 */
                AnimationSet animationSet = getViewVisibleAnimation(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        dataVisibleInFragment = true;
                        showLoadedView(dataView);
                        loadingView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                dataView.startAnimation(animationSet);
                // Set visible at once so the fade is drawn. The listener sets visibility again and
                // clears the animation when the fade ends.
                dataView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
            } else {
                /*
                 * Fades in the loading view and hides the channel data view and its included
                 * carousel video pager.
                 */
                AnimationSet animationSet = getViewVisibleAnimation(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        showLoadedView(loadingView);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                loadingView.startAnimation(animationSet);
                dataView.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The order matters: release the old pager, read its current page, then replace the field and
     * commit. The previous page must be read before the field is overwritten, or the tracker gets
     * no previous item. The container, hidden at alpha 0 in onActivityCreated, is shown here.
     * Observers are attached after the commit is scheduled.
     */
    private void switchVideoPager(FlikVideoPagingFragment videoFragment) {
        FlikVideoPageFragment previousAsset = null;

        releaseVideoPager();
        if (flikVideoPagingFragment != null) {
            previousAsset = flikVideoPagingFragment.getCurrentPage();
        }
        flikVideoPagingFragment = videoFragment;
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.carousel_video_pager_container_view,
                flikVideoPagingFragment, FRAGMENT_VIDEOPAGER_TAG);
        transaction.commit();

        carouselVideoPagerContainerView.setAlpha(1.0f);
        flikVideoPagingFragment.setPlayingNowImageObserver(nowPlayingImgObserver);
        flikVideoPagingFragment.setFullscreenObserver(fullscreenObserver);
        flikVideoPagingFragment.setNetworkObserver(networkObserver);
        flikVideoPagingFragment.setProgressObserver(progressObserver);

        // Only a switch from an existing pager is tracked as a playlist change. The first pager
        // from handleCollectionsData has no previous page.
        if (previousAsset != null) {
            FlikVideoData parent = flikVideoPagingFragment.getVideoData();
            FlikVideoData previousParent = previousAsset.getVideoItemParent();
            FlikVideoItem previousItem = previousAsset.getVideoItem();
            FlikTracker.playlistChanged(getActivity(), previousParent, previousItem, parent);
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void updateViewsForOrientation() {
        int channelsRecyclerColumnCount;
        int channelsRecyclerOrientation;
        float channelsContainerWeight;

        // The vertical weights add up to 100 in each orientation. Landscape gives title 12,
        // carousel 54 and channels 34. Portrait gives title 10, carousel 36 and channels 54.
        boolean isLandscapeOrientation = (currentOrientation == Configuration.ORIENTATION_LANDSCAPE);
        if (isLandscapeOrientation) {
            channelsContainerWeight = 34.0f;
        } else {
            channelsContainerWeight = 54.0f;
        }

        // Now playing image view
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.now_playing_image_width),
                getResources().getDimensionPixelSize(R.dimen.now_playing_image_height));
        dataViewNowPlaying.setLayoutParams(layoutParams);

        // Title view
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                isLandscapeOrientation ? 12.0f : 10.0f);
        dataViewTitle.setLayoutParams(layoutParams);

        // Carousel Video Pager View
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                isLandscapeOrientation ? 54.0f : 36.0f);
        dataViewCarousel.setLayoutParams(layoutParams);

        // Channel Layout view
        int channelRecyclerWidth = isLandscapeOrientation ?
                LinearLayout.LayoutParams.MATCH_PARENT : getResources().getDimensionPixelSize(R.dimen.channel_recycler_width);
        layoutParams = new LinearLayout.LayoutParams(
                channelRecyclerWidth,
                0,
                channelsContainerWeight);
        dataViewChannels.setLayoutParams(layoutParams);
        dataViewChannels.setPadding(0,
                getResources().getDimensionPixelSize(R.dimen.channel_section_padding_top), 0, 0);

        int videoPagerPadding;
        // The carousel has no vertical padding while fullscreenMode is set.
        if (fullscreenMode) {
            videoPagerPadding = 0;
        } else {
            videoPagerPadding = getResources().getDimensionPixelOffset(R.dimen.viewpager_vertical_padding);
        }
        carouselVideoPagerContainerView.setPadding(0, videoPagerPadding, 0, videoPagerPadding);

        // Channel header text
        dataViewChannelsTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.channel_section_title_font_size));
        dataViewChannelsTitleText.setPadding(0, 0, 0,
                getResources().getDimensionPixelSize(R.dimen.channel_section_title_padding_bottom));

        // Recycler view column count
        GridLayoutManager layoutManager = (GridLayoutManager) channelsRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            channelsRecyclerColumnCount = isLandscapeOrientation ? LANDSCAPE_CHANNELS_COLUMN_COUNT : PORTRAIT_CHANNELS_COLUMN_COUNT;
            layoutManager.setSpanCount(channelsRecyclerColumnCount);

            channelsRecyclerOrientation = isLandscapeOrientation ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL;
            layoutManager.setOrientation(channelsRecyclerOrientation);
        } else {
            channelsRecyclerColumnCount = isLandscapeOrientation ? LANDSCAPE_CHANNELS_COLUMN_COUNT : PORTRAIT_CHANNELS_COLUMN_COUNT;
            channelsRecyclerOrientation = isLandscapeOrientation ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL;
            layoutManager = new GridLayoutManager(getActivity(), channelsRecyclerColumnCount, channelsRecyclerOrientation, false);
            channelsRecyclerView.setLayoutManager(layoutManager);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout inflated in onCreateView must contain every id looked up below, because each
        // result is used without a null check.
        View rootView = getView();

        loadingView = rootView.findViewById(R.id.fragment_loading_view);

        dataView = (LinearLayout) rootView.findViewById(R.id.fragment_data_view);
        dataViewTitle = rootView.findViewById(R.id.fragment_title_header);
        dataViewNowPlaying = (ImageView) rootView.findViewById(R.id.fragment_title_nowplaying);
        dataViewClose = (ImageView) rootView.findViewById(R.id.fragment_title_close);

        // clip the now playing image to rounded corners where the system supports it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dataViewNowPlaying.setBackgroundResource(R.drawable.rounded_corner_mask);
            dataViewNowPlaying.setClipToOutline(true);
        }

        dataViewCarousel = rootView.findViewById(R.id.fragment_carousel_canvas);
        dataViewChannels = rootView.findViewById(R.id.fragment_channels_canvas);
        dataViewChannelsTitleText = (TextView) rootView.findViewById(R.id.channel_section_title_text);

        // The title's start and end margins match the channel item padding, so the header lines up
        // with the grid items.
        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) dataViewChannelsTitleText.getLayoutParams();
        marginLayoutParams.setMarginStart(
                getResources().getDimensionPixelSize(R.dimen.channel_item_padding));
        marginLayoutParams.setMarginEnd(
                getResources().getDimensionPixelSize(R.dimen.channel_item_padding));

        carouselVideoPagerContainerView = (FrameLayout) rootView.findViewById(
                R.id.carousel_video_pager_container_view);
        // Kept transparent until switchVideoPager installs the first pager.
        carouselVideoPagerContainerView.setAlpha(0.0f);

        channelsRecyclerView = (RecyclerView) rootView.findViewById(R.id.flik_channels_recycler_view);
        channelsRecyclerView.setHasFixedSize(true);

        connectivityInfo = rootView.findViewById(R.id.fragment_connectivity_info);

        // Read before updateViewsForOrientation, which sizes the layout from this value.
        currentOrientation = getActivity().getResources().getConfiguration().orientation;
        updateViewsForOrientation();

        fm = getActivity().getFragmentManager();

        RecyclerData.Builder<FlikVideoCollection> builder = new RecyclerData.Builder<>();
        // Building recyclerData does not load anything; onStart starts the load with loadView.
        recyclerData =
                builder.dataService(getRecyclerDataService())
                        .subscriber(getRecyclerDataSubscriber())
                        .build();

        nowPlayingImgObserver = new NowPlayingImgObserver();
        fullscreenObserver = new FullscreenObserver();
        networkObserver = new NetworkObserver(getActivity());
        progressObserver = new ProgressObserver();

        // Close delegates to the activity's back handling, and only when the host is a
        // FlikActivity.
        dataViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof FlikActivity) {
                    ((FlikActivity) activity).onBackPressed();
                }
            }
        });

        // Reset so onStart loads and shows the loading view again after the views are rebuilt.
        dataLoadedIntoFragment = false;
        dataVisibleInFragment = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when it leaves fullscreen, which needs exactly one back stack entry and a
     * live fullscreen pager. The current video view is taken from the fullscreen pager and put
     * back into the carousel pager at the same index. The state is cleared, the entry is popped
     * and the event is tracked. Otherwise it returns false and the caller handles back.
     */
    boolean onBackPressed() {
        boolean handled = false;
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 1 && flikFullscreenVideoPagingFragment != null) {
            Pair<FlikVideoViewMessage, Integer> videoViewMessage = flikFullscreenVideoPagingFragment.popCurrentVideoView();
            FlikVideoViewMessage flikVideoViewMessage = videoViewMessage.first;
            flikVideoPagingFragment.restoreVideoView(flikVideoViewMessage.videoView, videoViewMessage.second);
            flikFullscreenVideoPagingFragment = null;
            fullscreenMode = false;
            fragmentManager.popBackStack();

            FlikVideoData parent = flikVideoViewMessage.videoItemParent;
            FlikVideoData item = flikVideoViewMessage.videoItem;
            FlikTracker.videoUnfullscreen(getActivity(), parent, item);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real orientation change rebuilds the layout; other configuration changes are
        // ignored.
        if (currentOrientation != newConfig.orientation) {
            currentOrientation = newConfig.orientation;

            GridLayoutManager layoutManager = (GridLayoutManager) channelsRecyclerView.getLayoutManager();
            // The first visible channel is saved before the span count and orientation change.
            // After the reset it is scrolled back into view, so the grid keeps its place.
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

            if (flikVideoPagingFragment != null) {
                flikVideoPagingFragment.onConfigurationChanged(newConfig);
            }
            updateViewsForOrientation();

            RecyclerView.Adapter adapter = channelsRecyclerView.getAdapter();
            // Setting the same adapter again makes the grid rebind every item under the new
            // layout.
            channelsRecyclerView.setAdapter(adapter);
            channelsRecyclerView.scrollToPosition(firstVisiblePosition);

            ViewGroup.MarginLayoutParams marginLayoutParams
                    = (ViewGroup.MarginLayoutParams) dataViewChannelsTitleText.getLayoutParams();
            // Margins come from resources again so the values for the new orientation apply.
            // Setting the layout params again makes the change take effect.
            marginLayoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.channel_item_padding));
            marginLayoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.channel_item_padding));
            dataViewChannelsTitleText.setLayoutParams(marginLayoutParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.com_evtetec_ditec_fliksdk_fragment_main, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter is destroyed and the view references are set to null. A data result that
        // arrives after this finds channelsRecyclerView null and is dropped.
        if (channelAdapter != null) {
            channelAdapter.destroy();
        }

        recyclerData = null;
        channelsRecyclerView = null;
        channelAdapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeFragment();
        // The orientation is read again on resume, so onConfigurationChanged compares against the
        // orientation currently shown.
        currentOrientation = getActivity().getResources().getConfiguration().orientation;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads only while no data has been installed. showView then fades in the loading view,
        // because dataLoadedIntoFragment is still false.
        if (!dataLoadedIntoFragment) {
            recyclerData.loadView(0, 0, false);
            showView();
        }
    }
}
