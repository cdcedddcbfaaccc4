// Stand-in for ExoPlayer 2.10's Format; it decodes nothing.
package com.google.android.exoplayer2;

import java.util.Arrays;
import java.util.List;

/** Describes one track (a video rendition, an audio language, a subtitle language). */
public final class Format {

    public static final int NO_VALUE = -1;

    public final String id;
    public final String label;
    public final int selectionFlags;
    public final int bitrate;
    public final String codecs;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;
    public final int sampleRate;
    public final String language;

    private Format(String id, String label, int selectionFlags, int bitrate, String codecs,
                   String containerMimeType, String sampleMimeType, int width, int height,
                   float frameRate, int channelCount, int sampleRate, String language) {
        this.id = id;
        this.label = label;
        this.selectionFlags = selectionFlags;
        this.bitrate = bitrate;
        this.codecs = codecs;
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
    }

    /**
     * initializationData is dropped, so it is neither kept nor compared, whereas the library
     * stores it on the format.
     */
    public static Format createVideoContainerFormat(String id, String label, String containerMimeType,
                                                    String sampleMimeType, String codecs, int bitrate,
                                                    int width, int height, float frameRate,
                                                    List<byte[]> initializationData, int selectionFlags) {
        return new Format(id, label, selectionFlags, bitrate, codecs, containerMimeType,
                sampleMimeType, width, height, frameRate, NO_VALUE, NO_VALUE, null);
    }

    public static Format createAudioContainerFormat(String id, String label, String containerMimeType,
                                                    String sampleMimeType, String codecs, int bitrate,
                                                    int channelCount, int sampleRate,
                                                    List<byte[]> initializationData, int selectionFlags,
                                                    String language) {
        return new Format(id, label, selectionFlags, bitrate, codecs, containerMimeType,
                sampleMimeType, NO_VALUE, NO_VALUE, NO_VALUE, channelCount, sampleRate, language);
    }

    public static Format createTextContainerFormat(String id, String label, String containerMimeType,
                                                   String sampleMimeType, String codecs, int bitrate,
                                                   int selectionFlags, String language) {
        return new Format(id, label, selectionFlags, bitrate, codecs, containerMimeType,
                sampleMimeType, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, language);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Format)) {
            return false;
        }
        Format other = (Format) obj;
        // Equal when all thirteen kept fields match, so formats differing only in initialization
        // data are equal here but not in the library.
        return Arrays.equals(key(), other.key());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key());
    }

    private Object[] key() {
        return new Object[]{id, label, selectionFlags, bitrate, codecs, containerMimeType, sampleMimeType,
                width, height, frameRate, channelCount, sampleRate, language};
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + sampleMimeType + ", " + bitrate + ", "
                + language + ", [" + width + ", " + height + "])";
    }
}
