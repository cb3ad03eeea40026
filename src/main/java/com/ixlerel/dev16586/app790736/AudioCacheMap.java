/*
 * Most methods lock the map instance, so the service threads and the playback code can share one
 * map. The LinkedHashMap runs in access order, so every get or put moves a record to the recently
 * used end, and eviction happens inside a put once the size passes maxItems. AudioCacheLoader
 * fills a map through load, AudioCacheService keeps maps by file name, AudioService reads paths
 * and positions from the map, and save writes the same JSON shape that load reads.
 */
package com.ixlerel.dev16586.app790736;

import android.content.Context;

import com.ixlerel.dev16586.app790736.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of remote tracks, by URL, as kept in one map file in the app's files. Past its
 * size the least recently used record is dropped and its downloaded copy deleted.
 */
public class AudioCacheMap {

    /**
     * With maxItems 0, any put is evicted at once: the size becomes 1, 1 > 0, and the eldest entry
     * is the one just added, so EMPTY never holds a record.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the downloaded copies; AudioCacheService sets it when it starts.
     */
    static volatile String cacheDir = "";

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleteSuccessful);
    }

    /**
     * Both listeners are volatile because they are read outside the map's lock, in setStatus and
     * during eviction.
     */
    volatile DeleteListener deleteListener;
    volatile StatusListener statusListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order, so the eldest entry is the least
        // recently read or written URL, not the first one inserted.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs once per put. For example, with maxItems 3, a put of a fourth distinct URL
                // makes the size 4, so exactly one eldest record is removed.
                if (size() <= maxItems) {
                    return false;
                }
                final String path = eldest.getValue().path;
                // Only a record that is marked cached and has a path has its file deleted; other
                // records are dropped without touching the disk, and the listener learns whether
                // the delete succeeded.
                if (eldest.getValue().pinned && path != null) {
                    final boolean deleted = new File(path).delete();
                    final DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    String getCacheDir() {
        return cacheDir;
    }

    /**
     * A path in the cache folder for the URL's copy, keeping the URL's file extension.
     */
    String generatePath(String uri) {
        final String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
        final int dot = name.lastIndexOf('.');
        final String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        return new File(cacheDir, Integer.toHexString(uri.hashCode()) + extension).getPath();
    }

    /**
     * Creates and inserts a record for an unknown URL, so every setter adds a record, and that
     * insert may evict another record; callers must hold the lock.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * True when the map holds a record for the URL.
     */
    synchronized boolean isPending(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the record, or the default record when there is none.
     */
    synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // Returns a copy so that callers cannot change the stored record outside the lock.
        return item != null ? item.copy() : CacheItem.getDefault();
    }

    synchronized boolean isCached(String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    synchronized void setCached(String uri, boolean cached) {
        item(uri).pinned = cached;
    }

    synchronized CacheState getStatus(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * The state is changed under the lock, but the listener is called after the lock is released
     * and only when the state really changed; setting the same state again notifies no one.
     */
    void setStatus(String uri, CacheState status) {
        synchronized (this) {
            final CacheItem item = item(uri);
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized String getPath(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.path : null;
    }

    synchronized void setPath(String uri, String path) {
        final CacheItem item = item(uri);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    /**
     * Null when the URL has no path; otherwise the path with ".part" appended, for example
     * ".../1a2b.mp3.part".
     */
    String getTempPath(String uri) {
        final String path = getPath(uri);
        return path != null ? path + ".part" : null;
    }

    /**
     * Stores the playback position of the URL's track.
     */
    synchronized void setProgress(String uri, int position) {
        item(uri).position = position;
    }

    void setProgressAndStatus(String uri, int position, CacheState status) {
        setProgress(uri, position);
        setStatus(uri, status);
    }

    /**
     * Adds the other map's records, which replace this map's records for the same URLs.
     */
    void merge(AudioCacheMap other) {
        // The other map's records are copied under its lock and then put under this map's lock,
        // and the two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        final Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Reads the map file into this map. Throws FileNotFoundException when there is none.
     */
    void load(Context context, String fileName, CancelableTask task) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final InputStream in = context.openFileInput(fileName);
        try {
            final byte[] buffer = new byte[8192];
            // Reads in 8192-byte blocks and checks for cancel before each write, so a cancel stops
            // the read within one block.
            for (int n; (n = in.read(buffer)) > 0 && !task.isCancelled(); ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // A cancelled read returns before parsing and leaves this map unchanged.
        if (task.isCancelled()) {
            return;
        }
        try {
            final JSONArray array = new JSONObject(out.toString("UTF-8")).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    // Records are merged into any that this map already holds. A missing url,
                    // state or cached value, or an unknown state name, becomes an IOException, and
                    // records read before the bad one stay in the map.
                    final CacheItem item = item(o.getString("url"));
                    item.state = CacheState.valueOf(o.getString("state"));
                    item.pinned = o.getBoolean("cached");
                    item.position = o.optInt("position");
                    if (o.has("path")) {
                        // setPath is synchronized too; the lock is reentrant, so calling it while
                        // already holding the lock is allowed.
                        setPath(o.getString("url"), o.getString("path"));
                    }
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache map: " + fileName, e);
        }
    }

    /**
     * Writes this map to the map file, unless the task is cancelled first.
     */
    void save(Context context, String fileName, CancelableTask task) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            // The JSON is built under the lock, and the file is written only after the lock is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    // putOpt leaves out a null path, which matches the has("path") check in load.
                    array.put(new JSONObject()
                            .put("url", entry.getKey())
                            .put("state", item.state.name())
                            .put("cached", item.pinned)
                            .put("position", item.position)
                            .putOpt("path", item.path));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (task.isCancelled()) {
            return;
        }
        final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(("{\"items\":" + array + "}").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
