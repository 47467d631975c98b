/*
 * Carries the listener counts, bitrate, on-air flag and current song title that a stream server
 * reports.
 */
package com.aldaria.lapoenya;

/**
 * What a stream's server tells of the stream on its status page.
 */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 when the stream is on the air, 0 when not. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    /**
     * Starts empty, so a fresh instance reports "" rather than null.
     */
    String songTitle = "";

    /** The shared "no info", told apart from real info by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
