/*
 * Stand-in for ExoPlayer r2.0's TextRenderer (stubs/, see the README): only its Output, which
 * SimpleExoPlayer hands the cues at the playback position.
 */
package com.google.android.exoplayer2.text;

import java.util.List;

public final class TextRenderer {

    public interface Output {
        /**
         * @param cues the cues to show now; empty when none is due
         */
        void onCues(List<Cue> cues);
    }

    private TextRenderer() {
    }
}
