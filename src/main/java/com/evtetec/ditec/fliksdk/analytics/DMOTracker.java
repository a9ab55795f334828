package com.evtetec.ditec.fliksdk.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * DMO provider, this provides a simple interface to using DMO tracking and will route to
 * the default DMO provider if one exists.
 */

@SuppressWarnings("UnusedDeclaration")
public enum DMOTracker {

    /**
     * Process-wide singleton. All logging calls are no-ops until init() succeeds.
     */
    INSTANCE;

    public static final String LOG_TAG_DMO_TRACKER = "DMOTracker";

    private DMOAnalyticsProvider tracker;

    /**
     * Creates the DMO provider if it has not been created yet.
     *
     * @param applicationContext context used to initialize DMO
     * @param key        provided by DMO
     * @param secret     provided by DMO
     * @param label      optional name used as the game context
     */
    public synchronized void init(@NonNull Context applicationContext,
                                  @NonNull String key,
                                  @NonNull String secret,
                                  @Nullable String label) {

        // Only the first successful init takes effect. Later calls with a different key, secret or
        // label are ignored until destroy(). On failure, tracker stays null, so logging stays a
        // no-op and init can be retried.
        if (tracker == null) {
            try {
                tracker = new DMOAnalyticsProvider.Builder(applicationContext, key, secret)
                        .appName(label)
                        .build();
            } catch (IllegalStateException e){
                Log.e(LOG_TAG_DMO_TRACKER,"Could not initialize DMO provider", e);
            }
        }
    }

    public synchronized void destroy(){
        if (tracker != null){
            // This only drops the provider. A later init goes through initAnalyticsInstance again,
            // which reuses a shared DMOAnalytics if one is returned.
            tracker = null;
        }
    }


    /**
     * Log a simple application started event (no content and nested level)
     *
     */
    public void logAppStartEvent() {
        if (tracker != null) tracker.logAppStartEvent();
    }

    /**
     * Log a simple application ended event (no content and nested level)
     *
     */
    public void logAppEndEvent() {
        if (tracker != null) tracker.logApplicationStop();
    }

    /**
     * Log a simple application foreground event (no content and nested level)
     *
     */
    public void logAppForegroundEvent() {
        if (tracker != null) tracker.logAppForegroundEvent();
    }

    /**
     * Log a simple application background event (no content and nested level)
     *
     */
    public void logAppBackgroundEvent() {
        if (tracker != null) tracker.logAppBackgroundEvent();
    }


    /**
     * Log a simple ad event (no content)
     * @param placement the pageUrl on which this request happens
     * @param message navigation or page path of this activity
     * @param clickUrl optional click url associated with the request
     */
    public void adEvent(String placement, String message, String clickUrl) {
        // message becomes the ad's "message" field, and placement becomes "placement".
        if (tracker != null) tracker.logAdAction(placement, message, clickUrl);
    }

    /**
     * Log a ad action with an optional comment
     * @param placement the pageUrl on which this request happens
     * @param message navigation or page path of this activity
     * @param clickUrl optional click url associated with the request
     */
    public void adEventWithMessage(String placement, String message, String clickUrl) {
        // Same payload as adEvent().
        if (tracker != null) tracker.logAdAction(placement, message, clickUrl);
    }

    public void gameEvent(String action, String tag) {
        // tag is sent as "type". "context" is always the label given to init().
        if (tracker != null) tracker.logGameEventActionWithContextAndType(action, tag);
    }

    public void gameEventWithMessage(String action, String tag, Integer level, String description) {
        if (tracker != null) tracker.logGameEventActionWithMessage(action, tag, level, description);
    }

    public void page(String location) {
        // Also called while offline, so that the previous-location chain stays current.
        if (tracker != null) tracker.logPageEventWithLocation(location);
    }

    public void navEventWithMessage(String buttonPressed,
                                    String pageLocation,
                                    String toPageLocation,
                                    String message) {
        if (tracker != null) tracker.logNavigationEventToLocation(buttonPressed, pageLocation, toPageLocation, message);

    }
}
