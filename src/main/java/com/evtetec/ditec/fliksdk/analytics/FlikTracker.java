/*
 * Turns Flik video player moments (carousel swipes, playlist changes, video start, progress,
 * fullscreen and completion, and experience open and exit) into game-action events on the shared
 * DMOTracker singleton. Each event helper reads the activity's current orientation and joins it
 * with colons to titles or ids to form the message, sending a video id or playlist title as the
 * type. init must run first, because DMOTracker skips every call while it has no provider, and
 * destroy returns it to that state.
 */
package com.evtetec.ditec.fliksdk.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evtetec.ditec.fliksdk.R;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoData;

public class FlikTracker  {

    /**
     * Holds the enum singleton, so every FlikTracker call uses the one provider that init created.
     */
    private static DMOTracker dmoTracker = DMOTracker.INSTANCE;

    public static void carouselChanged ( Activity activity, int oldCarouselVideoIndex , FlikVideoData oldVideo, FlikVideoData newVideo, int newCarouselVideoIndex, FlikVideoData playlistVideo ) {
        String deviceOrientation = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        // The signed index step is sent as the game level: moving from index 2 to 5 gives 3, and
        // swiping back from 5 to 2 gives -3.
        int levelEvent = (newCarouselVideoIndex - oldCarouselVideoIndex );
        // The message is orientation, old title and playlist id, such as "landscape:<old
        // title>:<playlist id>", and the provider cuts it to 128 characters; all three video
        // objects are dereferenced, so none may be null.
        dmoTracker.gameEventWithMessage("flik_swipe_carousel", newVideo.getId(), levelEvent, deviceOrientation+
                ":"+ oldVideo.getTitle() +
                ":"+ playlistVideo.getId());
    }

    public static void playlistChanged (Activity activity, FlikVideoData playlist, FlikVideoData video, FlikVideoData newPlaylist ) {
        String deviceOrientation = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        // The new playlist's title becomes the type, and the null level means no level key is
        // added to the event.
        dmoTracker.gameEventWithMessage("flik_change_playlist", newPlaylist.getTitle(), null, deviceOrientation+
                ":"+ playlist.getTitle() +
                ":"+ video.getTitle());
    }

    public static void videoStart (Activity activity, FlikVideoData playlist, FlikVideoData video ) {
        String deviceOrientation = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        // The video id is the type and the level is fixed at 1, as in the other per-video helpers
        // below.
        dmoTracker.gameEventWithMessage("flik_video_start", video.getId(), 1, deviceOrientation+
                                ":"+ playlist.getTitle() +
                                ":"+ video.getTitle());
    }

    public static void videoProgress (Activity activity, FlikVideoData playlist, FlikVideoData video, int percent ) {
        String deviceOrientation = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        // The percentage is part of the action name, so 50 yields "flik_video_progress_50pct"; the
        // provider cuts action names to 32 characters.
        dmoTracker.gameEventWithMessage("flik_video_progress_"+percent+"pct", video.getId(), 1, deviceOrientation+
                                ":"+ playlist.getTitle() +
                                ":"+ video.getTitle());
    }

    public static void videoFullscreen (Activity activity, FlikVideoData playlist, FlikVideoData video ) {
        String deviceOrientation = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        dmoTracker.gameEventWithMessage("flik_video_fullscreen", video.getId(), 1, deviceOrientation+
                                ":"+ playlist.getTitle() +
                                ":"+ video.getTitle());
    }

    public static void videoUnfullscreen (Activity activity, FlikVideoData playlist, FlikVideoData video ) {
        String deviceOrientation = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        dmoTracker.gameEventWithMessage("flik_video_unfullscreen", video.getId(), 1, deviceOrientation+
                                ":"+ playlist.getTitle() +
                                ":"+ video.getTitle());
    }

    public static void videoEnd (Activity activity, FlikVideoData playlist, FlikVideoData video ) {
        String deviceOrientation = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        dmoTracker.gameEventWithMessage("flik_video_complete", video.getId(), 1, deviceOrientation+
                                ":"+ playlist.getTitle() +
                                ":"+ video.getTitle());
    }

    /**
     * Initializes DMO tracking, falling back to the default Flik DMO key and secret
     * when the host app does not provide them.
     */
    public static synchronized void init(@NonNull Context context, @Nullable String dmoKey, @Nullable String dmoSecret, @Nullable String dmoLabel) {
        // A null or empty key or secret triggers the fallback, because the provider throws when it
        // must create a DMO instance from an empty key or secret. The caller's label is replaced
        // too, so key, secret and label all come from the same resources.
        if (dmoKey == null || dmoSecret == null || dmoKey.length() < 1 || dmoSecret.length() < 1) {
            Log.w("DMOTracker","DMO key and/secret not provided by host app, using default Flik DMO key and secret");
            dmoKey = context.getResources().getString(R.string.DMO_KEY);
            dmoSecret = context.getResources().getString(R.string.DMO_SECRET);
            dmoLabel = context.getResources().getString(R.string.DMO_LABEL);
        }

        // DMOTracker builds a provider only while it has none, so later calls with other
        // credentials are ignored, and build failures are logged rather than thrown.
        dmoTracker.init(context,dmoKey,dmoSecret, dmoLabel);
    }

    public static synchronized void destroy(){
        // After this, every tracking call does nothing until init runs again.
        dmoTracker.destroy();
    }

    public static void logBackgroundEvent() {
        dmoTracker.logAppBackgroundEvent();
    }

    public static void logForegroundEvent() {
        dmoTracker.logAppForegroundEvent();
    }

    public static void logStartEvent(Activity activity) {
        // The app-start event is sent before the experience_open game event, whose null type and
        // level leave only the action, orientation message and any player id.
        dmoTracker.logAppStartEvent();
        String deviceOrientation = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        dmoTracker.gameEventWithMessage("experience_open", null, null, deviceOrientation);
    }

    public static void logEndEvent(Activity activity) {
        String deviceOrientation = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        dmoTracker.gameEventWithMessage("experience_exit", null, null, deviceOrientation);
        // This mirrors logStartEvent in reverse: experience_exit is sent before the app-end event.
        dmoTracker.logAppEndEvent();
    }


}
