/*
 * Stand-in for ExoPlayer r2.0's Cue (stubs/, see the README): the text of a caption to show.
 */
package com.google.android.exoplayer2.text;

public class Cue {

    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
