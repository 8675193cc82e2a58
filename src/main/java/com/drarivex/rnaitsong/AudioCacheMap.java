package com.drarivex.rnaitsong;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by track uri, in access order and bounded by capacity: when an entry is
 * added beyond it, the least recently used one is dropped, its file deleted and the
 * evictionListener told. Methods are synchronized because the cache service, its worker services
 * and the activity's PlaylistCacheTask use a map from different threads. Listeners are called
 * outside the lock, except on eviction, which happens inside the put.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onEvicted(String key, String path, boolean evicted);
    }

    /** Shared placeholder for "no map"; never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheStatusListener.StatusCallback statusListener;
    public volatile EvictionListener evictionListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                evict(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    /**
     * A missing file counts as deleted; only a file that stays on disk is reported as not evicted.
     */
    private void evict(final String key, final String path) {
        boolean deleted = true;
        if (path != null && path.length() > 0) {
            File file = new File(path);
            deleted = !file.exists() || file.delete();
        }
        EvictionListener listener = evictionListener;
        if (listener != null)
            listener.onEvicted(key, path, deleted);
    }

    /** The entry for key, created with status NONE when missing. Caller holds the lock. */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setItemStatus(final String key, final CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        CacheStatusListener.StatusCallback listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
    }

    public void setItemStatusAt(final String key, final int position, final CacheItem.Status status) {
        synchronized (this) {
            item(key).position = position;
        }
        setItemStatus(key, status);
    }

    public synchronized void setItemSize(final String key, final int size) {
        item(key).size = size;
    }

    public synchronized void setItemFlag(final String key, final boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setItemPath(final String key, final String path) {
        item(key).path = path != null ? path : "";
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.drarivex.rnaitsong/audio_cache";
    }

    /** The name of the entry's file without its directory, "" when there is none. */
    public String getCacheFileName(final String key) {
        String path = getCachePath(key);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public synchronized String getCachePath(final String key) {
        CacheItem item = items.get(key);
        return item != null && item.path != null ? item.path : "";
    }

    /**
     * The MD5 of the uri in hex, so each uri gets its own file, plus the extension of the uri's
     * last path segment. Example: "http://host/a/song.mp3?x=1" gives "<dir>/<32 hex digits>.mp3".
     */
    public String createCachePath(final String uri) {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0)
            name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";

        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8")))
                hex.append(String.format("%02x", b & 0xff));
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Java platform has MD5 and UTF-8
            throw new IllegalStateException(e);
        }
        return getDirectory() + "/" + hex + extension;
    }

    public synchronized boolean isAvailable(final String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(final String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.path != null && item.path.length() > 0;
    }

    /** A copy of the entry, so the caller reads it without holding the lock. */
    public synchronized CacheItem getCacheItem(final String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(final String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Copies other's entries into this map. For a key in both, other's entry wins unless only this
     * map's entry is pinned, so a downloaded file is never forgotten.
     */
    public void mergeFrom(final AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || entry.getValue().pinned || !mine.pinned)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the JSON written by write into map, least recently used entry first. A missing file
     * throws FileNotFoundException, unreadable or malformed content an IOException.
     */
    static synchronized void read(final File file, final AudioCacheMap map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            synchronized (map) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.status = CacheItem.Status.valueOf(json.getString("status"));
                    item.path = json.optString("path", "");
                    item.pinned = json.optBoolean("pinned");
                    item.size = json.optInt("size");
                    item.position = json.optInt("position");
                    map.items.put(json.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + file, e);
        }
    }

    /**
     * Writes map as {"items":[{"key","status","path","pinned","size","position"}, ...]}.
     * Synchronized with read, so the saver and updater services never interleave on one file.
     */
    static synchronized void write(final File file, final AudioCacheMap map) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (map) {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("status", item.status.name())
                            .put("path", item.path)
                            .put("pinned", item.pinned)
                            .put("size", item.size)
                            .put("position", item.position));
                }
            }
            byte[] bytes = new JSONObject().put("items", array).toString().getBytes("UTF-8");
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write audio cache file " + file, e);
        }
    }
}
