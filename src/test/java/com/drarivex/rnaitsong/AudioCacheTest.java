/*
 * Robolectric tests of the download cache. Context-menu actions on track row 3 queue, cancel,
 * reset or delete downloads of a remote WAV served by a LocalServer on localhost. The tests then
 * check the broadcasts recorded through LocalBroadcastManager, the AudioCacheService entry for the
 * URI, the file on disk and the foreground notification. Host supplies the application, the
 * activity and the started services. The later tests exercise AudioCacheMap's eviction, merging,
 * path creation and saving directly. launch() must run before act, item or cached, because it sets
 * activity and cache.
 */
package com.drarivex.rnaitsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    static final String URI = "http://localhost:8765/remote.wav";
    /**
     * All zeros; tests compare it byte for byte, and its 40000-byte length against the progress
     * extra and the written files.
     */
    static final byte[] WAV = new byte[40000];
    Host host = new Host();
    /**
     * Every broadcast the receiver in launch() records, in arrival order; tests clear it between
     * steps.
     */
    final List<Intent> events = new ArrayList<>();
    Audio555639 activity;
    AudioCacheService cache;

    void launch() {
        IntentFilter filter = new IntentFilter();
        for (String a : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" "))
            filter.addAction("com.drarivex.rnaitsong.FileDownloader.broadcast." + a);
        for (String a : "DOWNLOADED DELETED ERROR ALREADY_IN_CACHE".split(" "))
            filter.addAction("com.drarivex.rnaitsong.AudioCache.broadcast." + a);
        // Intents that carry CATEGORY_DEFAULT only match a filter that lists it, while intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the activity and services start, so no early broadcast is missed.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
        activity = host.launch();
        cache = host.service(AudioCacheService.class);
    }

    /** Actions of the recorded broadcasts from one sender ("FileDownloader" or "AudioCache"), repeats folded. */
    List<String> got(String sender) {
        List<String> actions = new ArrayList<>();
        for (Intent i : events) {
            // Stripping the sender prefix leaves a bare action name, while an action of the other
            // sender keeps its dots and is skipped. Equal names in a row are folded, so
            // DOWNLOADING, PROGRESS, PROGRESS, DOWNLOADED gives three entries.
            String a = i.getAction().replace("com.drarivex.rnaitsong." + sender + ".broadcast.", "");
            if (!a.contains(".") && (actions.isEmpty() || !actions.get(actions.size() - 1).equals(a)))
                actions.add(a);
        }
        return actions;
    }

    Intent last(String action) {
        Intent found = null;
        // endsWith lets callers pass a bare action or a sender-qualified suffix such as
        // AudioCache.broadcast.ERROR, which matters because both senders broadcast ERROR and
        // DOWNLOADED; the latest match wins.
        for (Intent i : events)
            if (i.getAction().endsWith(action)) found = i;
        return found;
    }

    /** Scrolls to the row, long-presses it and picks the action with that group id. */
    void act(int group, int row) {
        activity.recyclerView.scrollToPosition(row);
        // Idling the main looper lets the RecyclerView lay out the scrolled-to row before its view
        // holder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder with the row's menu items; the first item with the
        // wanted group id is selected and must report that it was handled.
        activity.recyclerView.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        fail("no action " + group + " on row " + row);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length, so an empty body uses -1.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    CacheItem item() {
        return cache.getCacheItem(URI);
    }

    /** A downloaded remote track: its file and its pinned DOWNLOADED entry. */
    File cached() throws IOException {
        // The file is put at the path the map assigns to the URI, then pinned and marked
        // DOWNLOADED, which is the state a finished download leaves in downloadFetches…
        File file = new File(cache.cacheMap.createCachePath(URI));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), WAV);
        cache.cacheMap.setItemPath(URI, file.getPath());
        cache.setItemFlag(URI, true);
        cache.setItemStatus(URI, CacheItem.Status.DOWNLOADED);
        return file;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheWhileTheNotificationShows() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // A one-element array lets the handler lambda, which runs on the server's thread,
            // record the Accept header for the check after pump.
            String[] accept = new String[1];
            server.serve("/remote.wav", ex -> {
                accept[0] = ex.getRequestHeaders().getFirst("Accept");
                send(ex, 200, "audio/x-wav", WAV);
            });
            launch();
            act(12, 3);
            ShadowService foreground = shadowOf(cache);
            // Right after the action the entry is only QUEUED and the service is in the
            // foreground; the fetch has not run yet.
            assertEquals(CacheItem.Status.QUEUED, item().status);
            assertNotNull(foreground.getLastForegroundNotification());
            assertFalse(foreground.isForegroundStopped());
            host.pump();
            assertEquals("audio/*", accept[0]);
            assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), got("FileDownloader"));
            // The last PROGRESS broadcast carries all 40000 bytes.
            assertEquals(WAV.length, last("PROGRESS").getLongExtra("com.drarivex.rnaitsong.extra.PROGRESS_BYTES", 0));
            CacheItem item = item();
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.pinned);
            assertTrue(item.path.startsWith(cache.getCacheDirectory() + "/"));
            assertArrayEquals(WAV, Files.readAllBytes(new File(item.path).toPath()));
            // Once the download ends, the service leaves the foreground and no notification
            // remains.
            assertTrue(foreground.isForegroundStopped());
            assertTrue(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications().isEmpty());
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/remote.wav", 200, "audio/x-wav", WAV);
            launch();
            act(11, 3);
            host.pump();
            AudioService player = host.service(AudioService.class);
            assertEquals(CacheItem.Status.DOWNLOADED, item().status);
            // The player's current item is the remote URI, but isStreaming false shows that it
            // plays the cached file.
            assertEquals(URI, player.getCurrentItem().uri);
            assertTrue(player.isPlaying());
            assertFalse(player.isStreaming());
        }
    }

    @Test
    public void cancelWhileDownloadingRemovesThePartialFile() throws Exception {
        CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
        try (LocalServer server = new LocalServer()) {
            // The handler sends the first 1000 bytes, signals sent, then blocks until release, so
            // the cancel lands mid-download.
            server.serve("/remote.wav", ex -> {
                ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
                ex.sendResponseHeaders(200, WAV.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(WAV, 0, 1000);
                    out.flush();
                    sent.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(WAV, 1000, WAV.length - 1000);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            });
            launch();
            act(12, 3);
            // The request is taken from the started-service queue and delivered on a separate
            // thread, because the download blocks inside the server handler until release.
            Intent request = shadowOf(host.app).getNextStartedService();
            host.service(FileDownloader.class);
            Thread worker = new Thread(() -> host.deliver(request));
            worker.start();
            assertTrue(sent.await(10, TimeUnit.SECONDS));
            File part = new File(item().path);
            // Waits up to about five seconds (500 × 10 ms) for the partial file to receive bytes.
            for (int i = 0; i < 500 && part.length() == 0; i++)
                Thread.sleep(10);
            // Runs queued main-thread work before the status is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.Status.DOWNLOADING, item().status);
            assertTrue(part.length() > 0);
            act(13, 3);
            host.pump();
            // Released only after the cancel is processed, so the remaining bytes reach a
            // cancelled download and the worker can finish.
            release.countDown();
            worker.join(10000);
            host.pump();
            assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED"), got("FileDownloader"));
            assertEquals(CacheItem.Status.CANCELLED, item().status);
            assertFalse(part.exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void deleteDownloadRemovesTheFileAndResetsTheEntry() throws Exception {
        launch();
        File file = cached();
        act(19, 3);
        host.pump();
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, item().status);
        assertFalse(item().pinned);
        assertEquals(file.getPath(), last("DELETED").getStringExtra("com.drarivex.rnaitsong.extra.TO_PATH"));
        // Second round: the entry is pinned and DOWNLOADED again but its file is already gone, so
        // the delete resets the entry without a DELETED broadcast.
        events.clear();
        cache.setItemFlag(URI, true);
        cache.setItemStatus(URI, CacheItem.Status.DOWNLOADED);
        act(19, 3);
        host.pump();
        assertEquals(CacheItem.Status.READY, item().status);
        assertFalse(item().pinned);
        assertNull(last("DELETED"));
    }

    @Test
    public void refusedTypeEndsInError() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/remote.wav", 200, "text/html", "<html></html>".getBytes());
            launch();
            act(12, 3);
            host.pump();
            assertEquals(CacheItem.Status.ERROR, item().status);
            assertEquals("Download refused: the server sent text/html",
                    last("AudioCache.broadcast.ERROR").getStringExtra("com.drarivex.rnaitsong.extra.ERROR_MESSAGE"));
            // The entry keeps a path, but no file may be left there.
            assertFalse(new File(item().path).exists());
        }
    }

    @Test
    public void cacheSurvivesARestartAndTakesInTheOwnFileOnce() throws Exception {
        // An own cache file, Audio555639_cache.dat, is written before launch. After launch its
        // entry is present and the file is gone, so the service took it in. SAVE_CACHE then writes
        // audio_cache.dat.
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setItemStatus("http://localhost:8765/old.wav", CacheItem.Status.STOPPED);
        AudioCacheMap.write(host.app.getFileStreamPath("Audio555639_cache.dat"), own);
        launch();
        assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem("http://localhost:8765/old.wav").status);
        assertFalse(host.app.getFileStreamPath("Audio555639_cache.dat").exists());
        File file = cached();
        host.app.startService(new Intent("com.drarivex.rnaitsong.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class));
        host.pump();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // A second own file is written while the service runs, then the activity and service are
        // torn down and a new Host launches.
        own.setItemStatus("http://localhost:8765/new.wav", CacheItem.Status.STOPPED);
        AudioCacheMap.write(host.app.getFileStreamPath("Audio555639_cache.dat"), own);
        host.controller.pause().stop().destroy();
        cache.onDestroy();
        host = new Host();
        launch();
        CacheItem item = item();
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(file.getPath(), item.path);
        // The entry from the first own file survived through audio_cache.dat, while new.wav from
        // the second is not taken in and that file stays on disk.
        assertTrue(cache.isAvailable("http://localhost:8765/old.wav"));
        assertFalse(cache.isAvailable("http://localhost:8765/new.wav"));
        assertTrue(host.app.getFileStreamPath("Audio555639_cache.dat").exists());
    }

    @Test
    public void resetSeeksThePlayingRowToTheStartAndClearsItsSize() {
        launch();
        act(14, 3);
        host.pump();
        // Three seconds of main looper time let playback reach at least 3000 ms before the size is
        // set and the reset action runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.pump();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.getPosition() >= 3000);
        cache.setItemSize(URI, 5000);
        act(18, 3);
        host.pump();
        assertTrue(player.getPosition() < 1000);
        // Reset also clears the size of 5000 back to 0.
        assertEquals(0, item().size);
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedEntryWithItsFile() throws Exception {
        launch();
        // Capacity 2 with the cache's listener, so an eviction is broadcast as DELETED and its
        // file removed.
        AudioCacheMap map = new AudioCacheMap(2, cache.cacheListener);
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(host.app.getCacheDir(), i + ".wav");
            Files.write(files[i].toPath(), WAV);
            map.setItemPath("k" + i, files[i].getPath());
            // Touching k0 after k1 is added makes k1 the least recently used, so adding k2 evicts
            // k1 rather than k0.
            if (i == 1)
                map.getCacheItem("k0");
        }
        host.pump();
        assertTrue(map.isAvailable("k0") && map.isAvailable("k2") && !map.isAvailable("k1"));
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
        assertEquals("k1", last("DELETED").getStringExtra("com.drarivex.rnaitsong.extra.FROM_URI"));
    }

    // Rules the jobs rest on

    @Test
    public void evictedFileThatStaysIsReportedAndAMissingOneCountsAsDeleted() throws Exception {
        launch();
        // With capacity 1 each new path evicts the previous entry. Evicting a, a directory that is
        // not empty, fails to delete and is broadcast as ERROR. Evicting b, whose file never
        // existed, counts as DELETED, and c stays as the newest.
        AudioCacheMap map = new AudioCacheMap(1, cache.cacheListener);
        File dir = new File(host.app.getCacheDir(), "stays");
        new File(dir, "inside").mkdirs();
        map.setItemPath("a", dir.getPath());
        map.setItemPath("b", new File(host.app.getCacheDir(), "gone.wav").getPath());
        map.setItemPath("c", "");
        host.pump();
        assertEquals("Unable to delete " + dir.getPath(),
                last("ERROR").getStringExtra("com.drarivex.rnaitsong.extra.ERROR_MESSAGE"));
        assertEquals("b", last("DELETED").getStringExtra("com.drarivex.rnaitsong.extra.FROM_URI"));
        assertTrue(map.isAvailable("c") && !map.isAvailable("a") && !map.isAvailable("b"));
    }

    @Test
    public void mergeNeverForgetsAPinnedFile() {
        // mergeFrom keeps this map's pinned entry despite the other's ERROR, leaving its status
        // NONE. It takes the other's pinned path for an unpinned entry and adds entries that only
        // the other has.
        AudioCacheMap mine = new AudioCacheMap(8, null), other = new AudioCacheMap(8, null);
        mine.setItemPath("pinned", "/a");
        mine.setItemFlag("pinned", true);
        other.setItemStatus("pinned", CacheItem.Status.ERROR);
        mine.setItemStatus("loose", CacheItem.Status.STOPPED);
        other.setItemPath("loose", "/b");
        other.setItemFlag("loose", true);
        other.setItemStatus("new", CacheItem.Status.PAUSED);
        mine.mergeFrom(other);
        assertTrue(mine.isCached("pinned"));
        assertEquals(CacheItem.Status.NONE, mine.getStatus("pinned"));
        assertEquals("/b", mine.getCachePath("loose"));
        assertTrue(mine.isCached("loose"));
        assertEquals(CacheItem.Status.PAUSED, mine.getStatus("new"));
    }

    @Test
    public void createCachePathIsOnePerUriAndKeepsTheExtension() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        // The same URI always gives the same path, URIs that differ only in their directory give
        // different paths, and the file name keeps the extension without the query.
        String a = map.createCachePath("http://localhost:8765/a/song.mp3?x=1");
        String b = map.createCachePath("http://localhost:8765/b/song.mp3?x=1");
        assertEquals(a, map.createCachePath("http://localhost:8765/a/song.mp3?x=1"));
        assertNotEquals(a, b);
        assertTrue(a.startsWith(map.getDirectory() + "/") && a.endsWith(".mp3") && b.endsWith(".mp3"));
        // A URI without an extension gives a file name with no dot; the substring starts at a's
        // last slash, which relies on both paths sharing the same directory prefix.
        assertFalse(map.createCachePath("http://localhost:8765/live").substring(a.lastIndexOf('/')).contains("."));
    }

    @Test
    public void errorAnswersAndCutBodiesLeaveNoFile() throws Exception {
        try (LocalServer server = new LocalServer()) {
            int[] call = {0};
            server.serve("/remote.wav", ex -> {
                // Three calls answer in turn with an HTML page (type in capitals with a charset,
                // still refused), a 404, and a body cut off after 1000 of 40000 bytes; each must
                // end in ERROR with no file left.
                if (++call[0] == 1) {
                    send(ex, 200, "TEXT/HTML; charset=UTF-8", "<html></html>".getBytes());
                } else if (call[0] == 2) {
                    send(ex, 404, "text/plain", "no".getBytes());
                } else {
                    ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
                    ex.sendResponseHeaders(200, WAV.length);
                    ex.getResponseBody().write(WAV, 0, 1000);
                    ex.close();
                }
            });
            launch();
            // Each message is matched with contains, in the same order as the server's answers.
            String[] messages = {"refused: the server sent TEXT/HTML", "HTTP 404", "Download failed"};
            for (String message : messages) {
                events.clear();
                act(12, 3);
                host.pump();
                assertEquals(CacheItem.Status.ERROR, item().status);
                Intent error = last("AudioCache.broadcast.ERROR");
                assertTrue(error.getStringExtra("com.drarivex.rnaitsong.extra.ERROR_MESSAGE").contains(message));
                assertEquals(URI, error.getStringExtra("com.drarivex.rnaitsong.extra.FILE"));
                assertFalse(new File(item().path).exists());
            }
        }
    }

    @Test
    public void offlineStartsNoDownloadAndLeavesNoNotification() throws Exception {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network is the active network, so neither download action may start
        // anything.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        act(12, 3);
        act(11, 3);
        host.pump();
        assertFalse(host.services.containsKey(FileDownloader.class));
        assertEquals(CacheItem.Status.NONE, item().status);
        assertTrue(got("FileDownloader").isEmpty());
        ShadowService foreground = shadowOf(cache);
        // Either the service never entered the foreground or it has left it again.
        assertTrue(foreground.getLastForegroundNotification() == null || foreground.isForegroundStopped());
    }

    @Test
    public void cancelWhileQueuedAndAFileAlreadyCachedStartNoFetch() throws Exception {
        try (LocalServer server = new LocalServer()) {
            int[] calls = {0};
            server.serve("/remote.wav", ex -> {
                calls[0]++;
                send(ex, 200, "audio/x-wav", WAV);
            });
            launch();
            act(12, 3);
            // The request is taken before the cancel and delivered after it, so FileDownloader
            // finds the download cancelled while still queued and sends only CANCELLED.
            Intent request = shadowOf(host.app).getNextStartedService();
            act(13, 3);
            host.pump();
            host.deliver(request);
            host.pump();
            assertEquals(Arrays.asList("CANCELLED"), got("FileDownloader"));
            assertEquals(CacheItem.Status.CANCELLED, item().status);
            assertFalse(new File(item().path).exists());

            // With a cached file, download reports ALREADY_IN_CACHE, the entry reads READY, and
            // download-and-play plays it without any request reaching the server.
            cached();
            events.clear();
            act(12, 3);
            host.pump();
            assertEquals(Arrays.asList("ALREADY_IN_CACHE"), got("AudioCache"));
            assertEquals(CacheItem.Status.READY, item().status);
            act(11, 3);
            host.pump();
            assertTrue(host.service(AudioService.class).isPlaying());
            assertEquals(0, calls[0]);
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/remote.wav", 200, "audio/x-wav", WAV);
            launch();
            act(12, 3);
            // The cache file is switched while the download is queued. The finished download still
            // lands in audio_cache.dat, the file it was queued for, and not in the now selected
            // map.
            cache.selectCache("Other_cache.dat", false);
            host.pump();
            AudioCacheMap saved = new AudioCacheMap(8, null);
            AudioCacheMap.read(host.app.getFileStreamPath("audio_cache.dat"), saved);
            assertTrue(saved.isCached(URI));
            assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(URI));
            assertTrue(new File(saved.getCachePath(URI)).exists());
            assertFalse(cache.isAvailable(URI));
            assertEquals(URI, last("AudioCache.broadcast.DOWNLOADED").getStringExtra("com.drarivex.rnaitsong.extra.FROM_URI"));
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }
}
