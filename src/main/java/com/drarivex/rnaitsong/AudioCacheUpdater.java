package com.drarivex.rnaitsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the cache service's current one:
 * SET_DOWNLOADED marks KEY pinned and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else the file's content, else a new map), writes the file and broadcasts SAVED,
 * or ERROR when that fails. The broadcast carries the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {
    /** Its own id, so leaving the foreground never removes the cache service's download notification. */
    private final int notificationId = IdGenerator.next();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService, see AudioCacheSaver
        AudioCacheSaver.startForeground(this, notificationId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || !"com.drarivex.rnaitsong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.drarivex.rnaitsong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.drarivex.rnaitsong.extra.KEY");
        String path = intent.getStringExtra("com.drarivex.rnaitsong.extra.PATH");
        String action = "com.drarivex.rnaitsong.AudioCacheUpdater.broadcast.ERROR";

        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 &&
            path != null && path.length() > 0) {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            try {
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    try {
                        AudioCacheMap.read(file, cacheMap);
                    } catch (FileNotFoundException e) {
                        // No file yet: the new map starts empty
                    }
                }
                cacheMap.setItemFlag(key, true);
                cacheMap.setItemPath(key, path);
                cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheMap.write(file, cacheMap);
                action = "com.drarivex.rnaitsong.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(action, intent));
    }
}
