package com.drarivex.rnaitsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new map, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Every
 * broadcast carries the request's extras, so FILENAME and MERGE_AND_DELETE come back to the
 * cache service.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;

        String filename = intent.getStringExtra("com.drarivex.rnaitsong.extra.FILENAME");
        String action = "com.drarivex.rnaitsong.AudioCacheLoader.broadcast.ERROR";

        if (filename != null && filename.length() > 0) {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            try {
                AudioCacheMap.read(getFileStreamPath(filename), cacheMap);
                // Registered before LOADED is sent, so the receiver finds it with getCache
                AudioCacheService.registerCache(filename, cacheMap);
                action = "com.drarivex.rnaitsong.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.drarivex.rnaitsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(action, intent));
    }
}
