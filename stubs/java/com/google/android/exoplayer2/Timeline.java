/*
 * Stand-in for ExoPlayer r2.0's Timeline (stubs/, see the README): only named by the event
 * listener.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {
}
