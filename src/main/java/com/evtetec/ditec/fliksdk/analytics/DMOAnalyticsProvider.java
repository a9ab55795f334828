package com.evtetec.ditec.fliksdk.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.disneymobile.analytics.DMOAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one DMOAnalytics instance and builds the JSON payload for each event, truncating every
 * string field to the MAX_CHARS_* limits. Instances are only created through Builder.
 */
public class DMOAnalyticsProvider {

    public static final String keyEventAdAction = "ad_action";
    public static final String keyEventGameAction = "game_action";
    public static final String keyEventNavigation = "navigation_action";
    public static final String keyEventPageView = "page_view";
    public static final String keyEventBackgroundAction = "app_to_background";
    public static final String keyEventForegroundAction = "app_to_foreground";

    // event timing keys
    public static final String KEY_EVENT_TIMING_STEP = "step_timing";
    public static final String KEY_CUSTOM_EVENT_PAGE = "current_page_location";
    public static final String KEY_TIMING_LOCATION = "location";
    public static final String KEY_TIMING_ELAPSED = "elapsed_time";


    private static final String KEY_AD_URL = "url";
    private static final String KEY_AD_MESSAGE = "message";
    private static final String KEY_AD_PAGE_URL = "page_url";
    private static final String KEY_AD_PLACEMENT = "placement";
    public static final String KEY_AD_UNIT = "id";
    public static final String KEY_AD_REQUEST = "ad";
    public static final String KEY_AD_CLICK = "aclk";
    public static final String KEY_AD_IMPRESSION = "imp";

    public static final String KEY_GAME_CONTEXT = "context";
    public static final String KEY_GAME_ACTION = "action";
    public static final String KEY_GAME_MESSAGE = "message";
    public static final String KEY_GAME_TYPE = "type";
    public static final String KEY_GAME_LEVEL = "level";
    public static final String KEY_GAME_PLAYER_ID = "player_id";

    public static final String KEY_LOCATION = "location";
    public static final String KEY_BUTTON_PRESSED = "button_pressed";
    public static final String KEY_PAGE_LOCATION = "from_location";
    public static final String KEY_PAGE_TO_LOCATION = "to_location";

    public static final String KEY_PAGE_URL = "page_url";

    /**
     * Max number of characters allowed for a page URL. Anything longer than this will be truncated.
     */
    public static final int MAX_CHARS_PAGE_URL = 128;

    /**
     * Max number of characters allowed for a page location. Anything longer than this will be truncated.
     */
    public static final int MAX_CHARS_PAGE_LOCATION = 64;

    /**
     * Max number of characters allowed for a navigation location destination. Anything longer than this will be truncated.
     */
    public static final int MAX_CHARS_NAVIGATION_LOCATION = 64;

    /**
     * Max number of characters allowed for a navigation button pressed string label. Anything longer than this will be truncated.
     */
    public static final int MAX_CHARS_NAVIGATION_BUTTON = 256;

    /**
     * Max number of characters allowed for a game event's message. Anything longer than this will be truncated.
     */
    public static final int MAX_CHARS_MESSAGE = 128;

    /**
     * Max number of characters allowed for a game event's context. Anything longer than this will be truncated.
     */
    public static final int MAX_CHARS_GAME_CONTEXT = 32;

    /**
     * Max number of characters allowed for a game event's type. Anything longer than this will be truncated.
     */
    public static final int MAX_CHARS_GAME_TYPE = 32;

    /**
     * Max number of characters allowed for a game event's action. Anything longer than this will be truncated.
     */
    public static final int MAX_CHARS_GAME_ACTION = 32;

    public static final int MAX_CHARS_GAME_PLAYER = 32;
    public static final int MAX_CHARS_AD_UNIT = 32;
    public static final int MAX_CHARS_TIMING_LOCATION = 32;


    @NonNull
    private final DMOAnalytics analyticsInstance;

    @Nullable
    private final String gameContextName;

    /**
     * Last tracked page location
     */
    @Nullable
    private String mLastPageLocation;
    /**
     * DMO user player ID
     */
    @Nullable
    private String playerId;

    /**
     * Method chopping string to a specific value for the DMO schema
     */
    private static String chop(@Nullable String msg, int charsAllowed) {
        // Null passes through unchanged, and strings at or under the limit are returned as is. For
        // example, chop("main_menu_screen", 4) gives "main". Length is counted in UTF-16 chars.
        if (msg != null && msg.length() > charsAllowed)
            msg = msg.substring(0,charsAllowed);
        return msg;
    }

    @NonNull
    private static DMOAnalytics initAnalyticsInstance(@NonNull Context context, @NonNull String dmoKey, @NonNull String dmoSecret) throws IllegalStateException {
        DMOAnalytics analytics;

        try {
            // An IllegalStateException from this call is taken to mean no shared instance exists
            // yet, and one is created below.
            analytics = DMOAnalytics.sharedAnalyticsManager();
        } catch (IllegalStateException e) {
            Log.i(DMOTracker.LOG_TAG_DMO_TRACKER, "DMO IllegalStateException is safe to ignore, initializing DMO...");

            // Key and secret are checked only when a new instance must be created. An existing
            // shared instance is reused whatever key and secret are passed.
            if (dmoKey.length() < 1 || dmoSecret.length() < 1) {
                throw new IllegalStateException("Cannot initialize DMO; Empty key and/or secret", e);
            }

            analytics = new DMOAnalytics(context, dmoKey, dmoSecret);
        }

        return analytics;
    }

    private DMOAnalyticsProvider(@NonNull DMOAnalytics analyticsInstance, @Nullable String gameContextName) {
        this.analyticsInstance = analyticsInstance;
        this.gameContextName = gameContextName;
    }

    private void logEventWithContext(String internalEventKey, JSONObject eventJSON) {
        // Events routed here are dropped, not held, while getCanUseNetwork() is false. The app
        // start, foreground, background and end calls skip this check.
        if (proceedWithNetworkCall()){
            analyticsInstance.logEventWithContext(internalEventKey, eventJSON);
        }
    }

    /**
     * @return true if the tracker can currently communicate with the network.
     */
    private boolean proceedWithNetworkCall() {
        return analyticsInstance.getCanUseNetwork();
    }

    void logAppStartEvent() {
        Log.d(DMOTracker.LOG_TAG_DMO_TRACKER, "logAppStartEvent");
        // Throwable is caught so an analytics failure never reaches the host app's lifecycle code.
        try {
            analyticsInstance.logAppStart();
        } catch (Throwable e) {
            Log.e(DMOTracker.LOG_TAG_DMO_TRACKER, "logAppStartEvent", e);
        }
    }

    void logAppForegroundEvent() {
        Log.d(DMOTracker.LOG_TAG_DMO_TRACKER, "logAppForegroundEvent");
        try {
            analyticsInstance.logAnalyticsEventAppForeground();
        } catch (Throwable e) {
            Log.e(DMOTracker.LOG_TAG_DMO_TRACKER, "logAppForegroundEvent", e);
        }
    }

    void logAppBackgroundEvent() {
        Log.d(DMOTracker.LOG_TAG_DMO_TRACKER, "logAppBackgroundEvent");
        try {
            analyticsInstance.logAnalyticsEventAppBackground();
        } catch (Throwable e) {
            Log.e(DMOTracker.LOG_TAG_DMO_TRACKER, "logAppBackgroundEvent", e);
        }
    }

    void logApplicationStop () {
        Log.d(DMOTracker.LOG_TAG_DMO_TRACKER, "logApplicationStop");
        try {
            analyticsInstance.logAppEnd();
        } catch (Throwable e) {
            Log.e(DMOTracker.LOG_TAG_DMO_TRACKER, "logApplicationStop", e);
        }
    }

    public void logTimingEventWithElapsedTimeAndPage (String eventName, float elapsedTime, String pageLocation) {
        JSONObject eventJSON = new JSONObject();
        try {
            // pageLocation is sent under both "context" and "location", each cut to 32 chars.
            eventJSON.put( KEY_GAME_CONTEXT, chop(pageLocation,MAX_CHARS_TIMING_LOCATION));
            eventJSON.put( KEY_TIMING_LOCATION, chop(pageLocation,MAX_CHARS_TIMING_LOCATION));
            // JSONObject rejects NaN and infinite numbers with a JSONException. Such a value is
            // logged and the event is not sent.
            eventJSON.put( KEY_TIMING_ELAPSED, elapsedTime );
            if (playerId != null) {
                eventJSON.put( KEY_GAME_PLAYER_ID, chop(playerId,MAX_CHARS_GAME_PLAYER));
            }
            logEventWithContext(KEY_EVENT_TIMING_STEP, eventJSON);

        } catch (JSONException e) {
            Log.w(DMOTracker.LOG_TAG_DMO_TRACKER, "Error in logEventWithContext: " + eventJSON, e );
        }
    }

    /**
     * Log an ad event
     *
     * @param pageUrl    the page on which this request happens
     * @param pageLocation the navigation path on this page
     * @param clickUrl optional click url associated with the request
     */
    public void logAdAction(String pageUrl, String pageLocation, String clickUrl) {
        Log.i(DMOTracker.LOG_TAG_DMO_TRACKER, "logAdAction");

        // do json extras
        JSONObject extras = new JSONObject();
        try {
            // pageUrl goes to "placement" with the 32-char ad-unit limit. "page_url" always holds
            // the constant "ad_view". In org.json, putting a null value removes the key, so a null
            // clickUrl yields no "url".
            extras.put(KEY_AD_PLACEMENT, chop(pageUrl,MAX_CHARS_AD_UNIT));
            extras.put(KEY_AD_PAGE_URL, chop("ad_view",MAX_CHARS_PAGE_URL));
            extras.put(KEY_AD_URL, chop(clickUrl,MAX_CHARS_PAGE_URL));

            if (pageLocation != null) {
                // Stored under "message", the same key string that game events use.
                extras.put(KEY_AD_MESSAGE, chop(pageLocation,MAX_CHARS_PAGE_URL));
            }

            logEventWithContext(keyEventAdAction, extras);

        } catch (JSONException e) {
            Log.w(DMOTracker.LOG_TAG_DMO_TRACKER, "Error in logAdAction: " + extras, e);
        }
    }

    /**
     * Log a simple game event with a gameContextName as the 'type'.
     * Calls logGameEventActionWithMessage() with a null message.
     */
    public void logGameEventActionWithContextAndType(@NonNull String action, @Nullable String gameContextName) {
        // The argument is sent as the event's "type". The "context" field comes from the
        // provider's own gameContextName, set by Builder.appName().
        logGameEventActionWithMessage(action, gameContextName, null, null);
    }

    /**
     * Log a game event
     *
     * @param action name of the action being logged
     * @param contextName sub-context of the event, sent as the event's type
     * @param gameLevel     level number, or sub-level number. Context name will provide main level
     * @param description optional message
     */
    public void logGameEventActionWithMessage(@NonNull String action, @Nullable String contextName, @Nullable Integer gameLevel, @Nullable String description) {
        Log.d(DMOTracker.LOG_TAG_DMO_TRACKER, "logGameEventActionWithMessage:" + action);

        // do json extras
        JSONObject extras = null;

        try {
            extras = new JSONObject();

            extras.put(KEY_GAME_ACTION, chop(action,MAX_CHARS_GAME_ACTION));

            // Context tells the event's context, and could be the high level page context
            if (gameContextName != null) {
                extras.put(KEY_GAME_CONTEXT, chop(gameContextName,MAX_CHARS_GAME_CONTEXT));
            }

            // Type tells the event's context, and could be the sub-page context
            if (contextName != null) {
                extras.put(KEY_GAME_TYPE, chop(contextName, MAX_CHARS_GAME_TYPE));
            }

            if (gameLevel != null) {
                // Stored as a number without truncation. It may be negative (see
                // FlikTracker.carouselChanged).
                extras.put(KEY_GAME_LEVEL, gameLevel);
            }

            if (playerId != null) {
                extras.put(KEY_GAME_PLAYER_ID, chop(playerId,MAX_CHARS_GAME_PLAYER));
            }

            // Optional Message
            if (description != null) {
                extras.put(KEY_GAME_MESSAGE, chop(description,MAX_CHARS_MESSAGE));
            }

            logEventWithContext(keyEventGameAction, extras);

        } catch (Throwable e) {
            Log.w(DMOTracker.LOG_TAG_DMO_TRACKER, "Error in logGameEvent: " + extras, e );
        }
    }

    /**
     * Log a page navigation event from the current location to a new one
     * @param buttonPressed: button label in fromLocation to get to toLocation
     * @param fromPageLocation : page being exited from
     * @param toPageLocation : page being tapped to enter
     * @param message: optional message
     */
    public void logNavigationEventToLocation(String buttonPressed,
                                             String fromPageLocation,
                                             String toPageLocation,
                                             String message) {
        Log.d(DMOTracker.LOG_TAG_DMO_TRACKER, "logNavigationEventToLocation:" + fromPageLocation+" -> "+toPageLocation);

        // do json extras
        JSONObject extras = new JSONObject();
        try {
            if (gameContextName != null){
                // "page_url" carries the app name, not a URL.
                extras.put(KEY_PAGE_URL, chop(gameContextName,MAX_CHARS_PAGE_URL));
            }
            // from_location and to_location are capped at 64 chars, and the button label at 256.
            extras.put(KEY_PAGE_LOCATION, chop(fromPageLocation,MAX_CHARS_PAGE_LOCATION));
            extras.put(KEY_PAGE_TO_LOCATION,chop(toPageLocation,MAX_CHARS_NAVIGATION_LOCATION));
            extras.put(KEY_BUTTON_PRESSED,chop(buttonPressed,MAX_CHARS_NAVIGATION_BUTTON));

            if (message != null) {
                extras.put(KEY_AD_MESSAGE, chop(message,MAX_CHARS_PAGE_URL));
            }

            if (playerId != null) {
                extras.put(KEY_GAME_PLAYER_ID, chop(playerId,MAX_CHARS_GAME_PLAYER));
            }

            logEventWithContext(keyEventNavigation, extras);

        } catch (JSONException e) {
            Log.w(DMOTracker.LOG_TAG_DMO_TRACKER, "Error in logEventWithContext: " + extras, e );
        }
    }

    /**
     * Log a page visit
     * @param pageLocation: Name of the location (e.g. "Menu" or "Main Menu")
     */
    public void logPageEventWithLocation(String pageLocation) {
        // While offline, no event is sent, but the location is still remembered. A later online
        // view then reports it as from_location. For example, page("A") offline then page("B")
        // online sends location "B" and from_location "A".
        if (!proceedWithNetworkCall()) {
            mLastPageLocation = pageLocation;
            return;
        }

        // do json extras
        JSONObject extras = new JSONObject();
        try {
            extras.put(KEY_LOCATION, chop(pageLocation,MAX_CHARS_PAGE_LOCATION));

            if (playerId != null) {
                extras.put(KEY_GAME_PLAYER_ID, chop(playerId,MAX_CHARS_GAME_PLAYER));
            }

            // The first page view sends an empty from_location rather than leaving the key out.
            String fromPageLocation = mLastPageLocation != null ? mLastPageLocation : "";
            extras.put(KEY_PAGE_LOCATION, chop(fromPageLocation,MAX_CHARS_PAGE_LOCATION));
            logEventWithContext(keyEventPageView, extras);

        } catch (JSONException e) {
            Log.w(DMOTracker.LOG_TAG_DMO_TRACKER, "Error in logPage: " + extras, e);
        }

        // This is updated even when building the payload failed, so the next view always chains
        // from this call's location.
        mLastPageLocation = pageLocation;
    }

    /**
     * Collects the settings for one provider. build() may be called more than once, and each call
     * reconfigures the shared DMOAnalytics.
     */
    static class Builder {

        @NonNull
        private Context applicationContext;

        @NonNull
        private String key;

        @NonNull
        private String secret;


        @Nullable
        private String appName;

        /**
         * Defaults to off unless debugLogging(true) is called before build().
         */
        private boolean debugLogging = false;

        /**
         *  Provided when trying to instantiate a default DMO tracker
         */
        Builder(@NonNull Context applicationContext, @NonNull String key, @NonNull String secret){
            this.applicationContext = applicationContext;
            this.key = key;
            this.secret = secret;
        }


        Builder debugLogging(boolean logging) {
            debugLogging = logging;
            return this;
        }

        Builder appName(String gameContextName) {
            this.appName = gameContextName;
            return this;
        }

        /**
         * Always enables auto backlog and turns restricted tracking off, overwriting any earlier
         * settings on a reused shared instance.
         */
        @NonNull
        DMOAnalyticsProvider build() throws IllegalStateException {
            // get or create DMO analytics
            DMOAnalyticsProvider instance;
            try{
                DMOAnalytics analytics = initAnalyticsInstance(applicationContext, key, secret);

                analytics.setAutoBacklogMode(true);
                analytics.setRestrictedTracking(false);
                analytics.setDebugLogging(debugLogging);

                instance = new DMOAnalyticsProvider(analytics, appName);
            } catch (IllegalStateException e) {
                // Rethrown unchanged so the empty key/secret message keeps its original exception.
                throw e;
            } catch (Throwable t){
                // Any other failure is wrapped, so callers only need to catch
                // IllegalStateException.
                throw new IllegalStateException("Analytics initialization error", t);
            }

            return instance;
        }
    }
}
