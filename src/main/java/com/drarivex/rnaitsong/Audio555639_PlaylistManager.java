/*
 * A background IntentService that loads, expands and saves the shared current Playlist, handling
 * one intent at a time on its worker thread. Callers send LOAD, EXPAND, SAVE or CANCEL actions,
 * and results go out as local broadcasts. Each setStatus call also writes the status to private
 * SharedPreferences, which lets the static isLoading, isBusy and isExpanding checks read it from
 * any context. Loaded or expanded playlists go into a static field and to AudioService. CANCEL is
 * acted on in onStartCommand on the main thread, where it flags the running storage or expand
 * task.
 */
package com.drarivex.rnaitsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio555639_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared process-wide and outlives each service instance; onHandleIntent
     * replaces it after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; the same holds for the task fields below.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the task in progress and mark it
     * cancelled.
     */
    private volatile Playlist.Storage storageTask;
    private volatile Playlist.Expander expandTask;

    public Audio555639_PlaylistManager() {
        super("Audio555639_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.drarivex.rnaitsong.Audio555639.PlaylistManager.action.LOAD", null, context, Audio555639_PlaylistManager.class);
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled and passed the age
     * check. On a missing file, an I/O error or a stale file it sets a matching status; on
     * cancellation or a FAILED state the status set by the caller stays.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        storageTask = new Playlist.Storage();
        Playlist loaded = null;
        try {
            // Taken before loading, so the age counts from the start of the load. Example:
            // timestamp 1000 and now 5000 give age 4000, which is accepted if maxAge is 0 or
            // at least 4000.
            long startMillis = System.currentTimeMillis();
            storageTask.load(this, filename);
            if (!this.storageTask.isCancelled() && this.storageTask.state != Playlist.Storage.State.FAILED) {
                final long age = startMillis - this.storageTask.timestamp;
                // A negative age, meaning a timestamp ahead of the clock, is rejected unless
                // maxAge is 0 or less.
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    loaded = new Playlist(storageTask, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here; onHandleIntent then stores it as
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(loaded);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.drarivex.rnaitsong.Audio555639.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Reads the name last written by saveStatus; valueOf throws IllegalArgumentException
            // for a name that is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.drarivex.rnaitsong.Audio555639.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio555639_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.storageTask = new Playlist.Storage(playlist);
            try {
                this.storageTask.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                // Returning here means the error path below is reached only when the checks fail
                // or save throws.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Keeps the in-memory status and the stored one in step, so broadcasts and the static
        // checks agree.
        this.saveStatus("STATUS", status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences preferences = this.getSharedPreferences("com.drarivex.rnaitsong.Audio555639.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(name, status.name());
                // commit writes synchronously on the calling thread, so the stored status is
                // current before the next step runs.
                edit.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The broadcast carries whatever status is current, so callers set the error status before
        // calling this.
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading here; isBusy below counts SAVING and EXPANDING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any intent is handled, so every broadcast method
        // can use it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A storage task is flagged cancelled only when not saving, so a save in progress is not
        // interrupted when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.storageTask != null && (this.storageTask.state == Playlist.Storage.State.STARTED || this.storageTask.state == Playlist.Storage.State.RUNNING)) {
            this.storageTask.state = Playlist.Storage.State.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.state == Playlist.Expander.State.STARTED || this.expandTask.state == Playlist.Expander.State.RUNNING)) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.drarivex.rnaitsong.Audio555639.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent; createLoadIntent always sets 0.
            long maxAgeMilliseconds = intent.getLongExtra("com.drarivex.rnaitsong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist loaded = loadPlaylist(filename, maxAgeMilliseconds);
            // Checked after the load because CANCEL can set these flags on the main thread while
            // the load runs.
            if (this.cancelled || (this.storageTask != null && this.storageTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (loaded != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Stored before the broadcast so receivers that call getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = loaded;
                loadedIntent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.PLAYLIST_ID", loaded.playlistId);
                this.localBroadcastManager.sendBroadcast(loadedIntent);
            } else {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status tells receivers why nothing loaded: NOT_FOUND, STALE or
                // ERROR_LOADING, or LOADING when the storage task was cancelled or failed.
                notLoadedIntent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILENAME", filename);
                this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
        } else if ("com.drarivex.rnaitsong.Audio555639.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist current = currentPlaylist;
            if (current != null) {
                final String id = current.playlistId;
                // A missing extra gives 0, which is not a valid resource id for getStringArray
                // below.
                final int filesResId = intent.getIntExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.drarivex.rnaitsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descResId = intent.getIntExtra("com.drarivex.rnaitsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.drarivex.rnaitsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILENAME");
                // Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename; a null
                // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.drarivex.rnaitsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, current.playlistId);
                } else if (current != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The new Expander copies settings, start position, start index and flags
                        // so the expanded playlist keeps them.
                        this.expandTask = new Playlist.Expander(current.playlistId, current.name);
                        final String[] filenames = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] desc = resources.getStringArray(descResId);
                        final String[] types = resources.getStringArray(typesResId);
                        this.expandTask.settings = current.settings;
                        this.expandTask.startPosition = current.startPosition;
                        this.expandTask.startIndex = current.startIndex;
                        this.expandTask.flags = current.flags;
                        // The four arrays are passed together to expand, and build produces the
                        // new Playlist.
                        expanded = this.expandTask.expand(filenames, titles, desc, types).build();
                    }
                }
                if (this.expandTask != null && this.expandTask.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, id);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // As with loading, the static field is set before the broadcast goes out.
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                    this.localBroadcastManager.sendBroadcast(expandedIntent);
                    if (save) {
                        // The save runs after the expanded broadcast and reports on its own, with
                        // SAVING, SAVED or ERROR_SAVING and a saved or error broadcast.
                        this.savePlaylist(expanded, filename);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, id);
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if ("com.drarivex.rnaitsong.Audio555639.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null current playlist ends as ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILENAME"));
            return;
        } else {
            "com.drarivex.rnaitsong.Audio555639.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued for onHandleIntent, so
     * CANCEL takes effect while the worker is busy with an earlier intent.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.drarivex.rnaitsong.Audio555639.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Stays true for the rest of this service instance, so later LOAD and EXPAND intents
            // it handles report cancellation.
            this.cancelled = true;
            if (this.storageTask != null) {
                this.storageTask.state = Playlist.Storage.State.CANCELLED;
            }
            if (this.expandTask != null) {
                this.expandTask.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
