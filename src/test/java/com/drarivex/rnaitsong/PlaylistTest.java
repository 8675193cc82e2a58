/*
 * Robolectric tests for the playlist screen and the Playlist model behind it. Each UI test builds
 * a Host, launches the activity, forces a list layout through row() to reach bound rows, and uses
 * host.pump() to run the work the activity and its services queue. menu() gathers a row's context
 * menu so its items can be passed to onContextItemSelected, and the started services, activities
 * and cache entries are then checked. The model tests build playlists directly and trace advance,
 * previous, shuffle, key matching and Expander's expansion of .m3u and .pls entries.
 */
package com.drarivex.rnaitsong;

import static com.drarivex.rnaitsong.Playlist.AdvanceReason.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.drarivex.rnaitsong.Playlist.*;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * EXTRA prefixes the intent extra names read below; KEY is the key that playlist() gives each
     * Playlist it builds, and FILE is the name that Storage saves to and loads from.
     */
    static final String EXTRA = "com.drarivex.rnaitsong.extra.", KEY = "Audio555639/playlist_998484_683406_555639",
            FILE = "Audio555639_playlist.json";

    /**
     * Measures and lays out the list at an exact 2000 by 2000 pixels so that RecyclerView binds a
     * holder for position i; without a layout pass findViewHolderForAdapterPosition returns null
     * and itemView throws.
     */
    static View row(Audio555639 a, int i) {
        int size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        a.recyclerView.measure(size, size);
        a.recyclerView.layout(0, 0, 2000, 2000);
        return a.recyclerView.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * The shown title of row i, read from its text1 view, including any prefix the adapter adds to
     * the current row.
     */
    static String title(Audio555639 a, int i) {
        return ((TextView) row(a, i).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Passes the titles as the first three arrays of setTracks and an array of nulls as the
     * fourth, so each track's title and the two other strings are the same.
     */
    static Playlist playlist(String... titles) {
        Builder b = new Builder(RuntimeEnvironment.getApplication());
        b.key = KEY;
        return b.setTracks(titles, titles, titles, new String[titles.length]).build();
    }

    @Test
    public void tapOnRowPlaysItAndMarksItCurrent() {
        Host host = new Host();
        Audio555639 a = host.launch();
        row(a, 3).performClick();
        // peek leaves the intent queued; the action and the TRACK_INDEX extra are joined into one
        // string so a single assertion checks both.
        Intent play = shadowOf(host.app).peekNextStartedService();
        assertEquals("com.drarivex.rnaitsong.audio.action.PLAY 3", play.getAction() + " " + play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        // The current-track change reaches the list only after the queued work runs; the playing
        // row then gets the U+25B6 prefix and the activated state.
        host.pump();
        assertEquals("\u25B6 Night Walk|Morning", title(a, 3) + "|" + title(a, 0));
        assertTrue(row(a, 3).isActivated() && !row(a, 0).isActivated());
    }

    /**
     * Builds row i's context menu and checks that every item's id is the row position and that the
     * header is the row title; groups is the expected run of group ids in menu order.
     */
    static List<MenuItem> menu(Audio555639 a, int i, String groups) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, i).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int k = 0; k < menu.size(); k++) {
            assertEquals(i, menu.getItem(k).getItemId());
            items.add(menu.getItem(k));
        }
        assertEquals(title(a, i), menu.getHeaderTitle());
        // The reduce starts from "" and adds a space before each id, so groups 6, 1 and 2 give " 6
        // 1 2", which is why every expected string starts with a space.
        assertEquals(groups, items.stream().map(item -> "" + item.getGroupId()).reduce("", (x, y) -> x + " " + y));
        return items;
    }

    @Test
    public void longPressMenuOffersRowActionsThatReachTheirHandlers() throws IOException {
        Host host = new Host();
        Audio555639 a = host.launch();
        // Rows 0 and 4 have no group 11, 12 or 13 items; only row 3, whose URI is the remote .wav,
        // offers them.
        menu(a, 0, " 6 1 2 3 4 14 16 17 18 19");
        menu(a, 4, " 6 1 2 3 4 14 16 17 18 19");
        List<MenuItem> items = menu(a, 3, " 6 1 2 3 4 11 12 13 14 16 17 18 19");
        // External storage is granted and mounted so that the ringtone and download items start
        // their services rather than stopping at a check.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState("mounted");
        AudioCacheMap cache = host.service(AudioCacheService.class).cacheMap;
        // uri is row 3's track URI; trace collects one "|"-ended entry per item and has uri
        // replaced by "U" before the final comparison.
        String uri = "http://localhost:8765/remote.wav", trace = "";
        File file = new File(host.app.getCacheDir(), "x.wav");
        file.createNewFile();
        // Download before download-and-play: the failed first download lets the second one start.
        items.add(5, items.remove(6));
        // Each pass resets the cache entry for uri to size 1 and the empty file, with the flag set
        // only for group 19, so every item starts from the same cache state.
        for (MenuItem item : items) {
            cache.setItemSize(uri, 1);
            cache.setItemPath(uri, file.getPath());
            cache.setItemFlag(uri, item.getGroupId() == 19);
            int tasks = host.background.size();
            assertTrue(a.onContextItemSelected(item));
            Intent s = shadowOf(host.app).getNextStartedService(), started = shadowOf(a).getNextStartedActivity();
            // Fields are joined with no separator: for group 1, "-11false" is TRACK_INDEX -1,
            // RINGTONE_TYPE 1 and AUTOPLAY false, and the closing "10" is cache size 1 followed by
            // 0 new background tasks. The regex keeps only the text after the action's last dot,
            // and a null action prints "null".
            trace += item.getGroupId() + (s == null ? "" : " " + s.getComponent().getShortClassName() + " "
                    + String.valueOf(s.getAction()).replaceAll(".*\\.", "") + " " + s.getIntExtra(EXTRA + "TRACK_INDEX", -1)
                    + s.getIntExtra("com.drarivex.rnaitsong.SetRingtoneService.RINGTONE_TYPE", 0)
                    + s.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    + (started == null ? "" : " " + started.getStringExtra(Intent.EXTRA_TEXT))
                    + " " + cache.getCacheItem(uri).size + (host.background.size() - tasks) + "|";
            // Group 6 records the row's item as pending while its track info loads, which the "11"
            // in its trace entry shows as one new background task.
            if (item.getGroupId() == 6) {
                assertEquals("Night Walk", a.pendingTrackItem.title);
            } else if (item.getGroupId() == 12) {
                // Delivering the download intent to its service and pumping runs that download to
                // its end before group 11 is selected.
                host.deliver(s);
                host.pump();
            }
        }
        // Groups 1, 2 and 3 send ringtone types 1, 2 and 4; group 14 plays track 3; group 18
        // leaves cache size 0; group 19 adds one background task.
        assertEquals("6 11|1 .SetRingtoneService null -11false 10|2 .SetRingtoneService null -12false 10|"
                + "3 .SetRingtoneService null -14false 10|4 Listening to Night Walk U 10|12 .FileDownloader null -10false 10|"
                + "11 .FileDownloader null -10true 10|13 .FileDownloader CANCEL -10false 10|14 .AudioService PLAY 30false 10|"
                + "16 .AudioService PAUSE -10false 10|17 .AudioService STOP -10false 10|18 00|19 11|", trace.replace(uri, "U"));
    }

    @Test
    public void prevAndNextMoveTheCurrentRowWhileNothingPlays() {
        Host host = new Host();
        // With STATUS set to LOADING the launched activity has no playlist, so next and prev only
        // show the no-playlist toast.
        SharedPreferences status = host.app.getSharedPreferences("com.drarivex.rnaitsong.Audio555639.PlaylistManager", 0);
        status.edit().putString("STATUS", "LOADING").commit();
        Audio555639 empty = host.launch();
        for (int button : new int[]{R.id.next, R.id.prev}) {
            ShadowToast.reset();
            empty.findViewById(button).performClick();
            assertEquals(empty.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        }
        status.edit().clear().commit();
        Audio555639 a = host.launch();
        // Nothing is current at launch, so the first next makes row 0 current; the second moves to
        // row 1 and prev returns to row 0.
        int[] buttons = {R.id.next, R.id.next, R.id.prev}, current = {0, 1, 0};
        for (int k = 0; k < 3; k++) {
            a.findViewById(buttons[k]).performClick();
            host.pump();
            for (int i = 0; i < 5; i++) {
                // Exactly one of the five rows is activated after each click.
                assertEquals(i == current[k], row(a, i).isActivated());
            }
        }
    }

    @Test
    public void shuffleAndRepeatModesAreSetShownStoredAndReadBack() {
        Host host = new Host();
        Audio555639 a = host.launch();
        AudioService service = host.service(AudioService.class);
        SharedPreferences prefs = host.app.getSharedPreferences("com.drarivex.rnaitsong.AudioActivity", 0);
        Set<List<Integer>> orders = new HashSet<>();
        for (int k = 0; k < 6; k++) {
            a.findViewById(R.id.indicator_shuffle).performClick();
            Playlist p = service.getPlaylist();
            // Shuffle starts off, so even k turns it on: the toast, the stored PLAYLIST_MODE and
            // the playlist's shuffleMode must agree after each click.
            assertEquals(k % 2 == 0 ? "Shuffle is on SHUFFLE SHUFFLE" : "Shuffle is off SEQUENTIAL SEQUENTIAL",
                    ShadowToast.getTextOfLatestToast() + " " + prefs.getString("PLAYLIST_MODE", null) + " " + p.shuffleMode);
            // The order is always a permutation of the five row indexes, whether shuffle is on or
            // off.
            assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3, 4)), new TreeSet<>(p.shuffleOrder));
            orders.add(p.shuffleOrder);
        }
        // The six clicks must leave more than one distinct order, so the order is not the same
        // list every time.
        assertTrue(orders.size() > 1);
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        // The repeat icon's tint with repeat off, taken before any click so that later clicks can
        // be compared with it.
        int offColor = ((PorterDuffColorFilter) repeat.getColorFilter()).getColor();
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int k = 0; k < 3; k++) {
            repeat.performClick();
            // Clicks cycle from the first RepeatMode value to the second, then the third, then
            // back: k = 0 gives values()[1], repeating the current song, and k = 2 gives
            // values()[0], off.
            RepeatMode mode = RepeatMode.values()[(k + 1) % 3];
            // One string checks the toast, the service's mode, the stored REPEAT_MODE, the icon's
            // resource and whether the tint equals the off tint, which holds only on the third
            // click.
            assertEquals(toasts[k] + mode + mode + icons[k] + (k == 2), ShadowToast.getTextOfLatestToast() + service.getRepeatMode()
                    + prefs.getString("REPEAT_MODE", null) + shadowOf(repeat.getDrawable()).getCreatedFromResId()
                    + (offColor == ((PorterDuffColorFilter) repeat.getColorFilter()).getColor()));
        }
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        // The options-menu picks change the modes but show no new toast, so the latest toast is
        // still the one from the repeat button.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // A second Host launch must read both modes from the stored preferences, giving SHUFFLE
        // and ALL_TRACKS.
        Host next = new Host();
        next.launch();
        Playlist p = next.service(AudioService.class).getPlaylist();
        assertEquals(ShuffleMode.SHUFFLE + "" + RepeatMode.ALL_TRACKS, p.shuffleMode + "" + p.repeatMode);
    }

    @Test
    public void savedPlaylistIsLoadedOnStartRefreshedAndSavedOnStop() throws IOException {
        Host host = new Host();
        // Saving a two-track playlist to FILE before launch makes the activity start from it, as
        // the row count of 2 shows.
        new Storage(playlist("Saved A", "Saved B")).save(host.app, FILE);
        Audio555639 a = host.launch();
        assertEquals("2 Saved B", a.recyclerView.getAdapter().getItemCount() + " " + title(a, 1));
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        shadowOf(a).clickMenuItem(R.id.refresh);
        // While a refresh runs, the refresh item shows a ProgressBar as its action view; pumping
        // finishes it, clears the view and replaces the rows with the five-track playlist.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.pump();
        assertNull(refresh.getActionView());
        assertEquals("Night Walk", title(a, 3));
        a.findViewById(R.id.prev).performClick();
        host.pump();
        // Pausing and stopping the activity writes the playlist to FILE; the copy loaded below has
        // all five tracks and Radio Live, the fifth row, as current after the prev click.
        host.controller.pause().stop();
        host.pump();
        Storage storage = new Storage();
        storage.load(host.app, FILE);
        Playlist saved = new Playlist(storage, host.app);
        assertEquals("5 Radio Live", saved.size() + " " + saved.getCurrent().title);
    }

    @Test
    public void advanceAndPreviousFollowRepeatModeAndShuffleOrder() {
        // shuffleOrder 2, 0, 1 makes shuffled traversal visit C, A, B.
        Playlist p = playlist("A", "B", "C");
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        String trace = "";
        for (RepeatMode mode : RepeatMode.values()) {
            for (ShuffleMode shuffle : ShuffleMode.values()) {
                p.repeatMode = mode;
                p.shuffleMode = shuffle;
                // Index -1 means no track is current, so the first advance lands on the first
                // entry of the active order.
                p.setCurrentIndex(-1);
                trace += " ";
                for (int k = 0; k < 4; k++) {
                    // Each entry is a prefix and the index afterwards: "x" when advance returns
                    // false, "c" or "p" when a completed advance or a previous call succeeds.
                    trace += (p.advance(MANUAL) ? "" : "x") + p.getCurrentIndex();
                }
                trace += (p.advance(COMPLETED) ? "c" : "x") + p.getCurrentIndex();
                for (int k = 0; k < 4; k++) {
                    trace += (p.previous() ? "p" : "x") + p.getCurrentIndex();
                }
            }
        }
        // With the first RepeatMode, advance and previous return false at the ends and keep the
        // index, as "x2x2" shows. With the second, a completed track stays current ("c0"); with
        // ALL_TRACKS it moves on ("c1"). In both, manual moves wrap, so 0 1 2 is followed by 0.
        assertEquals(" 012x2x2p1p0x0x0 201x1x1p0p2x2x2 0120c0p2p1p0p2 2012c2p1p0p2p1 0120c1p0p2p1p0 2012c0p2p1p0p2", trace);
        p.setCurrentIndex(1);
        // shuffle() puts the current index first in the new order, as the assertion that 1 heads
        // it shows.
        p.shuffle();
        assertEquals(1, (int) p.shuffleOrder.get(0));
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2)), new TreeSet<>(p.shuffleOrder));
        p.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0));
        // An order with two entries on a three-track list does not drive the step: from index 1,
        // advance moves to 2, not to 0.
        assertTrue(p.advance(MANUAL) && p.getCurrentIndex() == 2);
        Playlist other = playlist("Z");
        // matches compares keys, not tracks: a one-track list with the same KEY matches, while
        // another key or null does not.
        assertTrue(p.matches(other));
        other.key = "Other/playlist";
        assertFalse(p.matches(other) || p.matches(null));
    }

    @Test
    public void expanderReplacesPlaylistEntriesWithTheTracksTheyList() throws IOException {
        new Builder(RuntimeEnvironment.getApplication());
        try (LocalServer server = new LocalServer()) {
            // The list has an #EXTINF title for its first entry, a blank line and a relative
            // second entry.
            server.serve("/list.m3u", 200, "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:10,First\nhttp://localhost:8765/a.mp3\n\nb.mp3\n".getBytes());
            // The .pls numbers File2 before File1 and has a title only for entry 2.
            server.serve("/radio.pls", 200, "audio/x-scpls",
                    "[playlist]\nFile2=http://localhost:8765/s2\nTitle2=Two\nFile1=http://localhost:8765/s1\n".getBytes());
            server.serve("/gone.m3u", 404, "text/plain", new byte[0]);
            // The fields set here are copied onto the built Playlist, as the last assertion
            // checks.
            Expander expander = new Expander(KEY, "Name");
            expander.settings = "s";
            expander.startPosition = 3;
            expander.startIndex = 2;
            expander.flags = 4;
            String h = "http://localhost:8765/", files[] = {"track1.wav", h + "list.m3u", h + "radio.pls", "local.m3u",
                    h + "gone.m3u"}, titles[] = {"One", "List", "Radio", "Local", "Gone"};
            Playlist p = expander.expand(files, titles, titles, new String[]{"asset", "remote", "live", "asset", "remote"})
                    .build();
            // The 404 for gone.m3u leaves the expander FAILED, yet the other entries are still
            // expanded and the failed entry adds no track.
            assertEquals(Expander.State.FAILED, expander.state);
            String items = "";
            for (AudioItem item : p.items) {
                items += item.type + " " + item.uri.replace(h, "~") + " " + item.title + " " + item.description + "|";
            }
            // Expanded tracks keep the listing entry's type and take its title as their
            // description; #EXTINF or TitleN supplies the title where present, else the entry's
            // own title is used. b.mp3 resolves against the list's URL, the .pls tracks follow
            // their numbers rather than file order, and local.m3u is read from the app's assets.
            assertEquals("ASSET track1.wav One One|REMOTE ~a.mp3 First List|REMOTE ~b.mp3 List List|LIVE ~s1 Radio Radio|"
                    + "LIVE ~s2 Two Radio|ASSET track2.wav Dawn Local|", items);
            // Both key and playlistId take the expander's key.
            assertEquals(Arrays.asList(KEY, KEY, "Name", "s", 3, 2, 4),
                    Arrays.asList(p.key, p.playlistId, p.name, p.settings, p.startPosition, p.startIndex, p.flags));
        }
    }
}
