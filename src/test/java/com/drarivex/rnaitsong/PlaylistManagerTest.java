/*
 * Drives the playlist manager service through its EXPAND, SAVE, LOAD and CANCEL intents and
 * compares what it reports. Two streams feed the same heard list in arrival order. Each change to
 * the manager's preferences is logged as the stored status plus flags, and each manager broadcast
 * is logged as action, status, filename and playlist id. run delivers an intent through Host,
 * pumps, and returns that list with KEY and FILE shortened to K and F, so each test states its
 * expected sequence as one string. The second test walks the failure paths one after another,
 * reusing the same file.
 */
package com.drarivex.rnaitsong;

import static com.drarivex.rnaitsong.Audio555639_PlaylistManager.*;
import static com.drarivex.rnaitsong.PlaylistTest.*;
import static org.junit.Assert.*;

import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import com.drarivex.rnaitsong.Playlist.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.nio.file.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * M prefixes action and broadcast names and also names the preferences file; X prefixes extra
     * names.
     */
    static final String M = "com.drarivex.rnaitsong.Audio555639.PlaylistManager", X = "com.drarivex.rnaitsong.PlaylistManager.extra.";
    final Host host = new Host();
    final List<String> heard = new ArrayList<>();
    final SharedPreferences prefs = host.app.getSharedPreferences(M, 0);
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; a listener held
     * nowhere else could be collected mid-test.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener watcher = (p, key) -> heard.add(getStatus(host.app)
            + (isLoading(host.app) ? " L" : "") + (isExpanding(host.app) ? " E" : "") + (isBusy(host.app) ? " B" : ""));

    {
        IntentFilter filter = new IntentFilter();
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" ")) {
            filter.addAction(M + ".broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // M plus ".broadcast." is M.length() + 11 characters, so the substring leaves only
                // the action name, such as PLAYLIST_LOADED.
                heard.add(i.getAction().substring(M.length() + 11) + " " + i.getStringExtra(X + "STATUS") + " "
                        + i.getStringExtra(X + "FILENAME") + " " + i.getStringExtra(X + "PLAYLIST_ID"));
            }
        }, filter);
        prefs.registerOnSharedPreferenceChangeListener(watcher);
    }

    Intent intent(String action, String filename) {
        return new Intent(M + ".action." + action, null, host.app, Audio555639_PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
    }

    /** Stored statuses (L isLoading, E isExpanding, B isBusy), then broadcasts. */
    String run(Intent intent) {
        heard.clear();
        host.deliver(intent);
        host.pump();
        // Shortens KEY and FILE so expected sequences stay readable.
        return heard.toString().replace(KEY, "K").replace(FILE, "F");
    }

    Intent load(String filename, long maxAge) {
        return intent("LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void managerExpandsSavesAndLoadsThePlaylistWithEveryField() throws IOException {
        Builder builder = new Builder(host.app);
        builder.key = KEY;
        builder.name = "Songs";
        setCurrentPlaylist(builder.build());
        // A play request waiting for this playlist gets the expanded one.
        host.deliver(new Intent("com.drarivex.rnaitsong.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.drarivex.rnaitsong.extra.PLAYLIST_ID", KEY).putExtra("com.drarivex.rnaitsong.extra.TRACK_INDEX", 1));
        // Expanding sets the loading, expanding and busy flags together. SAVE_AFTER_EXPANDING then
        // adds a save, and both broadcasts arrive after the status changes.
        assertEquals("[EXPANDING L E B, EXPANDED, SAVING B, SAVED, PLAYLIST_EXPANDED null null K, PLAYLIST_SAVED null F null]",
                run(intent("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio555639_track_files)
                        .putExtra(X + "TITLES_RES_ID", R.array.Audio555639_track_titles)
                        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio555639_track_descriptions)
                        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio555639_track_types)
                        .putExtra(X + "SAVE_AFTER_EXPANDING", true)));
        Playlist p = getCurrentPlaylist();
        // The PLAY request delivered earlier waited for this playlist and now plays index 1, Noon.
        assertEquals("Noon", host.service(AudioService.class).getCurrentItem().title);
        assertEquals(Arrays.asList(5, KEY, "Songs", "Night Walk", AudioItem.Type.LIVE),
                Arrays.asList(p.size(), p.playlistId, p.name, p.getItem(3).title, p.getItem(4).type));
        // Every field gets a value other than its default, so the round trip below checks that
        // each one is saved and read back.
        AudioItem item = p.getItem(1);
        item.artist = "Ann";
        item.album = "Best";
        item.year = "1999";
        p.description = "D";
        p.settings = "{\"a\":1}";
        p.startPosition = 7;
        p.startIndex = 1;
        p.flags = 5;
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffle();
        p.playbackState = AudioService.PlayerState.Paused;
        p.setCurrentIndex(2);
        assertEquals("[SAVING B, SAVED, PLAYLIST_SAVED null F null]", run(intent("SAVE", FILE)));
        // A file saved moments ago is FRESH under a 60000 ms max age.
        assertEquals("[LOADING L, FRESH, PLAYLIST_LOADED null F K]", run(load(FILE, 60000)));
        Playlist r = getCurrentPlaylist();
        assertEquals(Arrays.asList(KEY, KEY, "Songs", "D", p.managerPrefix, "playlist_998484_683406_555639", p.settings,
                        p.items, p.shuffleOrder, p.shuffleMode, p.repeatMode, p.playbackState, 7, 1, 5, 2),
                Arrays.asList(r.key, r.playlistId, r.name, r.description, r.managerPrefix, r.folder, r.settings, r.items,
                        r.shuffleOrder, r.shuffleMode, r.repeatMode, r.playbackState, r.startPosition, r.startIndex,
                        r.flags, r.getCurrentIndex()));
        // Loading into a storage already marked CANCELLED leaves it cancelled, and a Playlist
        // built from it has no items.
        Storage cancelled = new Storage();
        cancelled.state = Storage.State.CANCELLED;
        cancelled.load(host.app, FILE);
        assertTrue(cancelled.isCancelled() && new Playlist(cancelled, host.app).size() == 0);
    }

    @Test
    public void managerReportsMissingStaleBadEmptyAndCancelledJobs() throws Exception {
        assertEquals("[LOADING L, NOT_FOUND, PLAYLIST_NOT_LOADED NOT_FOUND F null]",
                run(load(FILE, 60000)));
        new Storage(playlist("A")).save(host.app, FILE);
        Path saved = host.app.getFileStreamPath(FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved), "UTF-8"));
        // Backdates the file by 90000000 ms (25 hours), which is past the 86400000 ms (24 hours)
        // limit, so the load reports STALE.
        Files.write(saved, json.put("timestamp", System.currentTimeMillis() - 90000000L).toString().getBytes("UTF-8"));
        assertEquals("[LOADING L, STALE, PLAYLIST_NOT_LOADED STALE F null]", run(load(FILE, 86400000L)));
        // The same 25-hour-old file loads FRESH through createLoadIntent, so the max age that
        // intent sets accepts it.
        assertEquals("[LOADING L, FRESH, PLAYLIST_LOADED null F K]", run(createLoadIntent(host.app, FILE)));
        // Truncated JSON cannot be parsed, so loading reports ERROR_LOADING.
        Files.write(saved, "{\"items\": 1".getBytes());
        assertEquals("[LOADING L, ERROR_LOADING, PLAYLIST_NOT_LOADED ERROR_LOADING F null]", run(load(FILE, 0)));
        // An empty filename is reported through the general ERROR broadcast, not
        // PLAYLIST_NOT_LOADED.
        assertEquals("[LOADING L, ERROR_LOADING, ERROR ERROR_LOADING  null]", run(load("", 0)));
        setCurrentPlaylist(null);
        // With no current playlist there is nothing to save, and with no array extras expanding
        // fails too.
        assertEquals("[SAVING B, ERROR_SAVING, ERROR ERROR_SAVING F null]", run(intent("SAVE", FILE)));
        assertEquals("[EXPANDING L E B, ERROR_EXPANDING, ERROR ERROR_EXPANDING null null]", run(intent("EXPAND", FILE)));
        new Storage(playlist("A")).save(host.app, FILE);
        // The listener fires on the first preference write of the load and sends CANCEL, which
        // Host routes through onStartCommand. The file still reads FRESH first; the job then ends
        // as CANCELLED_LOADING. A max age of 0 does not make the file stale here.
        SharedPreferences.OnSharedPreferenceChangeListener cancel = (p, key) -> {
            if (isLoading(host.app)) {
                host.deliver(intent("CANCEL", null));
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(cancel);
        assertEquals("[LOADING L, FRESH, CANCELLED_LOADING, ERROR CANCELLED_LOADING F null]", run(load(FILE, 0)));
        prefs.unregisterOnSharedPreferenceChangeListener(cancel);
    }
}
