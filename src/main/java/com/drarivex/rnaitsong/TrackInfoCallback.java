package com.drarivex.rnaitsong;

/**
 * Receives the tags of a track; a null TrackInfo means none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
