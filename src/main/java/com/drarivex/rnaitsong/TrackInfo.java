package com.drarivex.rnaitsong;

/**
 * Tag values of one track shown in the track info dialog.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
