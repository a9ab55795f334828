/*
 * Drives FlikActivity under Robolectric through the FlikHost rule, which launches it with or
 * without a screenshot and lets each test run pending work or advance time. The tests then check
 * views, the carousel pager, the player view moved between pages, and the analytics actions
 * recorded. Covered in turn: manifest resolution, loading, channel switching, swiping, progress
 * logging, fullscreen, controls, connectivity notices, closing, rotation, recreation, work
 * arriving after destroy, and views made again. The helpers at the end find grid items by channel
 * title, the player view as the first child of the current page's player container, and control
 * buttons by label text.
 */
package com.evtetec.ditec.fliksdk;

import static com.evtetec.ditec.fliksdk.FlikHost.actions;
import static com.evtetec.ditec.fliksdk.FlikHost.carousel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayoutManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.evtetec.ditec.fliksdk.analytics.FlikTracker;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoData;
import com.evtetec.ditec.fliksdk.internal.view.exoplayer.SimpleFlikExoPlayerView;
import com.evtetec.ditec.fliksdk.internal.view.FlikVideoPagingFragment;
import com.evtetec.ditec.fliksdk.internal.view.pager.FlikVideoPager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlikActivityTest {

    @Rule
    public final FlikHost host = new FlikHost();

    @Test
    public void manifestIntentStartsFlikActivityOnItsLoadingView() {
        // The action, the default category and the app's package must resolve to FlikActivity
        // through the manifest.
        Intent intent = new Intent("com.evtetec.ditec.fliksdk.platform.FLIK_ACTIVITY")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(FlikActivity.class.getName(), resolved.activityInfo.name);

        // Built straight from the intent, with no screenshot, the activity shows its loading view
        // and keeps the background gone.
        FlikActivity activity = org.robolectric.Robolectric.buildActivity(FlikActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_loading_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.com_evtetec_ditec_fliksdk_activity_fragment_background).getVisibility());
    }

    @Test
    public void loadsChannelPageIntoGridAndCarousel() {
        // null means no screenshot, so these tests run with the background hidden.
        FlikActivity activity = host.launch(null).get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_data_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_loading_view).getVisibility());
        // Grid titles come in the order the channels' items are laid out, the first being the
        // channel the carousel opens on.
        assertEquals(List.of("Adventure", "Comedy", "Music"), gridTitles(activity));
        FlikVideoPagingFragment carousel = carousel(activity);
        assertEquals("Adventure", carousel.getVideoData().getTitle());
        assertEquals("Mountain Trail", carousel.getCurrentPage().getVideoItem().getTitle());
        FlikVideoPager pager = activity.findViewById(R.id.video_paging_pager);
        // The pager holds one page for each video of the Adventure channel, 15 in all.
        assertEquals(15, pager.getAdapter().getCount());
        assertNotNull(((ImageView) activity.findViewById(R.id.fragment_title_nowplaying)).getDrawable());
        // Playback of the first page has started and was logged.
        assertTrue(actions().contains("flik_video_start"));
    }

    @Test
    public void pickingChannelSwitchesCarousel() throws Exception {
        FlikActivity activity = host.launch(null).get();

        // The click goes to the item's image view, which is the part that reacts to taps.
        gridItem(activity, "Comedy").findViewById(R.id.channel_item_image).performClick();
        // run() lets the switch and the new carousel's loading finish before the checks.
        host.run();

        assertEquals("Comedy", carousel(activity).getVideoData().getTitle());
        assertEquals("Slapstick", carousel(activity).getCurrentPage().getVideoItem().getTitle());
        JSONObject event = FlikHost.lastEvent("flik_change_playlist");
        assertEquals("Comedy", event.getString("type"));
        // The event's type is the new channel, and its message joins orientation, previous channel
        // and previous video with colons.
        assertEquals("portrait:Adventure:Mountain Trail", event.getString("message"));
    }

    @Test
    public void userSwipeIsLoggedAndPlayerMovesToNewPage() {
        FlikActivity activity = host.launch(null).get();
        FlikVideoPager pager = activity.findViewById(R.id.video_paging_pager);
        View player = playerView(activity);

        // A jump without animation still counts as a user swipe and is logged once as
        // flik_swipe_carousel.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        host.run();

        assertEquals("River Run", carousel(activity).getCurrentPage().getVideoItem().getTitle());
        assertEquals(1, Collections.frequency(actions(), "flik_swipe_carousel"));
        // The same player view instance moves into the new page instead of a new one being made,
        // and playback starts again there.
        assertSame(player, playerView(activity));
        assertEquals(2, Collections.frequency(actions(), "flik_video_start"));
        // Controls and the page title both show again on the new page.
        assertEquals(View.VISIBLE, ((SimpleFlikExoPlayerView) player).getController().getVisibility());
        assertEquals(View.VISIBLE, carousel(activity).getCurrentPage().getView().findViewById(R.id.video_player_textview).getVisibility());
    }

    @Test
    public void playbackLogsTenPercentStepsThenCompletesAndAdvances() {
        FlikActivity activity = host.launch(null).get();

        // Advancing past the video's end makes playback complete and the carousel move on by
        // itself.
        host.advance(FlikHost.VIDEO_MILLIS + 1000);

        List<String> actions = actions();
        // Each mark from 10 to 90 percent is logged exactly once, neither skipped nor repeated.
        for (int percent = 10; percent < 100; percent += 10) {
            assertEquals(1, Collections.frequency(actions, "flik_video_progress_" + percent + "pct"));
        }
        assertEquals(1, Collections.frequency(actions, "flik_video_complete"));
        assertEquals("River Run", carousel(activity).getCurrentPage().getVideoItem().getTitle());
        // Moving on after completion is not logged as a swipe, but the next video's start is.
        assertEquals(0, Collections.frequency(actions, "flik_swipe_carousel"));
        assertEquals(2, Collections.frequency(actions, "flik_video_start"));
    }

    @Test
    public void progressPollThatSkipsStepsLogsEachStepOnce() {
        // Every source reports 5000 ms, so the 10 percent marks are 500 ms apart and one progress
        // check can pass more than one of them.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host.launch(null);

        host.advance(5500);

        List<String> actions = actions();
        for (int percent = 10; percent < 100; percent += 10) {
            assertEquals(1, Collections.frequency(actions, "flik_video_progress_" + percent + "pct"));
        }
        assertEquals(1, Collections.frequency(actions, "flik_video_complete"));
        // Marks passed together are still logged one by one, and all of them come before
        // completion.
        assertTrue(actions.indexOf("flik_video_progress_90pct") < actions.indexOf("flik_video_complete"));
    }

    @Test
    public void positionJumpSkipsTheStepsJumpedOver() {
        FlikActivity activity = host.launch(null).get();

        ((SimpleFlikExoPlayerView) playerView(activity)).getPlayer().seekTo(5500);
        // After a seek, the marks below the new position are never logged, while the next mark
        // playback reaches, 60 percent here, is logged once.
        host.advance(1000);

        List<String> actions = actions();
        for (int percent = 10; percent <= 50; percent += 10) {
            assertFalse(actions.contains("flik_video_progress_" + percent + "pct"));
        }
        assertEquals(1, Collections.frequency(actions, "flik_video_progress_60pct"));
    }

    @Test
    public void fullscreenTakesPlayerAndBackReturnsIt() {
        FlikActivity activity = host.launch(null).get();
        SimpleFlikExoPlayerView player = (SimpleFlikExoPlayerView) playerView(activity);

        // Fullscreen moves the same player view into a FlikVideoPagingFragment placed in the
        // activity container and on the back stack.
        control(player, "Fullscreen").performClick();
        host.run();

        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        FlikVideoPagingFragment fullscreen = (FlikVideoPagingFragment) activity.getFragmentManager()
                .findFragmentById(R.id.com_evtetec_ditec_fliksdk_activity_fragment_container);
        assertSame(player, ((ViewGroup) fullscreen.getCurrentPage().getView().findViewById(R.id.video_player_container)).getChildAt(0));
        assertNotNull(FlikHost.lastEvent("flik_video_fullscreen"));

        // Back pops that fragment and returns the player to the carousel page, and the activity
        // does not finish.
        activity.onBackPressed();
        host.run();

        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertSame(player, playerView(activity));
        assertNotNull(FlikHost.lastEvent("flik_video_unfullscreen"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void controlsShowOnStartAndTouchThenHideWithTheTitle() {
        FlikActivity activity = host.launch(null).get();
        SimpleFlikExoPlayerView player = (SimpleFlikExoPlayerView) playerView(activity);
        View title = carousel(activity).getCurrentPage().getView().findViewById(R.id.video_player_textview);
        // Controls and the title are both visible right after launch.
        assertEquals(View.VISIBLE, player.getController().getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());

        // 3100 ms is enough for the startup showing of the controls to end, and the title hides
        // along with them.
        host.advance(3100);
        assertEquals(View.GONE, player.getController().getVisibility());
        assertNotEquals(View.VISIBLE, title.getVisibility());

        // A touch-down reaches SimpleFlikExoPlayerView.onTouchEvent, which shows the controls
        // again, hidden again within 4100 ms.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, player.getController().getVisibility());
        host.advance(4100);
        assertEquals(View.GONE, player.getController().getVisibility());
    }

    @Test
    public void controlsToggleCaptionsAndSound() {
        FlikActivity activity = host.launch(null).get();
        SimpleFlikExoPlayerView player = (SimpleFlikExoPlayerView) playerView(activity);
        View captions = control(player, "CC");
        // CC shows because the first video has captions.
        assertEquals(View.VISIBLE, captions.getVisibility());

        TextView subtitles = (TextView) player.getSubtitleView();
        captions.performClick();
        assertEquals(View.VISIBLE, subtitles.getVisibility());
        // Turning captions on shows the current cue at once, and after 4100 ms the next cue has
        // replaced it.
        assertEquals("Up the mountain trail.", subtitles.getText().toString());
        host.advance(4100);
        assertEquals("The summit at last.", subtitles.getText().toString());
        captions.performClick();
        assertEquals(View.GONE, subtitles.getVisibility());

        control(player, "Mute").performClick();
        // Mute sets the volume to 0 and relabels the button, which is why the next lookup asks for
        // Unmute.
        assertEquals(0f, player.getPlayer().getVolume(), 0f);
        control(player, "Unmute").performClick();
        assertEquals(1f, player.getPlayer().getVolume(), 0f);

        FlikVideoPager pager = activity.findViewById(R.id.video_paging_pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        host.run();
        // The next page has no captions, so the CC button disappears.
        assertEquals(View.GONE, captions.getVisibility());
    }

    @Test
    public void connectivityNoticeShowsThreeSecondsAfterLossAndClearsWhenBack() {
        // The network is off before launch; the notice stays hidden at 2900 ms and is shown by
        // 3100 ms.
        FlikHost.setNetwork(false);
        FlikActivity activity = host.launch(null).get();
        View notice = activity.findViewById(R.id.fragment_connectivity_info);

        host.advance(2900);
        assertEquals(View.GONE, notice.getVisibility());
        host.advance(200);
        assertEquals(View.VISIBLE, notice.getVisibility());

        FlikHost.setNetwork(true);
        host.run();
        // Once the network is back, the notice is hidden after pending work runs.
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void playerLoadErrorShowsConnectivityNotice() {
        // Preparing the first video's flavor throws, and that load error brings up the same notice
        // after a similar delay.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/media/a1.mp4?bitrate=1200"),
                new IOException("unreachable"));
        FlikActivity activity = host.launch(null).get();
        View notice = activity.findViewById(R.id.fragment_connectivity_info);
        assertEquals(View.GONE, notice.getVisibility());

        host.advance(3100);
        assertEquals(View.VISIBLE, notice.getVisibility());
    }

    @Test
    public void closeLogsExitFinishesAndDestroysTracker() {
        FlikActivity activity = host.launch(null).get();

        activity.findViewById(R.id.fragment_title_close).performClick();

        List<String> actions = actions();
        // Closing logs experience_exit and then app_end as the last two actions.
        assertEquals(List.of("experience_exit", "app_end"), actions.subList(actions.size() - 2, actions.size()));
        assertTrue(activity.isFinishing());
        FlikTracker.logForegroundEvent();
        // Once the tracker is destroyed, logging a foreground event records nothing more.
        assertEquals(actions, actions());
    }

    @Test
    public void rotationRelaysChannelGridAndBackground() {
        // A 400 by 800 screenshot makes the background visible, unrotated in portrait.
        ActivityController<FlikActivity> controller = host.launch(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        FlikActivity activity = controller.get();
        ImageView background = activity.findViewById(R.id.com_evtetec_ditec_fliksdk_activity_fragment_background);
        GridLayoutManager grid = (GridLayoutManager) ((RecyclerView) activity.findViewById(R.id.flik_channels_recycler_view)).getLayoutManager();
        assertEquals(View.VISIBLE, background.getVisibility());
        assertEquals(0f, background.getRotation(), 0f);
        assertEquals(3, grid.getSpanCount());
        assertEquals(GridLayoutManager.VERTICAL, grid.getOrientation());
        FlikVideoPager pager = activity.findViewById(R.id.video_paging_pager);
        int portraitWidth = pager.getWidth();

        // In landscape the grid becomes one horizontal row and the background is turned 270
        // degrees and scaled by 2.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        host.run();

        assertEquals(1, grid.getSpanCount());
        assertEquals(GridLayoutManager.HORIZONTAL, grid.getOrientation());
        assertEquals(270f, background.getRotation(), 0f);
        assertEquals(2f, background.getScaleX(), 0f);
        assertNotEquals(portraitWidth, pager.getWidth());
        // A page is 80 percent of the pager's width, for example 800 px in a 1000 px pager, and
        // follows the new width after each turn.
        assertEquals((int) (pager.getWidth() * 0.8f), carousel(activity).getCurrentPage().getView().getWidth());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        host.run();

        assertEquals(3, grid.getSpanCount());
        assertEquals(GridLayoutManager.VERTICAL, grid.getOrientation());
        assertEquals(0f, background.getRotation(), 0f);
        assertEquals((int) (portraitWidth * 0.8f), carousel(activity).getCurrentPage().getView().getWidth());
    }

    @Test
    public void landscapeWithoutScreenshotTurnsWithBackgroundHidden() {
        // Starting in landscape with no screenshot and turning twice must keep the activity
        // running with data shown and the background gone.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<FlikActivity> controller = host.launch(null);
        FlikActivity activity = controller.get();

        for (String turn : new String[] {"+port", "+land"}) {
            RuntimeEnvironment.setQualifiers(turn);
            controller.configurationChange();
            host.run();
        }

        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_data_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.com_evtetec_ditec_fliksdk_activity_fragment_background).getVisibility());
    }

    @Test
    public void recreationWithSavedStateKeepsOneFlikFragment() {
        ActivityController<FlikActivity> controller = host.launch(null);

        // Recreating from saved state must leave exactly one FlikFragment, not a restored one plus
        // a new one.
        controller.recreate();
        host.run();

        int flikFragments = 0;
        for (Fragment fragment : controller.get().getFragmentManager().getFragments()) {
            flikFragments += fragment instanceof FlikFragment ? 1 : 0;
        }
        assertEquals(1, flikFragments);
    }

    @Test
    public void pageArrivingAfterTheScreenIsGoneIsDropped() {
        ShadowLog.clear();
        Intent intent = new Intent("com.evtetec.ditec.fliksdk.platform.FLIK_ACTIVITY");
        // The activity is destroyed before its page arrives, and run() then delivers it; no
        // FlikFragment log entry may carry an exception.
        Robolectric.buildActivity(FlikActivity.class, intent).setup().pause().stop().destroy();

        host.run();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlikFragment")) {
            assertNull(item.throwable);
        }
    }

    @Test
    public void carouselViewsMadeAgainLoadTheirImagesAgain() {
        FlikActivity activity = host.launch(null).get();
        ImageView nowPlaying = activity.findViewById(R.id.fragment_title_nowplaying);
        // The image is cleared so the test can see whether it is loaded again.
        nowPlaying.setImageDrawable(null);
        FlikVideoPagingFragment carousel = carousel(activity);
        FlikVideoPager pager = activity.findViewById(R.id.video_paging_pager);
        // The neighbour is the fragment the adapter holds for the page after the current one.
        Fragment neighbour = (Fragment) pager.infoForPosition(pager.getCurrentItem() + 1).object;

        // Detach and attach destroy and make again the views of the neighbour page and then of the
        // whole carousel.
        carousel.getChildFragmentManager().beginTransaction().detach(neighbour).commitNow();
        carousel.getChildFragmentManager().beginTransaction().attach(neighbour).commitNow();
        activity.getFragmentManager().beginTransaction().detach(carousel).commitNow();
        activity.getFragmentManager().beginTransaction().attach(carousel).commitNow();
        host.run();

        // Views made again must load their images again, both the page background and the
        // now-playing image.
        assertNotNull(((ImageView) neighbour.getView().findViewById(R.id.video_player_background_image)).getDrawable());
        assertNotNull(nowPlaying.getDrawable());
    }

    private static View gridItem(FlikActivity activity, String title) {
        RecyclerView grid = activity.findViewById(R.id.flik_channels_recycler_view);
        // Expects grid children in the same order that gridTitles reads them.
        return grid.getChildAt(gridTitles(activity).indexOf(title));
    }

    private static View playerView(FlikActivity activity) {
        ViewGroup container = carousel(activity).getCurrentPage().getView().findViewById(R.id.video_player_container);
        return container.getChildAt(0);
    }

    private static View control(SimpleFlikExoPlayerView player, String word) {
        ViewGroup controls = player.getController();
        for (int i = 0; i < controls.getChildCount(); i++) {
            if (word.equals(((TextView) controls.getChildAt(i)).getText().toString())) {
                return controls.getChildAt(i);
            }
        }
        // A missing or renamed button fails the test with this message rather than returning null.
        throw new AssertionError("no control " + word);
    }

    private static List<String> gridTitles(FlikActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.flik_channels_recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // getData is reached through reflection on each visible holder, as in the example's
            // printScreen.
            FlikVideoData data = ReflectionHelpers.callInstanceMethod(grid.getChildViewHolder(grid.getChildAt(i)), "getData");
            titles.add(data.getTitle());
        }
        return titles;
    }
}
