package com.drarivex.rnaitsong;

/**
 * Marks a component that follows cache item status changes; the changes themselves arrive through
 * a StatusCallback set on the AudioCacheMap.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
