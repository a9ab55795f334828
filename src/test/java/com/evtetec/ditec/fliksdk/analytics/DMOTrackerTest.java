/*
 * Drives the DMOTracker singleton directly and reads what reaches the analytics manager: the
 * lifecycle and game event names in order, the payload fields of game, ad, navigation and page
 * events, the length limits on those fields, how page views chain their from_location across
 * offline pages, and the tracker staying off until it gets a key. The FlikHost rule clears the
 * shared analytics instance before each test.
 */
package com.evtetec.ditec.fliksdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.util.Pair;

import com.disneymobile.analytics.DMOAnalytics;
import com.evtetec.ditec.fliksdk.FlikHost;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DMOTrackerTest {

    @Rule
    public final FlikHost host = new FlikHost();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One shared instance, so each test calls init before it logs.
     */
    private final DMOTracker tracker = DMOTracker.INSTANCE;

    @Test
    public void appLifecycleAndGameEventsReachAnalytics() throws Exception {
        tracker.init(context, "key", "secret", "Label");

        tracker.logAppStartEvent();
        tracker.logAppForegroundEvent();
        // The arguments become action, type, level and message, and the label from init becomes
        // context.
        tracker.gameEventWithMessage("jump", "level-1", 3, "high");
        tracker.logAppBackgroundEvent();
        tracker.logAppEndEvent();

        List<Pair<String, JSONObject>> events = events();
        assertEquals(List.of("app_start", "app_foreground", "game_action", "app_background", "app_end"), names(events));
        JSONObject game = events.get(2).second;
        assertEquals("jump", game.getString("action"));
        assertEquals("Label", game.getString("context"));
        assertEquals("level-1", game.getString("type"));
        assertEquals(3, game.getInt("level"));
        assertEquals("high", game.getString("message"));
    }

    @Test
    public void gameFieldsAreCutToTheirLimits() throws Exception {
        // The label is 44 characters, more than the 32 allowed for context.
        tracker.init(context, "key", "secret", "a-label-that-is-longer-than-thirty-two-chars");

        // Each 40-character value is cut to 32 and the 200-character message to 128, and the null
        // level leaves out the level key.
        tracker.gameEventWithMessage(repeat('a', 40), repeat('t', 40), null, repeat('m', 200));

        JSONObject game = events().get(0).second;
        assertEquals(32, game.getString("action").length());
        assertEquals(32, game.getString("context").length());
        assertEquals(32, game.getString("type").length());
        assertEquals(128, game.getString("message").length());
        assertFalse(game.has("level"));
    }

    @Test
    public void adEventCarriesPlacementPageUrlAndMessage() throws Exception {
        tracker.init(context, "key", "secret", null);

        // The 40-character first argument is cut to 32 as placement, the second becomes message,
        // and the null third leaves out url. page_url is always the constant ad_view.
        tracker.adEvent(repeat('p', 40), "home/banner", null);

        JSONObject ad = events().get(0).second;
        assertEquals("ad_action", events().get(0).first);
        assertEquals(32, ad.getString("placement").length());
        assertEquals("ad_view", ad.getString("page_url"));
        assertEquals("home/banner", ad.getString("message"));
        assertFalse(ad.has("url"));
    }

    @Test
    public void navigationEventCarriesBothLocationsAndAppName() throws Exception {
        tracker.init(context, "key", "secret", "Label");

        // The first argument becomes button_pressed, the 70-character second is cut to 64 as
        // from_location, and page_url takes the label.
        tracker.navEventWithMessage("play", repeat('f', 70), "game", null);

        JSONObject nav = events().get(0).second;
        assertEquals("navigation_action", events().get(0).first);
        assertEquals("Label", nav.getString("page_url"));
        assertEquals(64, nav.getString("from_location").length());
        assertEquals("game", nav.getString("to_location"));
        assertEquals("play", nav.getString("button_pressed"));
    }

    @Test
    public void pageViewsChainFromLocationAlsoThroughOfflineViews() throws Exception {
        tracker.init(context, "key", "secret", null);

        tracker.page("menu");
        tracker.page("shop");
        // While offline, the page view and the game event are not logged, but the page still
        // becomes the next from_location.
        FlikHost.setNetwork(false);
        tracker.page("offline-page");
        tracker.gameEvent("dropped", null);
        FlikHost.setNetwork(true);
        tracker.page("game");

        List<Pair<String, JSONObject>> events = events();
        // Only menu, shop and game are logged, with menu's from_location an empty string, so the
        // offline page's absence shows here.
        assertEquals(List.of("page_view", "page_view", "page_view"), names(events));
        assertEquals("", events.get(0).second.getString("from_location"));
        assertEquals("menu", events.get(1).second.getString("from_location"));
        assertEquals("game", events.get(2).second.getString("location"));
        assertEquals("offline-page", events.get(2).second.getString("from_location"));
    }

    @Test
    public void emptyKeyLeavesTrackerOffUntilInitWithKeys() {
        tracker.init(context, "", "", "Label");
        tracker.logAppStartEvent();
        // With an empty key no manager is created, so reading it throws, and the app_start logged
        // before is not kept.
        assertThrows(IllegalStateException.class, DMOAnalytics::sharedAnalyticsManager);

        tracker.init(context, "key", "secret", "Label");
        tracker.logAppStartEvent();
        assertEquals(List.of("app_start"), names(events()));
    }

    /**
     * Throws IllegalStateException if no tracker init has created a manager.
     */
    private static List<Pair<String, JSONObject>> events() {
        return DMOAnalytics.sharedAnalyticsManager().getEvents();
    }

    private static List<String> names(List<Pair<String, JSONObject>> events) {
        List<String> names = new ArrayList<>();
        for (Pair<String, JSONObject> event : events) {
            names.add(event.first);
        }
        return names;
    }

    private static String repeat(char c, int count) {
        return String.valueOf(c).repeat(count);
    }
}
