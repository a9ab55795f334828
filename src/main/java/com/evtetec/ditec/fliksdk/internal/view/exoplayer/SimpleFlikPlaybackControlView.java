/*
 * Lays out CC, Mute and Fullscreen buttons in a bottom-right LinearLayout that starts GONE. Clicks
 * are only forwarded to the VisibilityListener; the owner acts on them and calls back
 * setCaptionsOn, setSoundOn or setHasCaptions to update the buttons. show() makes the controls
 * visible and posts hideAction after showDurationMs, and hide() cancels that post. CC stays GONE
 * until setHasCaptions(true).
 */
package com.evtetec.ditec.fliksdk.internal.view.exoplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The player's controls: captions, fullscreen and sound buttons. Shown by show(), hidden by hide()
 * or once the show duration has passed.
 */
public class SimpleFlikPlaybackControlView extends LinearLayout {

    /**
     * Told when the controls show or hide and when a button is clicked.
     */
    public interface VisibilityListener {
        /**
         * Receives View.VISIBLE from show() and View.GONE from hide().
         */
        void onVisibilityChange(int visibility);

        void onCaptionsClicked();

        void onFullscreenClicked();

        void onSoundClicked();
    }

    private final Button captionsButton;
    private final Button soundButton;
    private VisibilityListener visibilityListener;
    /**
     * 0 until set; a value of 0 or less makes show() post no automatic hide, so the controls stay
     * up until hide() is called.
     */
    private int showDurationMs;

    /**
     * A single Runnable instance, so removeCallbacks in show() and hide() can cancel the post made
     * earlier.
     */
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public SimpleFlikPlaybackControlView(Context context) {
        super(context);
        setGravity(Gravity.BOTTOM | Gravity.END);
        captionsButton = addButton("CC");
        // Hidden until the owner reports that the video has captions.
        captionsButton.setVisibility(View.GONE);
        captionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click does nothing.
                if (visibilityListener != null) {
                    visibilityListener.onCaptionsClicked();
                }
            }
        });
        // Starts as Mute, matching a player whose sound is on; setSoundOn changes the label, and
        // FlikActivityTest finds the buttons by these labels.
        soundButton = addButton("Mute");
        soundButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (visibilityListener != null) {
                    visibilityListener.onSoundClicked();
                }
            }
        });
        addButton("Fullscreen").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (visibilityListener != null) {
                    visibilityListener.onFullscreenClicked();
                }
            }
        });
        // The controls start hidden; only show() brings them up.
        setVisibility(View.GONE);
    }

    public void hide() {
        // The pending hide is cancelled even if the controls are already hidden, so a delayed hide
        // never fires after this.
        removeCallbacks(hideAction);
        // The listener hears only a real change, so calling hide() twice reports GONE once.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(View.GONE);
            }
        }
    }

    public void setCaptionsOn(boolean captionsOn) {
        captionsButton.setSelected(captionsOn);
        // Selected state and colour both show captions on, blue when on and dark grey when off.
        captionsButton.setBackgroundColor(captionsOn ? Color.rgb(0x15, 0x65, 0xC0) : Color.DKGRAY);
    }

    public void setHasCaptions(boolean hasCaptions) {
        // GONE takes the button out of the row, so the other buttons close up.
        captionsButton.setVisibility(hasCaptions ? View.VISIBLE : View.GONE);
    }

    public void setShowDurationMs(int showDurationMs) {
        this.showDurationMs = showDurationMs;
    }

    public void setSoundOn(boolean soundOn) {
        // The label names what the next click does: Mute while sound is on, Unmute while muted.
        soundButton.setText(soundOn ? "Mute" : "Unmute");
    }

    public void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    /**
     * Shows the controls, tells the listener even when they were showing, and restarts the time
     * until they hide.
     */
    public void show() {
        // Unlike hide(), the listener is told even if the controls were already visible.
        setVisibility(View.VISIBLE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(View.VISIBLE);
        }
        // Restarts the countdown: with a duration of 3000, show() at 0 ms and again at 2000 ms
        // hides at 5000 ms, not 3000 ms.
        removeCallbacks(hideAction);
        if (showDurationMs > 0) {
            postDelayed(hideAction, showDurationMs);
        }
    }

    /**
     * Buttons are appended in call order, so the row reads CC, Mute, Fullscreen.
     */
    private Button addButton(String word) {
        Button button = new Button(getContext());
        button.setText(word);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.DKGRAY);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }
}
