/*
 * Stand-in for ExoPlayer r2.0's Format (stubs/, see the README): the MIME type and language of a
 * text track.
 */
package com.google.android.exoplayer2;

public final class Format {

    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final String language;

    private Format(String sampleMimeType, String language) {
        this.sampleMimeType = sampleMimeType;
        this.language = language;
    }

    /**
     * Only the MIME type and the language are kept; the other values tune a renderer, which this
     * stand-in has not.
     */
    public static Format createTextSampleFormat(String id, String sampleMimeType, String codecs, int bitrate,
                                                int selectionFlags, String language, Object drmInitData,
                                                long subsampleOffsetUs) {
        return new Format(sampleMimeType, language);
    }
}
