package com.drarivex.rnaitsong;

/**
 * Status of a SHOUTcast stream as read from its /7.html page, or only a title read from a file's
 * tags. The shared empty() instance stands for "no metadata".
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    public ShoutcastMetadata(final String streamTitle) {
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }
}
