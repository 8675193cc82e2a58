package com.drarivex.rnaitsong;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files and broadcasts SAVED, or ERROR when no map is registered or the write fails.
 * The broadcast carries the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /** Its own id, so leaving the foreground never removes the cache service's download notification. */
    private final int notificationId = IdGenerator.next();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so from Android O the service goes to the foreground
     * for each start, on the main thread, before the request waits in the queue.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(this, notificationId);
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
        if (intent == null)
            return;

        String filename = intent.getStringExtra("com.drarivex.rnaitsong.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String action = "com.drarivex.rnaitsong.AudioCacheSaver.broadcast.ERROR";

        if (cacheMap != null) {
            try {
                AudioCacheMap.write(getFileStreamPath(filename), cacheMap);
                action = "com.drarivex.rnaitsong.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result(action, intent));
    }

    /**
     * Shared with AudioCacheUpdater. Uses the "audio_cache" channel that AudioCacheService, which
     * starts both services, creates.
     */
    static void startForeground(final Service service, final int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build();
            service.startForeground(id, notification);
        }
    }
}
