/*
 * Stand-in for the DMO analytics service's client, com.disneymobile.analytics.DMOAnalytics
 * (stubs/, see the README). Nothing is sent anywhere: each event is written as one logcat line
 * and kept, name and JSON, so that a run can show what was logged.
 */
package com.disneymobile.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Pair;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DMOAnalytics {

    private static final String TAG = "DMOAnalytics";

    private static DMOAnalytics sharedInstance;

    private final Context context;
    private final String key;
    private final List<Pair<String, JSONObject>> events = Collections.synchronizedList(new ArrayList<Pair<String, JSONObject>>());
    private boolean autoBacklogMode;
    private boolean restrictedTracking;
    private boolean debugLogging;

    /**
     * The new instance becomes the shared one.
     */
    public DMOAnalytics(Context context, String key, String secret) {
        this.context = context.getApplicationContext();
        this.key = key;
        synchronized (DMOAnalytics.class) {
            sharedInstance = this;
        }
    }

    /**
     * @throws IllegalStateException until an instance has been constructed
     */
    public static synchronized DMOAnalytics sharedAnalyticsManager() {
        if (sharedInstance == null) {
            throw new IllegalStateException("DMOAnalytics has not been initialized");
        }
        return sharedInstance;
    }

    /**
     * True while the device has a connected network.
     */
    public boolean getCanUseNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * @return the events logged so far, oldest first
     */
    public List<Pair<String, JSONObject>> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public String getKey() {
        return key;
    }

    public void logAnalyticsEventAppBackground() {
        log("app_background", null);
    }

    public void logAnalyticsEventAppForeground() {
        log("app_foreground", null);
    }

    public void logAppEnd() {
        log("app_end", null);
    }

    public void logAppStart() {
        log("app_start", null);
    }

    public void logEventWithContext(String eventName, JSONObject eventContext) {
        log(eventName, eventContext);
    }

    public void setAutoBacklogMode(boolean autoBacklogMode) {
        this.autoBacklogMode = autoBacklogMode;
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public void setRestrictedTracking(boolean restrictedTracking) {
        this.restrictedTracking = restrictedTracking;
    }

    private void log(String eventName, JSONObject eventContext) {
        events.add(new Pair<>(eventName, eventContext));
        Log.i(TAG, eventName + (eventContext == null ? "" : " " + eventContext));
    }
}
