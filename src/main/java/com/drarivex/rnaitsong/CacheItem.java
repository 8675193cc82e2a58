package com.drarivex.rnaitsong;

/**
 * One entry of an AudioCacheMap: the download or playback status of a remote track, the path of
 * its cached file, and whether that file is pinned (downloaded and kept).
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED,
        STOPPED, CANCELLED, ERROR }

    public Status status = Status.NONE;
    public String path = "";
    public boolean pinned;
    public int size;
    public int position;

    /**
     * A new item each time, so a caller that changes it never changes another caller's item.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.path = path;
        item.pinned = pinned;
        item.size = size;
        item.position = position;
        return item;
    }
}
