/*
 * Keeps a list of tracks, an optional play order over them and a current index, and steps through
 * that order. advance() and previous() never walk the item list directly: orderPosition() turns
 * the current index into a play-order position, and orderIndex() turns the stepped position back
 * into an index, so SEQUENTIAL and SHUFFLE share one navigation path. Builder fills a playlist
 * from parallel arrays, Expander feeds a Builder while inlining tracks from .m3u/.pls entries, and
 * Storage round-trips the whole state through JSON. The static appContext must be set, by a
 * Builder or by Playlist(Storage, Context), before an Expander runs, because expand() creates its
 * Builder from it.
 */
package com.drarivex.rnaitsong;

import android.content.Context;
import android.support.v4.util.ObjectsCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen plus its play order, modes and current track. Built from the resource
 * arrays (Builder), expanded from .m3u/.pls entries (Expander) and saved as JSON (Storage).
 */
public class Playlist {
    /**
     * In SHUFFLE the play order is shuffleOrder, but only while its size equals the item count;
     * otherwise navigation silently falls back to list order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats a track only when advance() reports COMPLETED; manual steps under
     * ONE_TRACK wrap at either end just like ALL_TRACKS.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Only COMPLETED combined with ONE_TRACK keeps the current track; every other case steps to
     * another track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum Source { AUTOMATIC, SAVED, EXPANDED }

    /**
     * The application context, set by Builder and Playlist(Storage, Context); the Expander reads
     * asset playlists through it.
     */
    static Context appContext;
    /**
     * One generator shared by every playlist, created lazily by prepare() and used only by
     * shuffle().
     */
    private static Random random;

    /**
     * matches() compares key alone; build() gives playlistId the same value as key; folder is the
     * asset directory for relative entries.
     */
    public String key, playlistId, name, description, managerPrefix, folder;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Maps a play-order position to an item index, so shuffleOrder.get(0) is the first track
     * played; build() starts it as the identity order.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved and restored by enum name; the navigation methods never read it.
     */
    public AudioService.PlayerState playbackState = AudioService.PlayerState.Stopped;
    public String settings;
    public int startPosition, startIndex, flags;
    /**
     * Holds either a valid item index or -1; setCurrentIndex() and fromJson() keep that rule, and
     * the Storage constructor copies an already-checked value.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes over everything the storage task loaded.
     */
    public Playlist(final Storage storage, final Context context) {
        // Sets the shared static context as a side effect. A Storage that loaded nothing leaves
        // every default, including an empty list and no current track.
        appContext = context.getApplicationContext();
        final Playlist loaded = storage.playlist;
        if (loaded != null) {
            key = loaded.key;
            playlistId = loaded.playlistId;
            name = loaded.name;
            description = loaded.description;
            managerPrefix = loaded.managerPrefix;
            folder = loaded.folder;
            // The lists are taken over by reference, not copied, so this playlist and the loaded
            // one share the same items and order.
            items = loaded.items;
            shuffleOrder = loaded.shuffleOrder;
            shuffleMode = loaded.shuffleMode;
            repeatMode = loaded.repeatMode;
            playbackState = loaded.playbackState;
            settings = loaded.settings;
            startPosition = loaded.startPosition;
            startIndex = loaded.startIndex;
            flags = loaded.flags;
            currentIndex = loaded.currentIndex;
        }
    }

    /**
     * Synchronized so that two threads calling at once cannot each create their own Random.
     */
    static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    static boolean hasSavedPlaylist(final Context context) {
        // Only checks that the file exists. The name comes from the runtime class of the context
        // passed in, so an activity class named X looks for X_playlist.json in its private files
        // directory.
        return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        // A null item list counts as empty, so every index check below is also safe when items is
        // null.
        return items != null ? items.size() : 0;
    }

    public boolean matches(final Playlist other) {
        // Two playlists whose keys are both null also match.
        return other != null && ObjectsCompat.equals(key, other.key);
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < size();
    }

    public boolean isPlayable(final int index) {
        final AudioItem item = getItem(index);
        // False both for an index outside the list and for an item whose uri is null or empty.
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list means "no current track" (-1).
     */
    public void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Moves to the next track in play order. Without a current track that is the first one; a
     * completed track repeats under ONE_TRACK. At the end ALL_TRACKS (and a manual step under
     * ONE_TRACK) wraps around, OFF returns false and keeps the index.
     */
    public boolean advance(final AdvanceReason reason) {
        final int count = size();
        if (count == 0) {
            return false;
        }
        // A result of -1 means there is no current track, so the first track in play order is
        // chosen.
        final int position = orderPosition(currentIndex);
        if (position < 0) {
            currentIndex = orderIndex(0);
            return true;
        }
        // Returns true without moving, so the caller plays the same track again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example: three tracks, SHUFFLE with order [2, 0, 1] and current index 0; position is 1,
        // so the next index is orderIndex(2) = 1.
        if (position + 1 < count) {
            currentIndex = orderIndex(position + 1);
            return true;
        }
        // ONE_TRACK only gets this far on a MANUAL step, since COMPLETED has already returned
        // above.
        if (repeatMode == RepeatMode.ALL_TRACKS || repeatMode == RepeatMode.ONE_TRACK) {
            currentIndex = orderIndex(0);
            return true;
        }
        // Under OFF the end of the order is a stop: the index stays where it was and the caller
        // gets false.
        return false;
    }

    /**
     * The mirror of advance(MANUAL): without a current track it goes to the last one in play
     * order, and at the start it wraps only when repeating.
     */
    public boolean previous() {
        final int count = size();
        if (count == 0) {
            return false;
        }
        // With no current track, previous() starts from the last position in play order rather
        // than the first.
        final int position = orderPosition(currentIndex);
        if (position < 0) {
            currentIndex = orderIndex(count - 1);
            return true;
        }
        // Example: order [2, 0, 1] with current index 2 gives position 0, so this step is skipped
        // and only a repeat mode wraps to index 1.
        if (position > 0) {
            currentIndex = orderIndex(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS || repeatMode == RepeatMode.ONE_TRACK) {
            currentIndex = orderIndex(count - 1);
            return true;
        }
        return false;
    }

    /**
     * A new random play order over all tracks; the current track, if any, comes first so the
     * shuffled run starts from what is playing.
     */
    public void shuffle() {
        prepare();
        final ArrayList<Integer> order = new ArrayList<>();
        // With no valid current index, every track takes part in the shuffle.
        final boolean hasCurrent = isValidIndex(currentIndex);
        for (int index = 0; index < size(); index++) {
            if (!hasCurrent || index != currentIndex) {
                order.add(index);
            }
        }
        Collections.shuffle(order, random);
        if (hasCurrent) {
            // Example: four tracks with current index 2 could shuffle [0, 1, 3] into [3, 0, 1],
            // which then becomes [2, 3, 0, 1].
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * The shuffle order is followed only in SHUFFLE mode and only while it covers every track.
     */
    private boolean usesShuffleOrder() {
        // A size mismatch, for instance items added after a shuffle or a saved order that does not
        // fit the items, makes position equal to index.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    private int orderIndex(final int position) {
        // The position must lie in 0..size()-1; advance() and previous() only pass values in that
        // range.
        return usesShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    private int orderPosition(final int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // indexOf is a linear search over the order, so each step costs time proportional to the
        // playlist length.
        return usesShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    private static ArrayList<Integer> identityOrder(final int size) {
        final ArrayList<Integer> order = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            order.add(index);
        }
        return order;
    }

    public static class Builder {
        /**
         * DEFAULT is the only loader.
         */
        public enum Loader { DEFAULT }

        public String key;
        public Loader loader = Loader.DEFAULT;
        /**
         * build() does not copy loader, sourceType or ownerClass into the playlist.
         */
        public Source sourceType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass, name, description, folder, settings;
        public int startPosition, startIndex, flags;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(final Context context) {
            // Creating a Builder also sets the shared static context used later by the Expander.
            appContext = context.getApplicationContext();
        }

        /**
         * Replaces the tracks with the parallel resource arrays; the types array names each type.
         */
        public Builder setTracks(final String[] files, final String[] titles, final String[] descriptions,
                                 final String[] types) {
            // The four arrays are read by the same index, so titles, descriptions and types must
            // each be at least as long as files, or the loop throws
            // ArrayIndexOutOfBoundsException.
            items.clear();
            for (int index = 0; index < files.length; index++) {
                items.add(new AudioItem(files[index], titles[index], descriptions[index],
                        AudioItem.Type.fromName(types[index])));
            }
            return this;
        }

        /**
         * The key doubles as the playlist id; without an explicit folder the assets folder is the
         * key's last path segment.
         */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.key = key;
            playlist.playlistId = key;
            playlist.name = name;
            playlist.description = description;
            // Example: key "music/jazz" gives folder "jazz"; a key without '/' gives the whole
            // key, because lastIndexOf returns -1 and the substring starts at 0.
            playlist.folder = folder != null ? folder : (key != null ? key.substring(key.lastIndexOf('/') + 1) : null);
            // The prefix is read from the playlist manager at build time and is saved with the
            // playlist.
            playlist.managerPrefix = Audio555639_PlaylistManager.getActionPrefix();
            // A copy, so a later setTracks() on this Builder cannot change a playlist it has
            // already built.
            playlist.items = new ArrayList<>(items);
            playlist.shuffleOrder = identityOrder(items.size());
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.settings = settings;
            playlist.startPosition = startPosition;
            playlist.startIndex = startIndex;
            playlist.flags = flags;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so shuffle() puts no track first and the whole
                // order is random.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's private files. state is volatile because
     * the playlist manager cancels from the main thread while the worker thread loads.
     */
    public static class Storage {
        public enum State { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Written by load()/save() on the worker thread and by a cancel from the main thread,
         * which is why it is volatile.
         */
        public volatile State state = State.STARTED;
        /**
         * Holds the saved file's timestamp after a load, or the write time after a save.
         */
        public long timestamp;
        private Playlist playlist;

        public Storage() {
        }

        public Storage(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, unreadable or malformed JSON an
         * IOException; both leave the state FAILED. A cancel stops reading and keeps CANCELLED.
         */
        public void load(final Context context, final String filename) throws IOException {
            // A cancel before the load starts returns without an exception and leaves playlist
            // unchanged.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            final StringBuilder text = new StringBuilder();
            // try-with-resources closes the file even on the early returns a cancel causes.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                final char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Cancellation is checked once per 4096-character chunk.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                final JSONObject json = new JSONObject(text.toString());
                final Playlist loaded = fromJson(json);
                // Checked again after parsing, so a cancel that arrives during parsing discards
                // the result instead of publishing it.
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (IOException e) {
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                throw new IOException("Malformed playlist file " + filename, e);
            }
        }

        public void save(final Context context, final String filename) throws IOException {
            // Never checks cancellation, and it needs a Storage built with a playlist, because
            // toJson() dereferences that playlist.
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
                state = State.FINISHED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Could not write playlist file " + filename, e);
            }
        }

        private static JSONObject toJson(final Playlist playlist, final long timestamp) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("key", playlist.key);
            json.put("playlistId", playlist.playlistId);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("managerPrefix", playlist.managerPrefix);
            json.put("folder", playlist.folder);
            json.put("settings", playlist.settings);
            json.put("startPosition", playlist.startPosition);
            json.put("startIndex", playlist.startIndex);
            json.put("flags", playlist.flags);
            // Saved as is; on load it goes through setCurrentIndex(), so an index past the loaded
            // items becomes -1.
            json.put("currentIndex", playlist.currentIndex);
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("playbackState", nameOf(playlist.playbackState));
            final JSONArray items = new JSONArray();
            for (int index = 0; index < playlist.size(); index++) {
                final AudioItem item = playlist.items.get(index);
                final JSONObject itemJson = new JSONObject();
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("uri", item.uri);
                itemJson.put("type", nameOf(item.type));
                items.put(itemJson);
            }
            json.put("items", items);
            final JSONArray order = new JSONArray();
            if (playlist.shuffleOrder != null) {
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index.intValue());
                }
            }
            json.put("shuffleOrder", order);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.key = stringOf(json, "key");
            playlist.playlistId = stringOf(json, "playlistId");
            playlist.name = stringOf(json, "name");
            playlist.description = stringOf(json, "description");
            playlist.managerPrefix = stringOf(json, "managerPrefix");
            playlist.folder = stringOf(json, "folder");
            playlist.settings = stringOf(json, "settings");
            playlist.startPosition = json.optInt("startPosition");
            playlist.startIndex = json.optInt("startIndex");
            playlist.flags = json.optInt("flags");
            // A missing name falls back to the default; a name that is present but unknown throws,
            // and load() reports that as a malformed file.
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.playbackState = AudioService.PlayerState.valueOf(
                    json.optString("playbackState", AudioService.PlayerState.Stopped.name()));
            // items and shuffleOrder are required: getJSONArray throws JSONException when either
            // one is absent.
            final JSONArray items = json.getJSONArray("items");
            for (int index = 0; index < items.length(); index++) {
                final JSONObject itemJson = items.getJSONObject(index);
                final AudioItem item = new AudioItem(stringOf(itemJson, "uri"), stringOf(itemJson, "title"),
                        stringOf(itemJson, "description"), AudioItem.Type.fromName(stringOf(itemJson, "type")));
                // These fields are not constructor arguments, so they are set after the item is
                // created.
                item.artist = stringOf(itemJson, "artist");
                item.album = stringOf(itemJson, "album");
                item.year = stringOf(itemJson, "year");
                playlist.items.add(item);
            }
            // Read without validation; if the count differs from the items, usesShuffleOrder()
            // ignores the order.
            final JSONArray order = json.getJSONArray("shuffleOrder");
            for (int index = 0; index < order.length(); index++) {
                playlist.shuffleOrder.add(order.getInt(index));
            }
            // Called after the items are added, so the range check sees the loaded list.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /**
         * JSONObject drops null values on put, so a missing key reads back as null.
         */
        private static String stringOf(final JSONObject json, final String name) {
            return json.isNull(name) ? null : json.optString(name);
        }

        private static String nameOf(final Enum<?> value) {
            // A null enum gives a null name, which drops the JSON key, so the value reads back as
            // its default.
            return value != null ? value.name() : null;
        }
    }

    /**
     * Builds the playlist from the resource arrays, replacing each .m3u/.pls entry with the tracks
     * it lists. Runs on the playlist manager's worker thread; cancel() comes from the main thread.
     */
    public static class Expander {
        public enum State { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.STARTED;
        /**
         * Copy these fields in before calling expand(); they are passed unchanged to the Builder.
         */
        public String settings;
        public int startPosition, startIndex, flags;
        private final String id, name;

        public Expander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A playlist entry that cannot be read is left out and the state ends FAILED; the other
         * tracks are still returned.
         */
        public Builder expand(final String[] files, final String[] titles, final String[] descriptions,
                              final String[] types) {
            // A cancel that came first keeps CANCELLED, and the loop below then handles no
            // entries.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // Needs appContext to be set already, because the Builder constructor calls
            // getApplicationContext() on it.
            final Builder builder = new Builder(appContext);
            builder.key = id;
            builder.name = name;
            builder.settings = settings;
            builder.startPosition = startPosition;
            builder.startIndex = startIndex;
            builder.flags = flags;
            final String folder = id != null ? id.substring(id.lastIndexOf('/') + 1) : null;
            boolean failed = false;
            // Cancellation is checked before each entry, so a cancelled expand returns the tracks
            // gathered so far.
            for (int index = 0; index < files.length && !isCancelled(); index++) {
                final AudioItem entry = new AudioItem(files[index], titles[index], descriptions[index],
                        AudioItem.Type.fromName(types[index]));
                // The extension test ignores case, so "Radio.PLS" is also treated as a playlist.
                final String path = AudioItem.normalizeUri(entry.uri).toLowerCase(Locale.US);
                if (path.endsWith(".m3u") || path.endsWith(".pls")) {
                    try {
                        builder.items.addAll(readPlaylist(entry, folder, path.endsWith(".pls")));
                    } catch (IOException e) {
                        // One unreadable list only marks the run as failed; the entries after it
                        // are still processed.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    builder.items.add(entry);
                }
            }
            // A cancel keeps CANCELLED rather than being overwritten with FINISHED or FAILED.
            if (!isCancelled()) {
                state = failed ? State.FAILED : State.FINISHED;
            }
            return builder;
        }

        /**
         * m3u: each non-comment line is a track, titled by the #EXTINF line before it. pls: FileN
         * entries in order of N, titled by TitleN. Without a title the entry's own title is used.
         */
        private List<AudioItem> readPlaylist(final AudioItem entry, final String folder, final boolean pls)
                throws IOException {
            final List<AudioItem> tracks = new ArrayList<>();
            // TreeMap keeps pls entries in numeric order of N, so File10 comes after File2.
            final TreeMap<Integer, String> plsFiles = new TreeMap<>();
            final Map<Integer, String> plsTitles = new HashMap<>();
            HttpURLConnection connection = null;
            try {
                final InputStream in;
                if (entry.isRemote()) {
                    connection = (HttpURLConnection) new URL(AudioItem.normalizeUri(entry.uri)).openConnection();
                    connection.setRequestMethod("GET");
                    final int code = connection.getResponseCode();
                    // Only an exact 200 is accepted; any other code, redirects included, throws
                    // and the list is skipped.
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + " for " + entry.uri);
                    }
                    in = connection.getInputStream();
                } else {
                    in = appContext.getAssets().open(folder + "/" + entry.uri);
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    String title = null;
                    String line;
                    // Checked per line, so a cancel returns the tracks parsed up to that point.
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        line = line.trim();
                        if (pls) {
                            final int equals = line.indexOf('=');
                            if (equals < 0) {
                                continue;
                            }
                            // Lower-casing the field makes File1 and FILE1 the same; "file1" then
                            // parses N from substring(4) as 1.
                            final String field = line.substring(0, equals).trim().toLowerCase(Locale.US);
                            final String value = line.substring(equals + 1).trim();
                            try {
                                if (field.startsWith("file")) {
                                    // When N repeats, the later line wins.
                                    plsFiles.put(Integer.parseInt(field.substring(4)), value);
                                } else if (field.startsWith("title")) {
                                    plsTitles.put(Integer.parseInt(field.substring(5)), value);
                                }
                            } catch (NumberFormatException e) {
                                // Not a numbered FileN/TitleN line.
                            }
                        } else if (line.startsWith("#EXTINF")) {
                            final int comma = line.indexOf(',');
                            // Example: "#EXTINF:123,Artist - Title" gives "Artist - Title"; a line
                            // without a comma clears the pending title.
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            tracks.add(track(entry, line, title));
                            // The title applies only to the next track line.
                            title = null;
                        }
                    }
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The pls maps are empty for m3u input, so this loop only adds pls tracks, after all
            // lines have been read.
            for (Map.Entry<Integer, String> file : plsFiles.entrySet()) {
                tracks.add(track(entry, file.getValue(), plsTitles.get(file.getKey())));
            }
            return tracks;
        }

        /**
         * http(s) entries, and relative ones of a remote playlist (resolved against its url), keep
         * the entry's live type, else become REMOTE. Absolute paths are FILE; other relative
         * entries are assets of the same folder.
         */
        private static AudioItem track(final AudioItem entry, final String location, final String title)
                throws IOException {
            // An empty or missing title falls back to the title of the playlist entry itself.
            final String trackTitle = title != null && title.length() > 0 ? title : entry.title;
            final AudioItem track = new AudioItem(location, trackTitle, entry.description, null);
            if (!track.isRemote() && entry.isRemote()) {
                track.uri = new URL(new URL(AudioItem.normalizeUri(entry.uri)), location).toString();
            }
            if (track.isRemote()) {
                track.type = entry.type.isLive() ? AudioItem.Type.LIVE : AudioItem.Type.REMOTE;
            } else if (location.startsWith("/")) {
                track.type = AudioItem.Type.FILE;
            } else {
                track.type = AudioItem.Type.ASSET;
            }
            return track;
        }
    }
}
