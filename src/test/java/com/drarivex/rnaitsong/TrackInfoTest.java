/*
 * Robolectric tests for the track-info dialog and the Shoutcast status reader behind it.
 * trackInfo() selects a row's info item; a progress dialog with id 3 shows while the lookup runs,
 * and after a pump the info dialog with id 2 shows title, status and description rows. Live-stream
 * tests serve /7.html from a LocalServer, whose comma-separated numbers become the status text.
 * The last test calls ShoutcastMetadataReader directly and maps each failure to the code its
 * listener receives.
 */
package com.drarivex.rnaitsong;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.lineSeparator();
    /**
     * Built from the page "3,1,7,32,5,128": 3 current listeners, online flag 1, peak 7, maximum
     * 32, 5 unique and 128 kbps.
     */
    private static final String STATUS = "Online" + NL + "Listeners: 3 (5 unique)" + NL + "Peak listeners: 7" + NL
            + "Maximum listeners: 32" + NL + "Bitrate: 128 kbps";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /** Picks "Track info" in the row's context menu; returns the dialog that opens. */
    private static Dialog trackInfo(final Audio555639 activity, final int row) {
        // A layout pass at the list's own size after scrolling binds the row, and selecting each
        // group 6 item opens the info; the dialog returned is the latest one shown, the progress
        // dialog while the lookup waits.
        RecyclerView list = activity.recyclerView;
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        View view = list.findViewHolderForAdapterPosition(row).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                activity.onContextItemSelected(item);
            }
        }
        return ShadowDialog.getLatestDialog();
    }

    /** The row's text, or null when the row is hidden. */
    private static String text(final Dialog dialog, final int id) {
        // Hidden and gone views both count as not shown.
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertRows(final Dialog dialog, final String title, final String status, final String description) {
        // Artist, album and year stay hidden for these test tracks, and the status heading is
        // shown only when a status is expected.
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals(status, text(dialog, R.id.shoutcast_text));
        assertEquals(description, text(dialog, R.id.description_text));
        assertEquals(status == null ? View.GONE : View.VISIBLE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    /** Serves /7.html from status[0] and body[0]; returns the request count. */
    private static int[] page(final LocalServer server, final int[] status, final String[] body) {
        // The handler reads status[0] and body[0] on each request, so a caller can change them
        // between reads. An empty body is sent with length -1, which for an HttpExchange means no
        // response body.
        int[] hits = {0};
        server.serve("/7.html", exchange -> {
            hits[0]++;
            byte[] bytes = body[0].getBytes(UTF_8);
            exchange.sendResponseHeaders(status[0], bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return hits;
    }

    @Test
    public void assetTrackShowsTitleEmbeddedTitleAndDescription() throws Exception {
        Audio555639 activity = host.launch();
        // Maps each asset file descriptor to "asset@" plus its offset, so the metadata added for
        // track1's start offset is found when the app opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = activity.getAssets().openFd("playlist_998484_683406_555639/track1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        }
        Dialog waiting = trackInfo(activity, 0);
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        assertSame(waiting, shadowOf(activity).getDialogById(3));
        host.pump();
        assertNull(shadowOf(activity).getDialogById(3));
        // The title row joins the playlist title and the embedded title with a blank line between
        // them.
        assertRows(shadowOf(activity).getDialogById(2), "Morning" + NL + NL + "Sunrise", null, "A bright tone to start the day");
    }

    @Test
    public void liveStreamShowsSongAndStatusAsServerReports() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/7.html", 200, "text/html", "<html><body>3,1,7,32,5,128,Night &amp; Day</body></html>".getBytes(UTF_8));
            Audio555639 activity = host.launch();
            trackInfo(activity, 4);
            host.pump();
            // The song name after the six numbers is shown with its HTML entity decoded.
            assertRows(ShadowDialog.getLatestDialog(), "Radio Live" + NL + NL + "Night & Day", STATUS, "The live stream");
        }
    }

    @Test
    public void liveStreamWithGarbagePageOpensWithoutStatus() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/7.html", 200, "text/html", "<html><body>Welcome to the stream</body></html>".getBytes(UTF_8));
            Audio555639 activity = host.launch();
            trackInfo(activity, 4);
            host.pump();
            // A page without the numbers still opens the dialog, with just the playlist title and
            // no status rows.
            assertRows(ShadowDialog.getLatestDialog(), "Radio Live", null, "The live stream");
        }
    }

    @Test
    public void cancelStopsLookupAndRotationKeepsTexts() throws Exception {
        try (LocalServer server = new LocalServer()) {
            int[] hits = page(server, new int[] {200}, new String[] {"<html><body>3,1,7,32,5,128,Song</body></html>"});
            Audio555639 activity = host.launch();
            Dialog waiting = trackInfo(activity, 4);
            // Cancelling before any pump stops the lookup: the page is never requested and neither
            // dialog stays.
            waiting.cancel();
            host.pump();
            assertEquals(0, hits[0]);
            assertNull(shadowOf(activity).getDialogById(3));
            assertNull(shadowOf(activity).getDialogById(2));

            trackInfo(activity, 4);
            host.pump();
            Dialog shown = ShadowDialog.getLatestDialog();
            assertRows(shown, "Radio Live" + NL + NL + "Song", STATUS, "The live stream");
            host.controller.recreate();
            host.pump();
            // Robolectric keeps no managed dialogs over a recreate; show it as Android restores it.
            host.controller.get().showDialog(2);
            Dialog restored = ShadowDialog.getLatestDialog();
            assertNotSame(shown, restored);
            assertRows(restored, "Radio Live" + NL + NL + "Song", STATUS, "The live stream");
            assertEquals(1, hits[0]);
        }
    }

    private static Object read(final String url) {
        // The listener runs before read returns, so result holds either the metadata or the error
        // status code.
        Object[] result = new Object[1];
        new ShoutcastMetadataReader(new ShoutcastMetadataReader.Listener() {
            @Override
            public void onMetadata(final ShoutcastMetadata metadata) {
                result[0] = metadata;
            }

            @Override
            public void onError(final String errorUrl, final int statusCode) {
                assertEquals(url, errorUrl);
                result[0] = statusCode;
            }
        }).read(url);
        return result[0];
    }

    @Test
    public void readerParsesStatusLineAndReportsErrors() throws Exception {
        String url = "http://localhost:8765/live";
        int[] status = {200};
        // The numbers may be spaced, the tags may be upper case and a title tag may come first;
        // everything after the sixth comma is the song, commas included.
        String[] body = {"<html><head><title>7</title></head><BODY>\n2, 1,5,32,4,96,Song, Part 1 &lt;live&gt;\n</body></html>"};
        try (LocalServer server = new LocalServer()) {
            page(server, status, body);
            ShoutcastMetadata metadata = (ShoutcastMetadata) read(url);
            assertEquals("Song, Part 1 <live>", metadata.getStreamTitle());
            assertEquals("2 1 5 32 4 96", metadata.currentListeners + " " + metadata.online + " " + metadata.peakListeners
                    + " " + metadata.maxListeners + " " + metadata.uniqueListeners + " " + metadata.bitrate);
            body[0] = "<html><body>Welcome to the stream</body></html>";
            // A page without the six numbers, or with a non-numeric field, gives -1; an empty body
            // gives -3; an HTTP error gives its status code.
            assertEquals(-1, read(url));
            body[0] = "<html><body>a,1,5,32,4,96,Song</body></html>";
            assertEquals(-1, read(url));
            body[0] = "";
            assertEquals(-3, read(url));
            status[0] = 404;
            body[0] = "<html><body>Not found</body></html>";
            assertEquals(404, read(url));
        }
        // With the server closed, the connection fails and the reader reports -2.
        assertEquals(-2, read(url));
    }
}
