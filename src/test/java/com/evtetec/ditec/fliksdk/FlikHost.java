/*
 * Sets up and tears down the environment that each Robolectric test of the SDK needs, as a JUnit
 * rule. before() starts MatterhornServer, routes RxJava's io and computation schedulers to one
 * TestScheduler, gives every media source a fixed length and resets the SDK's static fields, and
 * after() clears the tracker and the Rx hooks. Tests move time only through run() and advance(),
 * which step the main looper and the Rx clock together, and read logged analytics through
 * actions() and lastEvent().
 */
package com.evtetec.ditec.fliksdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.disneymobile.analytics.DMOAnalytics;
import com.evtetec.ditec.fliksdk.analytics.FlikTracker;
import com.evtetec.ditec.fliksdk.internal.service.FlikAssetCachingUtil;
import com.evtetec.ditec.fliksdk.internal.view.FlikVideoPagingFragment;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import matterhorn.MatterhornServer;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * Plays the host app for a test: the Matterhorn stand-in, videos of VIDEO_MILLIS for Robolectric's
 * media player, RxJava's io and computation schedulers on a test clock that moves with the main
 * looper's, and the process-wide SDK state cleared as a new process would have it.
 */
public class FlikHost extends ExternalResource {

    public static final int VIDEO_MILLIS = 10_000;

    /**
     * Both hooked schedulers return this one instance, so io and computation work runs only when
     * run() or advance() triggers it, and it runs on the test thread.
     */
    public final TestScheduler rx = new TestScheduler();

    @Override
    protected void before() throws Throwable {
        MatterhornServer.start();
        RxJavaHooks.setOnIOScheduler(scheduler -> rx);
        RxJavaHooks.setOnComputationScheduler(scheduler -> rx);
        // Every data source reports a duration of VIDEO_MILLIS and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(VIDEO_MILLIS, 0));
        // Static fields outlive a single test in one JVM, so they are reset here by reflection,
        // and a renamed field makes this step throw. The first show adds one to the offset, so it
        // gets request code 56574.
        ReflectionHelpers.setStaticField(FlikSdk.class, "sdkInitialized", false);
        ReflectionHelpers.setStaticField(FlikSdk.class, "callbackRequestCodeOffset", 56573);
        for (String metaDataField : new String[] {"applicationId", "appClientToken", "applicationName"}) {
            ReflectionHelpers.setStaticField(FlikSdk.class, metaDataField, null);
        }
        ReflectionHelpers.setStaticField(FlikAssetCachingUtil.class, "cachingDirectory", null);
        // Dropping the shared instance means each test starts with no analytics manager and no
        // logged events.
        ReflectionHelpers.setStaticField(DMOAnalytics.class, "sharedInstance", null);
        FlikTracker.destroy();
    }

    @Override
    protected void after() {
        FlikTracker.destroy();
        // Restores the default Rx schedulers so that code running after this rule is off the test
        // clock.
        RxJavaHooks.reset();
    }

    /** A host activity calls init and show; Robolectric starts the activity the intent names. */
    public ActivityController<FlikActivity> launch(Bitmap screenshot) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FlikSdk.init(host);
        FlikSdk.show(host, screenshot);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // setup() runs create, start and resume, and run() then drains the work those callbacks
        // queued.
        ActivityController<FlikActivity> controller = Robolectric.buildActivity(FlikActivity.class, intent).setup();
        run();
        return controller;
    }

    /** Runs whatever is due now, on the main looper and on the Rx test clock. */
    public void run() {
        // Five passes let work move back and forth between the two queues, for example an Rx
        // result posted to the looper that schedules more Rx work. A chain longer than five hops
        // stays queued.
        for (int i = 0; i < 5; i++) {
            rx.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves both clocks on in 100 ms steps, running what falls due. */
    public void advance(long millis) {
        // Runs ceil(millis / 100) steps, so advance(250) moves both clocks 300 ms and advance(0)
        // does nothing. In each step the looper moves first, then Rx, and run() then catches the
        // work each side posted to the other.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            rx.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            run();
        }
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // null means no active network, and connected means a Wi-Fi NetworkInfo in state
        // CONNECTED.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Receivers registered for connectivity changes learn of the shadow change only through
        // this broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static FlikVideoPagingFragment carousel(Activity activity) {
        // Yields null when the container holds no fragment, and the cast throws ClassCastException
        // when it holds another type.
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.carousel_video_pager_container_view);
        return (FlikVideoPagingFragment) fragment;
    }

    /** The actions of the game events logged so far, in order. */
    public static List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (android.util.Pair<String, JSONObject> event : DMOAnalytics.sharedAnalyticsManager().getEvents()) {
            // An event without a payload gives its name; any other gives its action field, or its
            // name if that field is absent, so a game_action event whose action is jump gives
            // jump.
            actions.add(event.second == null ? event.first : event.second.optString("action", event.first));
        }
        return actions;
    }

    public static JSONObject lastEvent(String action) {
        JSONObject found = null;
        for (android.util.Pair<String, JSONObject> event : DMOAnalytics.sharedAnalyticsManager().getEvents()) {
            // found is overwritten on each match, so the last matching event wins. Events without
            // a payload are skipped, and no match returns null.
            if (event.second != null && action.equals(event.second.optString("action"))) {
                found = event.second;
            }
        }
        return found;
    }
}
