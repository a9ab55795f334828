/*
 * Drives a video fragment through setActive and through activity pause and resume, and checks the
 * poster image and the shadowed VideoView state at each step. The fragment is added with
 * commitNow, then host.run() is called, and only after that are the views read. setActive(true)
 * plays the video and hides the poster. Pause and resume follow the activity. setActive(false)
 * pauses the video and shows the poster again.
 */
package com.evtetec.ditec.fliksdk.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.evtetec.ditec.fliksdk.FlikHost;
import com.evtetec.ditec.fliksdk.R;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class FlikVideoFragmentTest {

    /**
     * As a JUnit rule, the host wraps each test in this class.
     */
    @Rule
    public final FlikHost host = new FlikHost();

    @Test
    public void showsPosterAndPlaysOrPausesWithSetActive() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // The item has an id, a title, a poster URL and a video URL; the three remaining arguments
        // are null.
        FlikVideoItem item = new FlikVideoItem("a1", "Mountain Trail", "http://localhost/media/a1.png",
                "http://localhost/media/a1.mp4", null, null, null);
        FlikVideoFragment fragment = FlikVideoFragment.getInstance(item);
        // commitNow attaches the fragment synchronously, so getView() is non-null on the following
        // lines.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        host.run();

        ImageView poster = fragment.getView().findViewById(R.id.video_player_background_image);
        VideoView video = fragment.getView().findViewById(R.id.video_player_container);
        // The poster already has a drawable before setActive is called.
        assertNotNull(poster.getDrawable());
        // The video URI is set when the view is created, before the fragment is activated.
        assertEquals("http://localhost/media/a1.mp4", shadowOf(video).getVideoURIString());

        fragment.setActive(true);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.INVISIBLE, poster.getVisibility());

        // leaving and returning, more than once, continues the paused video
        for (int i = 0; i < 2; i++) {
            controller.pause();
            assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
            controller.resume();
            assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        }

        // Deactivating reverses both effects of setActive(true): playback pauses and the poster
        // becomes visible again.
        fragment.setActive(false);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        assertEquals(View.VISIBLE, poster.getVisibility());
    }
}
