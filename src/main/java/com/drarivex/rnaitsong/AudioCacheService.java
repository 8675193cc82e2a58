/*
 * Keeps a map of cached audio items for the selected cache file and downloads audio URIs into it.
 * It persists and restores that map through separate saver and loader services. Commands arrive
 * through onStartCommand or direct calls on the bound service, and the work goes to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. Their results come back
 * as local broadcasts, which four inner receivers turn into map updates and AudioCache.*
 * broadcasts. Shared state includes the current map and its filename, and a static registry of
 * maps by filename. savingFilename and loadingFilename block duplicate work in flight, while
 * pendingDownloads and activeDownloads decide when the foreground notification is removed and a
 * save is attempted.
 */
package com.drarivex.rnaitsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Name of the cache file the current map belongs to; empty until a cache is selected.
     * SAVE_CACHE and LOAD_CACHE fall back to it, download() tags each request with it, and
     * FileDownloaderReceiver compares the tag against it.
     */
    String currentFilename = "";
    /**
     * Target of every item call in this service; it is replaced by selectCache or a merging load
     * and is null after onDestroy.
     */
    AudioCacheMap cacheMap;

    /**
     * A load waiting to run; when it is non-empty, the end of the save in flight (SAVED, CANCELLED
     * or ERROR) starts it, and startLoader clears it once that name starts.
     */
    private String queuedFilename = "";
    /**
     * File whose save is in flight, or "" when none; startSaver ignores another request for the
     * same name until AudioCacheSaverReceiver clears it.
     */
    private String savingFilename;
    /**
     * File whose load is in flight, or "" when none; startLoader ignores a repeat of the same name
     * until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR handler clears it.
     */
    private String loadingFilename;
    /**
     * Set by each status change and by a successful load or merge; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Downloads started by download() that have not ended; each end decrements it, and when it
     * reaches zero or below it is clamped to 0, a save runs if needed and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in flight, created lazily and set back to null whenever a removal
     * empties it, so isPending must tolerate null.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Extra receiver of status changes, called after the STATUS_CHANGE broadcast when it is
     * non-null.
     */
    private CacheStatusListener.StatusCallback statusListener;

    /**
     * Registry shared by every service instance, created by the first registerCache call with a
     * usable name; ConcurrentHashMap rejects null values, which is why registerCache removes an
     * entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Field initializers such as cacheListener run before this body, so the listener passed here
     * is already set and the map exists even before onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(defaultCapacity(), cacheListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channel "audio_cache" must exist on Android O and later before the download notification
        // built in getNotificationBuilder can be shown; it is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY sentinel, then hooks
        // statusListenerItem so every item status change is stamped and broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCapacity(), cacheListener);
        cacheMap.statusListener = statusListenerItem;

        // Each receiver is registered once, guarded by its null check, with LocalBroadcastManager,
        // so only broadcasts sent inside this process reach it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drarivex.rnaitsong.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.drarivex.rnaitsong.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.drarivex.rnaitsong.FileDownloader.broadcast.PROGRESS");

            intentFilter.addAction("com.drarivex.rnaitsong.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.drarivex.rnaitsong.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drarivex.rnaitsong.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.drarivex.rnaitsong.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.drarivex.rnaitsong.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Registering the saver receiver starts with no save in flight; the loader block below
            // does the same for loads.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drarivex.rnaitsong.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.drarivex.rnaitsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.drarivex.rnaitsong.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.drarivex.rnaitsong.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drarivex.rnaitsong.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.drarivex.rnaitsong.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.drarivex.rnaitsong.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops broadcasts arriving while the map is torn down; the in-flight
        // names are reset so a new instance starts idle.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is nulled, because startSave hands the current map to
        // startSaver, which registers it under currentFilename for the saver.
        saveCurrentIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are detached to stop it calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; unknown actions, START and SET_ITEM do nothing beyond keeping
        // the service started.
        String action = intent.getAction();

        if (action.equals("com.drarivex.rnaitsong.AudioCache.action.START")) {}

        else if (action.equals("com.drarivex.rnaitsong.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.drarivex.rnaitsong.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to currentFilename; if both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // With ONLY_IF_CHANGED false the save always goes ahead; with true it runs only when a
            // change is newer than the start of the last confirmed save.
            if (!intent.getBooleanExtra("com.drarivex.rnaitsong.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                startSave(filename);
        }

        else if (action.equals("com.drarivex.rnaitsong.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.drarivex.rnaitsong.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoader ignores an empty name or one already
            // loading.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            startLoader(filename);
        }

        else if (action.equals("com.drarivex.rnaitsong.AudioCache.action.SET_ITEM")) {

        }

        else if (action.equals("com.drarivex.rnaitsong.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI gives null, which download() rejects by returning false.
            String uri = intent.getStringExtra("com.drarivex.rnaitsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.drarivex.rnaitsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.drarivex.rnaitsong.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.drarivex.rnaitsong.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.drarivex.rnaitsong.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.drarivex.rnaitsong.extra.FROM_URI");

            deleteCached(uri);
        }

        // The system does not recreate the service after killing it; pending work must be started
        // again by a new command.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind when clients bind again
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Capacity handed to every map this service creates.
     */
    static int defaultCapacity() { return 1024; }

    /**
     * Null or empty filenames are ignored; a null map removes the entry for that filename.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Makes the map registered under filename current. If none is registered, a fresh map is
     * registered and loading of the file starts to fill it. Otherwise the registered map is
     * adopted, its listeners are hooked, and with merge it is given the old map through mergeFrom.
     * currentFilename is set in both cases; for an empty name, registerCache and startLoader both
     * ignore it, so a fresh unregistered map results.
     */
    void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);

        if (cache == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), cacheListener);
            cacheMap.statusListener = statusListenerItem;

            AudioCacheService.registerCache(filename, cacheMap);
            startLoader(filename);
        } else {
            cache.evictionListener = cacheListener;
            cache.statusListener = statusListenerItem;

            if (merge && cacheMap != null && cache != cacheMap)
                cache.mergeFrom(cacheMap);
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name that is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cacheMap = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null)
            cacheMap = cacheMaps.get(filename);

        return cacheMap;
    }

    /**
     * Times come from System.currentTimeMillis. Example: a status change at 1000 and a save started
     * at 1200 and confirmed by SAVED give false; another change at 1300 gives true.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

    /**
     * Saves under currentFilename when hasUnsavedChanges is true; with an empty currentFilename,
     * startSaver does nothing.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename);
        }
    }

    final void startSave(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Status callback installed on every map this service selects. It stamps lastChangeTime so
     * hasUnsavedChanges turns true, broadcasts STATUS_CHANGE with the key and status name, and
     * then forwards to statusListener.
     */
    final CacheStatusListener.StatusCallback statusListenerItem =
            new CacheStatusListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.drarivex.rnaitsong.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.drarivex.rnaitsong.extra.STATUS", status.name());
            intent.putExtra("com.drarivex.rnaitsong.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * These delegates do nothing, or return "" or false, once onDestroy has nulled cacheMap.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setItemStatus(key, status);
    }

    public final void setItemStatusAt(String key, int position, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setItemStatusAt(key, position, status);
    }

    public final void setItemSize(String key, int size) {
        if (cacheMap != null)
            cacheMap.setItemSize(key, size);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setItemFlag(key, flag);
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final String getCacheFileName(String key) {
        return cacheMap != null ? cacheMap.getCacheFileName(key) : "";
    }

    public final String getCachePath(String key) {
        return cacheMap != null ? cacheMap.getCachePath(key) : "";
    }

    public final boolean isAvailable(String key) {
        return cacheMap != null ? cacheMap.isAvailable(key) : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    /**
     * Null-safe because pendingDownloads is null whenever it is empty.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * ArraySet keeps one entry per key, so DOWNLOADING re-adding a key queued by download() leaves
     * a single entry.
     */
    final void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Plain queueing: the cached copy is reused if present, with no autoplay.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, if it is served from an existing cached file, or
     * if a download was started. It returns false with no map, with an empty URI, or when offline.
     * A cached entry whose file is gone falls through to a fresh download.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        if (isPending(uri))
            return true;

        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite && cacheMap.isCached(uri)) {
                // Reuse the cached file only if it is still on disk
                String path = cacheMap.getCachePath(uri);
                if ((new File(path)).exists()) {
                    // READY goes through the map, so statusListenerItem stamps a change and
                    // broadcasts STATUS_CHANGE before ALREADY_IN_CACHE is sent.
                    cacheMap.setItemStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    // Download and play plays the file that is already there.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }

            if (NetworkChecker.isOnline()) {
                // QUEUED is set before FileDownloader starts; DOWNLOADING comes later from
                // FileDownloaderReceiver.
                cacheMap.setItemStatus(uri, CacheItem.Status.QUEUED);

                (new File(cacheMap.getDirectory())).mkdirs();

                // The new path is stored before getCachePath is read for TO_PATH, so the
                // downloader writes to the path just created.
                String path = cacheMap.createCachePath(uri);
                cacheMap.setItemPath(uri, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.drarivex.rnaitsong.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.drarivex.rnaitsong.extra.TO_PATH", cacheMap.getCachePath(uri));
                downloadIntent.putExtra("com.drarivex.rnaitsong.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.drarivex.rnaitsong.extra.AUTOPLAY", autoplay);
                // FileDownloader broadcasts echo this tag, and FileDownloaderReceiver uses it to
                // tell results for the current cache file from those for an earlier one.
                downloadIntent.putExtra("com.drarivex.rnaitsong.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.drarivex.rnaitsong.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.drarivex.rnaitsong.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite argument only decides above whether a cached copy is reused; the
                // downloader is given false here.
                downloadIntent.putExtra("com.drarivex.rnaitsong.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                    "com.drarivex.rnaitsong.extra.UNACCEPTABLE_MIME_TYPES",
                    badMimeTypes
                );

                // Only a download that really starts raises activeDownloads and shows the
                // notification; the early returns above have nothing to take it down again.
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // Every download reuses the same notification id, so one notification stands for
                // all downloads while activeDownloads counts them.
                showForegroundNotification(notification);

                startService(downloadIntent);

                // Added after the start so that a second download() for the same URI returns true
                // at the isPending check.
                addPendingDownload(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true whenever the item is cached, even if its path is empty and nothing is deleted.
     * It returns false for no map, an empty name, an uncached item, or when NetworkChecker reports
     * offline.
     */
    public final boolean deleteCached(String filename) {
        if (cacheMap != null && filename != null && filename.length() > 0 &&
            NetworkChecker.isOnline()) {

            if (cacheMap.isCached(filename)) {
                final String path = cacheMap.getCachePath(filename);

                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        // The callback runs after the background delete and reads the cacheMap
                        // field at that time, so it updates whichever map is current then.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setItemFlag(filename, false);
                                    cacheMap.setItemStatus(filename, CacheItem.Status.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastErrorMessage(filename,
                                        getString(R.string.unable_to_delete_file, path)
                                    );
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // A file already missing from disk is reset the same way, but without a
                        // DELETED broadcast.
                        cacheMap.setItemFlag(filename, false);
                        cacheMap.setItemStatus(filename, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.drarivex.rnaitsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarivex.rnaitsong.extra.FROM_URI", key);
        intent.putExtra("com.drarivex.rnaitsong.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.drarivex.rnaitsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarivex.rnaitsong.extra.FROM_URI", key);
        intent.putExtra("com.drarivex.rnaitsong.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.drarivex.rnaitsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarivex.rnaitsong.extra.FROM_URI", key);
        intent.putExtra("com.drarivex.rnaitsong.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE; the loader, saver and
     * downloader handlers use it when they have no text.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.drarivex.rnaitsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarivex.rnaitsong.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.drarivex.rnaitsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarivex.rnaitsong.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.drarivex.rnaitsong.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map it returns CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getCacheItem(key);

        return CacheItem.empty();
    }

    /**
     * Called by a map when it drops an item; evicted tells whether the file went with it, giving
     * DELETED on success or ERROR with the path on failure.
     */
    final AudioCacheMap.EvictionListener cacheListener =
        new AudioCacheMap.EvictionListener() {
            @Override
            public final void onEvicted(String key, String path, boolean evicted) {
                if (evicted) {
                    broadcastDeleted(key, path);
                }
                else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Built once and reused, so text and progress set by PROGRESS updates stay on it; download()
     * resets the text to "" before each new foreground notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * startForeground with the same id replaces the shown notification and keeps the service in
     * the foreground until an end handler calls stopForeground.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    final void startSaver(String filename, AudioCacheMap cacheMap) {
        // A different filename replaces savingFilename, so a later SAVED for the earlier name no
        // longer matches and is ignored.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Registered before the saver starts, so getCache(filename) returns this map while the
            // save runs. The TIMESTAMP sent here comes back in SAVED and becomes lastSaveTime.
            AudioCacheService.registerCache(filename, cacheMap);
            intent.putExtra("com.drarivex.rnaitsong.extra.FILENAME", filename);
            intent.putExtra("com.drarivex.rnaitsong.extra.TIMESTAMP", System.currentTimeMillis());

            savingFilename = filename;

            // Started as a foreground service, which on Android O and later requires the saver to
            // call startForeground soon after starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String filename) {
        // Null, empty or already-loading names are ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.drarivex.rnaitsong.extra.FILENAME", filename);

            loadingFilename = filename;
            startService(intent);

            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.drarivex.rnaitsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarivex.rnaitsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.drarivex.rnaitsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarivex.rnaitsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for an empty name or a missing preference; a null filename is not checked
     * here, unlike markNotFound.
     */
    final static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename.length() > 0) {
            // Keys have the form "notfound_" plus the filename.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_".concat(filename),false);
        }

        return notFound;
    }

    /**
     * apply() writes the flag to disk in the background; later isNotFound calls in the same
     * process see it at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_".concat(filename), true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Applies loader results. A MERGE_AND_DELETE load folds another file's map into the current
     * one and retires that file. A normal load becomes current only if its filename is still
     * currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drarivex.rnaitsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.drarivex.rnaitsong.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean merged = false;

                    if (intent.getBooleanExtra("com.drarivex.rnaitsong.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then drop its file
                        if (filename != null && filename.length() > 0 &&
                            !filename.equals(currentFilename)) {

                            // Only a map the loader has registered under filename can be merged;
                            // without one nothing changes and no LOADED is broadcast.
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.evictionListener = cacheListener;
                                cache.statusListener = statusListenerItem;

                                if (cache != cacheMap && cacheMap != null)
                                    cache.mergeFrom(cacheMap);
                                cacheMap = cache;

                                // Registers the combined map under the current name so
                                // getCache(currentFilename) returns it, and a later save writes it
                                // there.
                                AudioCacheService.registerCache(currentFilename, cacheMap);

                                // The merged source is a file in the app's private files
                                // directory; its deletion runs in the background and the result is
                                // ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // The source name is marked not found in preferences and dropped
                                // from the registry, so isNotFound reports it and getCache no
                                // longer returns its map.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);

                                merged = true;
                            }
                        }

                        if (merged) {
                            // Stamping a change makes the next ONLY_IF_CHANGED save write the
                            // combined map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // loadingFilename is cleared only after this call. If nothing is
                            // registered under the name, selectCache builds a fresh map and calls
                            // startLoader, which sees the same load still in flight and does not
                            // start another.
                            selectCache(filename, true);

                            if (filename.equals(queuedFilename))
                                queuedFilename = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // The load of another file is dropped, but it has ended, so that file
                            // can be loaded again.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.drarivex.rnaitsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.drarivex.rnaitsong.extra.FILENAME");

                // Cancellation is reported only for the load in flight; any other name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.drarivex.rnaitsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.drarivex.rnaitsong.extra.FILENAME");

                // A merge source that is missing is only recorded as not found, with no error
                // broadcast, and loadingFilename is left as it is.
                if (intent.getBooleanExtra("com.drarivex.rnaitsong.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.drarivex.rnaitsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.drarivex.rnaitsong.extra.FILENAME");

                // Errors from merge loads are dropped; normal loads report the error only if they
                // are the load in flight.
                if (!intent.getBooleanExtra("com.drarivex.rnaitsong.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies saver results for the save in flight. Each outcome clears savingFilename and then
     * starts any queued load, so a load never starts while that save is still writing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drarivex.rnaitsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.drarivex.rnaitsong.extra.FILENAME");

                // Only the save in flight counts. lastSaveTime is when the save started, which
                // SAVED echoes, so changes made while it was writing still count as unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = intent.getLongExtra("com.drarivex.rnaitsong.extra.TIMESTAMP", 0);

                    Intent mainIntent = new Intent();
                    mainIntent.setAction("com.drarivex.rnaitsong.AudioCache.broadcast.SAVED");
                    mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mainIntent.putExtra("com.drarivex.rnaitsong.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(mainIntent);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // startLoader already clears queuedFilename when the names match; clearing
                        // it again covers a name that startLoader ignored.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.drarivex.rnaitsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.drarivex.rnaitsong.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.drarivex.rnaitsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.drarivex.rnaitsong.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads that FileDownloaderReceiver sent there
     * because they were tagged with another cache file. Each outcome for a pending key ends that
     * download in the counters.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drarivex.rnaitsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.drarivex.rnaitsong.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.drarivex.rnaitsong.extra.PATH");

                    // Autoplay is sent before the DOWNLOADED broadcast.
                    if (intent.getBooleanExtra("com.drarivex.rnaitsong.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.drarivex.rnaitsong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A pending key is removed and counted down. One that is not pending, for
                    // example one the current map already handled on DOWNLOADED, only gets
                    // DOWNLOADED broadcast again.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        // The clamp keeps the count from going negative when more ends arrive than
                        // starts.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // The save runs while the service is still in the foreground, before
                            // stopForeground removes the notification.
                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.drarivex.rnaitsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.drarivex.rnaitsong.extra.KEY");

                // Cancels and errors send no broadcast here; only the counters and the
                // notification change.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.drarivex.rnaitsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.drarivex.rnaitsong.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader broadcasts. A result is handled on the current map when it is tagged
     * with currentFilename or when the current map reports the key as available.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.drarivex.rnaitsong.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while currentFilename is "a", and then "b" is selected;
            // its broadcasts carry "a", so current is false and only isAvailable on the map of "b"
            // lets them through.
            boolean current = (filename != null && filename.equals(currentFilename));

            if ("com.drarivex.rnaitsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.drarivex.rnaitsong.extra.FROM_URI");

                if (key != null && key.length() > 0 && (current || cacheMap.isAvailable(key))) {
                    String path = intent.getStringExtra("com.drarivex.rnaitsong.extra.TO_PATH");

                    // DOWNLOADING goes through the map, so it is stamped as a change and broadcast
                    // as STATUS_CHANGE before the AudioCache DOWNLOADING broadcast.
                    cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADING);

                    addPendingDownload(key);

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.drarivex.rnaitsong.AudioCache.broadcast.DOWNLOADING");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.drarivex.rnaitsong.extra.FROM_URI", key);
                    bcastIntent.putExtra("com.drarivex.rnaitsong.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(bcastIntent);
                }
            }

            if ("com.drarivex.rnaitsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.drarivex.rnaitsong.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isAvailable(key)) {
                        String path = intent.getStringExtra("com.drarivex.rnaitsong.extra.TO_PATH");

                        // The flag is set before the status, so listeners reacting to the
                        // DOWNLOADED status already see the flag.
                        cacheMap.setItemFlag(key, true);
                        cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.drarivex.rnaitsong.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.drarivex.rnaitsong.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // pending must be read before the key is removed below, because removal
                        // makes isPending false.
                        boolean pending = current || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // Downloads that are neither current nor pending were not counted by this
                        // instance, so they do not lower activeDownloads.
                        if (pending) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Results tagged with another cache file are handed to AudioCacheUpdater to be
                    // recorded in that file's map. If the current map also accepted the key above,
                    // it is no longer pending, so the updater's SAVED only broadcasts DOWNLOADED
                    // again.
                    if (!current) {
                        String path = intent.getStringExtra("com.drarivex.rnaitsong.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() &&
                            key != null && !key.isEmpty() &&
                            path != null && !path.isEmpty()) {

                            Intent serviceIntent = new Intent(
                                "com.drarivex.rnaitsong.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            // All downloader extras are copied first, then the filename, key and
                            // path are set under the names AudioCacheUpdater reads.
                            serviceIntent.putExtra("com.drarivex.rnaitsong.extra.AUDIO_CACHE_FILENAME",filename);
                            serviceIntent.putExtra("com.drarivex.rnaitsong.extra.KEY",key);
                            serviceIntent.putExtra("com.drarivex.rnaitsong.extra.PATH",path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            else if ("com.drarivex.rnaitsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.drarivex.rnaitsong.extra.FROM_URI");

                if (key != null && key.length() > 0 && (current || cacheMap.isAvailable(key))) {
                    // Missing extras give 0; the (int) casts are exact for byte counts up to
                    // Integer.MAX_VALUE.
                    long progress = intent.getLongExtra("com.drarivex.rnaitsong.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.drarivex.rnaitsong.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.drarivex.rnaitsong.extra.TO_PATH");
                    String filenameOnly = "";
                    if (path != null) {
                        filenameOnly = path;

                        // Keeps the text after the last '/' or, failing that, the last '\'. For
                        // example, "/data/cache/song.mp3" gives "song.mp3", and a path with
                        // neither separator is shown whole.
                        int lastSeparator = path.lastIndexOf('/');
                        if (lastSeparator < 0)
                            lastSeparator = path.lastIndexOf('\\');
                        if (lastSeparator >= 0)
                            filenameOnly = filenameOnly.substring(lastSeparator + 1);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameOnly)
                            .setProgress((int)total, (int)progress, false)
                            .build();

                    // notify with the foreground id updates the foreground notification in place
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.drarivex.rnaitsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.drarivex.rnaitsong.extra.FROM_URI");

                if (key != null && key.length() > 0 && (current || cacheMap.isAvailable(key))) {
                    // The status is set even for downloads this instance did not count; only
                    // current or pending ones lower activeDownloads.
                    cacheMap.setItemStatus(key, CacheItem.Status.CANCELLED);

                    if (current || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.drarivex.rnaitsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.drarivex.rnaitsong.extra.FROM_URI");

                if (key != null && key.length() > 0 && (current || cacheMap.isAvailable(key))) {
                    cacheMap.setItemStatus(key, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.drarivex.rnaitsong.extra.ERROR_MESSAGE");

                    // The downloader's own message is passed on when there is one; otherwise the
                    // generic broadcastError is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.drarivex.rnaitsong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.drarivex.rnaitsong.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.drarivex.rnaitsong.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (current || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
