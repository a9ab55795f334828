/*
 * Stand-in for ExoPlayer r2.0's DefaultExtractorsFactory (stubs/, see the README): extraction is
 * left to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
