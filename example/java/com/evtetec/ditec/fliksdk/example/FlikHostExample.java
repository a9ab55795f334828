/*
 * Runs a host activity under Robolectric, has it open Flik over a screenshot of its own window,
 * then starts FlikActivity from the intent the host launched and prints what that screen shows.
 * start() first calls MatterhornServer.start() and gives Robolectric's media player the duration
 * of every video in the content pages, so players can prepare. It then pumps the main looper until
 * loaded() finds a current carousel page and a now-playing image. printScreen reads the views, the
 * grid's holders through reflection, and the analytics events recorded so far.
 */
package com.evtetec.ditec.fliksdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.disneymobile.analytics.DMOAnalytics;
import com.evtetec.ditec.fliksdk.FlikActivity;
import com.evtetec.ditec.fliksdk.FlikSdk;
import com.evtetec.ditec.fliksdk.R;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoData;
import com.evtetec.ditec.fliksdk.internal.view.FlikVideoPageFragment;
import com.evtetec.ditec.fliksdk.internal.view.FlikVideoPagingFragment;
import com.evtetec.ditec.fliksdk.internal.view.pager.FlikVideoPager;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import matterhorn.MatterhornServer;

/**
 * The README's start: a host app, run in Robolectric, opens Flik against the Matterhorn stand-in
 * and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FlikHostExample {

    /**
     * The host app's part: it initializes Flik and shows it over a screenshot of its own screen.
     */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A plain coloured TextView fills the window, so the screenshot taken in openFlik has
            // visible content.
            TextView game = new TextView(this);
            game.setText("Host game");
            game.setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
            setContentView(game);
        }

        void openFlik() {
            // The SDK is initialized with this activity before show is given the screenshot.
            FlikSdk.init(this);
            View screen = getWindow().getDecorView();
            // The bitmap takes the decor view's current size, so openFlik needs a laid-out window:
            // Bitmap.createBitmap throws IllegalArgumentException for a width or height of 0.
            Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(screenshot));
            // FlikActivityTest shows the effect of this argument: with a screenshot the background
            // view is visible, and with null it is gone.
            FlikSdk.show(this, screenshot);
        }
    }

    @Test
    public void start() throws Exception {
        MatterhornServer.start();
        tellMediaPlayerTheVideos();

        // setup() takes the host through create, start, resume and visible, so its window has a
        // size by the time openFlik draws it.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.openFlik();
        // Robolectric records the activity that show started for a result instead of launching it,
        // so the example builds FlikActivity from that same intent.
        Intent flikIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        System.out.println("Host started " + flikIntent.getAction());

        FlikActivity flik = Robolectric.buildActivity(FlikActivity.class, flikIntent).setup().get();
        // Polls at most 100 rounds, each moving the paused main looper 100 ms and sleeping 50 ms
        // of real time so work on other threads can post back. It stops as soon as loaded() is
        // true, so at worst about 10 s of looper time and 5 s of wall time pass.
        for (int i = 0; i < 100 && !loaded(flik); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The loop ends without failing, so a screen that never loaded is printed as the loading
        // view.
        printScreen(flik);
    }

    /** Robolectric's media player is told each stand-in video's duration from the content. */
    private static void tellMediaPlayerTheVideos() throws Exception {
        // Keys are DataSources built from each flavor URL, so a player given any flavor of a video
        // finds that video's duration.
        Map<DataSource, Integer> durations = new HashMap<>();
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> pages = Files.list(MatterhornServer.CONTENT.resolve("flik/pages"))) {
            for (Path page : (Iterable<Path>) pages::iterator) {
                // Each page file must be a JSON object whose page.stack is an array of modules; a
                // file without these makes the example throw.
                JsonElement stack = JsonParser.parseString(Files.readString(page))
                        .getAsJsonObject().getAsJsonObject("page").get("stack");
                for (JsonElement module : stack.getAsJsonArray()) {
                    // Modules without a data array hold no videos and are skipped.
                    if (!module.getAsJsonObject().has("data")) {
                        continue;
                    }
                    for (JsonElement video : module.getAsJsonObject().getAsJsonArray("data")) {
                        // duration is in seconds, so for example 30 becomes 30000 ms.
                        int millis = video.getAsJsonObject().get("duration").getAsInt() * 1000;
                        for (JsonElement flavor : video.getAsJsonObject().getAsJsonArray("flavors")) {
                            // A URL listed under more than one video keeps the duration of the
                            // last one read.
                            durations.put(DataSource.toDataSource(flavor.getAsJsonObject().get("url").getAsString()), millis);
                        }
                    }
                }
            }
        }
        // Sources not in the map get null, meaning no media info from this provider. The 0 is
        // MediaInfo's preparation delay, so preparation completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource ->
                durations.containsKey(dataSource) ? new ShadowMediaPlayer.MediaInfo(durations.get(dataSource), 0) : null);
    }

    private static boolean loaded(FlikActivity flik) {
        // Loaded means the carousel has a current page and the now-playing image has been given a
        // drawable.
        ImageView nowPlaying = flik.findViewById(R.id.fragment_title_nowplaying);
        return currentPage(flik) != null && nowPlaying.getDrawable() != null;
    }

    private static FlikVideoPagingFragment carousel(FlikActivity flik) {
        // Before the carousel fragment is added this finds nothing, and the cast passes the null
        // through.
        Fragment fragment = flik.getFragmentManager().findFragmentById(R.id.carousel_video_pager_container_view);
        return (FlikVideoPagingFragment) fragment;
    }

    private static FlikVideoPageFragment currentPage(FlikActivity flik) {
        // Guards against the carousel not being there yet, so loaded() can be polled from the
        // first round.
        return carousel(flik) == null ? null : carousel(flik).getCurrentPage();
    }

    private static void printScreen(FlikActivity flik) {
        // Visibility of the data view decides whether the screen counts as loaded.
        boolean dataShown = flik.findViewById(R.id.fragment_data_view).getVisibility() == View.VISIBLE;
        System.out.println();
        System.out.println("Screen: " + (dataShown ? "data view" : "loading view"));
        System.out.println("  host background: " + (flik.findViewById(
                R.id.com_evtetec_ditec_fliksdk_activity_fragment_background).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        if (dataShown) {
            // Only the grid's current child views are listed, that is the channels laid out on
            // screen, not every adapter item.
            RecyclerView grid = flik.findViewById(R.id.flik_channels_recycler_view);
            StringBuilder channels = new StringBuilder();
            for (int i = 0; i < grid.getChildCount(); i++) {
                Object holder = grid.getChildViewHolder(grid.getChildAt(i));
                // getData is called through reflection on the holder, so this code needs no
                // compile-time access to the holder's class.
                FlikVideoData channel = ReflectionHelpers.callInstanceMethod(holder, "getData");
                channels.append(i == 0 ? "" : ", ").append(channel.getTitle());
            }
            System.out.println("  channel grid: " + channels);
            FlikVideoPageFragment page = currentPage(flik);
            FlikVideoPager pager = flik.findViewById(R.id.video_paging_pager);
            System.out.println("  carousel: channel " + carousel(flik).getVideoData().getTitle()
                    + ", now showing \"" + (page == null ? "-" : page.getVideoItem().getTitle())
                    + "\", " + pager.getAdapter().getCount() + " pages");
            ImageView nowPlaying = flik.findViewById(R.id.fragment_title_nowplaying);
            System.out.println("  now-playing image: " + (nowPlaying.getDrawable() != null ? "set" : "not set"));
        }
        System.out.println("  analytics events so far:");
        // The list holds every event logged through the shared analytics manager in this run, the
        // SDK's included; an event's JSON part can be null and is then left off.
        for (Pair<String, JSONObject> event : DMOAnalytics.sharedAnalyticsManager().getEvents()) {
            System.out.println("    " + event.first + (event.second == null ? "" : " " + event.second));
        }
    }
}
