/*
 * Stacks a SurfaceView, a bottom-aligned subtitle TextView and a SimpleFlikPlaybackControlView in
 * one FrameLayout, in that order, so the controls draw on top. setPlayer points the player's video
 * at the surface and its text output at the subtitle view. A touch-down shows the controls. The
 * caption and sound toggles change the subtitle view or the player and also update the controls'
 * buttons, so the two stay in step. player is null until setPlayer, and toggleSound dereferences
 * it.
 */
package com.evtetec.ditec.fliksdk.internal.view.exoplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;

import java.util.List;

/**
 * Shows a player: its video surface, a subtitle view with the player's current cues and the
 * playback controls, which a touch shows.
 */
public class SimpleFlikExoPlayerView extends FrameLayout {

    private final SurfaceView surfaceView;
    private final TextView subtitleView;
    private final SimpleFlikPlaybackControlView controller;
    /**
     * Set only by setPlayer; nothing here releases or detaches a previous player when it is
     * replaced.
     */
    private SimpleExoPlayer player;

    public SimpleFlikExoPlayerView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.WHITE);
        // Subtitles start hidden, so captions are off until toggleCaptions turns them on.
        subtitleView.setVisibility(View.GONE);
        // The subtitle view spans the width and sits at the bottom of the frame, under the
        // controls in drawing order.
        addView(subtitleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM));
        controller = new SimpleFlikPlaybackControlView(context);
        addView(controller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public View getSubtitleView() {
        return subtitleView;
    }

    public SimpleFlikPlaybackControlView getController() {
        return controller;
    }

    public void hideController() {
        controller.hide();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN shows the controls. Returning true for every event consumes the whole
        // gesture, so its later events keep coming to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            showController();
        }
        return true;
    }

    public void setControlShowDurationMs(int showDurationMs) {
        controller.setShowDurationMs(showDurationMs);
    }

    public void setControllerVisibilityListener(SimpleFlikPlaybackControlView.VisibilityListener listener) {
        controller.setVisibilityListener(listener);
    }

    public void setHasCaptions(boolean hasCaptions) {
        controller.setHasCaptions(hasCaptions);
        // Turning captions off here also hides the subtitles and deselects CC, so a player moved
        // to a page without captions stops showing the old text.
        if (!hasCaptions) {
            showCaptions(false);
        }
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        player.setVideoSurfaceHolder(surfaceView.getHolder());
        // Cue text is written even while subtitles are hidden, so turning captions on shows the
        // current cue at once.
        player.setTextOutput(new TextRenderer.Output() {
            @Override
            public void onCues(List<Cue> cues) {
                StringBuilder text = new StringBuilder();
                for (Cue cue : cues) {
                    // Cues are joined one per line: for example cues "A" and "B" give "A\nB", and
                    // an empty list clears the text.
                    text.append(text.length() > 0 ? "\n" : "").append(cue.text);
                }
                subtitleView.setText(text);
            }
        });
    }

    public void showController() {
        controller.show();
    }

    public void toggleCaptions() {
        // Flips on the subtitle view's own visibility, so the view itself is the caption state.
        showCaptions(subtitleView.getVisibility() != View.VISIBLE);
    }

    /**
     * Mutes a playing player, or gives a muted one its sound back.
     */
    public void toggleSound() {
        // Only a volume of exactly 0 counts as muted and turns sound back on at 1; any other
        // volume, 0.5 included, mutes to 0.
        boolean soundOn = player.getVolume() == 0f;
        player.setVolume(soundOn ? 1f : 0f);
        // The controls get the new state so the button relabels to the action of the next click.
        controller.setSoundOn(soundOn);
    }

    private void showCaptions(boolean captionsOn) {
        // Keeps the subtitle view and the CC button's selected look in step.
        subtitleView.setVisibility(captionsOn ? View.VISIBLE : View.GONE);
        controller.setCaptionsOn(captionsOn);
    }
}
