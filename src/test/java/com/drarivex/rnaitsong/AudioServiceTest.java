/*
 * Drives the player screen and AudioService together under Robolectric. Each test launches the
 * activity through Host, then acts through clicks, menu items, row taps and context menus. It
 * checks both the broadcasts the service sent and what the views show. setUp records every player
 * broadcast into heard and every created MediaPlayer shadow into players. Every UI helper ends
 * with host.pump(), so looper messages, queued background work and started service intents have
 * settled before an assertion. Time advances only through run, in whole seconds, against the
 * 10-second media that Host gives every data source.
 */
package com.drarivex.rnaitsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String REMOTE = "http://localhost:8765/remote.wav";
    private static final String LIVE = "http://localhost:8765/live";
    /**
     * Prefix of every extra name: heard(...) prepends it when reading broadcasts, and the PLAY
     * intent prepends it when writing extras.
     */
    private static final String X = "com.drarivex.rnaitsong.extra.";
    /**
     * Every broadcast received, in arrival order; tests clear it right before an action so
     * heard(...) sees only that action's results.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * One shadow per MediaPlayer in creation order, so the last entry is the player the service
     * built most recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Host host;
    private AudioService service;
    private Audio555639 activity;

    @Before
    public void setUp() {
        host = new Host();
        // Tests read state straight from this object, and Host binds the same instance to the
        // activity because service() caches one instance per class.
        service = host.service(AudioService.class);
        // Registered before launch so the listener sees every player the service creates during a
        // test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction("com.drarivex.rnaitsong.broadcast." + action);
        }
        // An intent that carries the default category only matches a filter that lists it, while
        // intents without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @Test
    public void playButtonAndRowTapPlayAssetTracks() {
        activity = host.launch();
        // With no row chosen, play starts the first row, Morning.
        click(R.id.play);
        assertEquals(Arrays.asList("Preparing", "Playing"), heard("STATE_CHANGED", "STATE"));
        assertEquals("Morning", text(R.id.track_title));
        heard.clear();
        tapRow(2);
        assertEquals(Arrays.asList("Preparing", "Playing"), heard("STATE_CHANGED", "STATE"));
        assertEquals("Evening", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The total is the 10000 ms media length shown as m:ss.
        assertEquals("0:10", text(R.id.time_total));
        run(3);
        // Three seconds of looper time moves progress to about 3000 ms; the 100 ms tolerance
        // allows for when position updates are posted.
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 100);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksAndResumesInPlaceStopClears() {
        activity = host.launch();
        tapRow(0);
        run(2);
        heard.clear();
        click(R.id.pause);
        assertEquals(Arrays.asList("Paused"), heard("STATE_CHANGED", "STATE"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // Half a second into the pause the current-time view is hidden, so it blinks while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        int at = service.getPosition();
        // Three more seconds while paused must leave the position unchanged, and play then resumes
        // from it rather than from zero.
        run(3);
        assertEquals(at, service.getPosition());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(at, service.getPosition(), 100);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Row 0 is the playing track; choosing its context items in group 16 must leave the
        // service paused.
        context(16, 0);
        assertTrue(service.isPaused());
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // After stop, the current time returns to 0:00 and the title is cleared.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        tapRow(1);
        assertTrue(service.isPlaying());
        // Row 1 is now playing; choosing its items in group 17 must stop playback and clear the
        // title.
        context(17, 1);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextFollowPlayOrder() {
        activity = host.launch();
        tapRow(0);
        heard.clear();
        click(R.id.next);
        assertEquals("Noon", service.getTitle());
        click(R.id.prev);
        // Next from row 0 announces index 1, and previous announces index 0 again.
        assertEquals(Arrays.asList("1", "0"), heard("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals("Morning", text(R.id.track_title));
        click(R.id.indicator_shuffle);
        // Replaces the random order with a fixed one. From index 0, which is first in this order,
        // two nexts give 2 and then 4, which is Radio Live.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 4, 1, 3));
        heard.clear();
        click(R.id.next);
        click(R.id.next);
        assertEquals(Arrays.asList("2", "4"), heard("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals("Radio Live", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekBarDragSeeksPlayer() {
        activity = host.launch();
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, asking for 6000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        host.pump();
        assertEquals(6000, service.getPosition());
        // The seek broadcast carries the target in milliseconds, and the view shows it as 0:06.
        assertEquals(Arrays.asList("6000"), heard("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void completedTrackMovesOnOrRepeats() {
        activity = host.launch();
        tapRow(0);
        heard.clear();
        // With repeat off, track 0 ends after 10 s and playback moves to index 1.
        run(10);
        menu(R.id.repeat_mode_single);
        // Single repeat replays Noon when it ends, so index 1 is announced a second time.
        run(10);
        assertEquals(Arrays.asList("1", "1"), heard("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals("Noon", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableTrackShowsErrorAsTitle() {
        activity = host.launch();
        // Makes setting the remote row's data source throw, so starting that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        tapRow(3);
        // The message is the error string, a colon and the track title; it also replaces the title
        // view.
        String message = activity.getString(R.string.error_unable_to_start_audio_service) + ": Night Walk";
        assertEquals(Arrays.asList(message), heard("ERROR", "ERROR_MESSAGE"));
        assertEquals(message, text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void remoteTrackPlaysCachedFileElseStreams() throws IOException {
        activity = host.launch();
        tapRow(3);
        // With nothing in the cache, the remote row plays straight from its URL.
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(REMOTE), lastSource());
        menu(R.id.stop);
        // The service looks the remote URL up in this named cache map. The test writes a real file
        // and marks the entry with path, flag and DOWNLOADED status.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        File file = new File(cache.createCachePath(REMOTE));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        cache.setItemPath(REMOTE, file.getPath());
        cache.setItemFlag(REMOTE, true);
        cache.setItemStatus(REMOTE, CacheItem.Status.DOWNLOADED);
        tapRow(3);
        assertFalse(service.isStreaming());
        // With the entry present and the file on disk, the player is given the local path and
        // nothing is streamed.
        assertEquals(DataSource.toDataSource(file.getPath()), lastSource());
        assertTrue(service.isPlaying());
        menu(R.id.stop);
        // The map still says DOWNLOADED, but with the file gone the next play streams the URL
        // again.
        file.delete();
        tapRow(3);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(REMOTE), lastSource());
    }

    @Test
    public void shareNamesPlayingTrackElseCurrentRow() {
        activity = host.launch();
        tapRow(3);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // While a track plays, the share text is listening_to with its title, followed by a space
        // and the remote URL.
        assertEquals(activity.getString(R.string.listening_to, "Night Walk") + " " + REMOTE,
                share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.stop);
        // Once stopped, next moves the current row from 3 to 4. Share names that row, with title
        // and URL joined into the single format argument.
        click(R.id.next);
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Radio Live " + LIVE),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatModesAtEndOfList() {
        activity = host.launch();
        // With repeat all, the last row's completion wraps to index 0.
        menu(R.id.repeat_mode_all);
        tapRow(4);
        heard.clear();
        run(10);
        assertEquals(Arrays.asList("0"), heard("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals("Morning", service.getTitle());
        // With single repeat, row 4 restarts and index 4 is announced again.
        menu(R.id.repeat_mode_single);
        tapRow(4);
        heard.clear();
        run(10);
        assertEquals(Arrays.asList("4"), heard("TRACK_CHANGED", "TRACK_INDEX"));
        assertTrue(service.isPlaying());
        // With repeat off at the end of the list, no track change is announced; the state goes to
        // Stopped, the index stays 4 and the time resets.
        menu(R.id.repeat_mode_off);
        heard.clear();
        run(10);
        assertEquals(Collections.emptyList(), heard("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(Arrays.asList("Stopped"), heard("STATE_CHANGED", "STATE"));
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void playerErrorWhilePlayingStopsAndReports() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The live row's media fails with a server-died error 2 seconds in, inside the 3 seconds
        // run below.
        info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), info);
        activity = host.launch();
        tapRow(4);
        heard.clear();
        run(3);
        String message = activity.getString(R.string.error_unable_to_start_audio_service) + ": Radio Live";
        assertEquals(Arrays.asList(message), heard("ERROR", "ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Stopped"), heard("STATE_CHANGED", "STATE"));
        assertEquals(message, text(R.id.track_title));
        // After the error, a full track length passes without any move to another row.
        run(10);
        assertEquals(Collections.emptyList(), heard("TRACK_CHANGED", "TRACK_INDEX"));
        // A failed track can be started again by tapping it.
        tapRow(4);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForUnknownPlaylistLoadsItThenPlaysTrackIndex() throws IOException {
        // Writes the playlist file that the load intent reads, built from the same resource arrays
        // the activity uses.
        Resources res = host.app.getResources();
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.key = "Audio555639/playlist_998484_683406_555639";
        builder.setTracks(res.getStringArray(R.array.Audio555639_track_files),
                res.getStringArray(R.array.Audio555639_track_titles),
                res.getStringArray(R.array.Audio555639_track_descriptions),
                res.getStringArray(R.array.Audio555639_track_types));
        new Playlist.Storage(builder.build()).save(host.app, "Audio555639_playlist.json");
        // The PLAY intent names a playlist the service does not hold yet. It carries a
        // PendingIntent that loads the playlist from the saved file.
        Intent play = new Intent("com.drarivex.rnaitsong.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 2);
        play.putExtra(X + "PLAYER_TYPE", 0);
        play.putExtra(X + "PLAYLIST_ID", builder.key);
        play.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio555639_PlaylistManager.getActionPrefix());
        play.putExtra(X + "TITLE", "Evening");
        Intent load = Audio555639_PlaylistManager.createLoadIntent(host.app, "Audio555639_playlist.json");
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, IdGenerator.next(), load, 0));
        host.deliver(play);
        // deliver alone does not run the started load intent, so there is still no playlist and
        // nothing plays.
        assertEquals(null, service.getPlaylist());
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // pump runs the load, after which the service holds the playlist and plays index 2.
        host.pump();
        assertEquals(builder.key, service.getPlaylist().playlistId);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening", service.getTitle());
        assertTrue(service.isPlaying());
        play.putExtra(X + "TRACK_INDEX", 0);
        host.deliver(play);
        // The playlist is now known, so this second PLAY starts no load service.
        assertEquals(null, shadowOf(host.app).getNextStartedService());
        host.pump();
        assertEquals("Morning", service.getTitle());
        assertTrue(service.isPlaying());
    }

    /**
     * Collects the named extra from each recorded broadcast whose action ends with that suffix.
     * String.valueOf turns ints into digits and a missing extra into "null".
     */
    private List<String> heard(final String action, final String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().endsWith("." + action)) {
                values.add(String.valueOf(intent.getExtras().get(X + extra)));
            }
        }
        return values;
    }

    private DataSource lastSource() {
        // Throws if no player has been created yet.
        return players.get(players.size() - 1).getDataSource();
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void run(final int seconds) {
        // Advances the main looper clock first, then pumps so intents and tasks triggered by the
        // elapsed time finish too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.pump();
    }

    private void click(final int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void menu(final int id) {
        shadowOf(activity).clickMenuItem(id);
        host.pump();
    }

    private View row(final int row) {
        // A row's view holder only exists once it is laid out, so scroll and pump before looking
        // it up.
        activity.recyclerView.scrollToPosition(row);
        host.pump();
        return activity.recyclerView.findViewHolderForAdapterPosition(row).itemView;
    }

    private void tapRow(final int row) {
        row(row).performClick();
        host.pump();
    }

    /**
     * Builds the row's context menu and hands every item whose group id matches to the activity,
     * one call per item.
     */
    private void context(final int group, final int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
            }
        }
        host.pump();
    }
}
