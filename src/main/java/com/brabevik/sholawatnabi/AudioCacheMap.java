/*
 * Keeps a download URI to CacheItem index in an access-ordered LinkedHashMap, so that each get,
 * each put and each new entry moves a key to the end. When a put makes the map one entry larger
 * than its size, the least recently used entry is removed. If that entry's file was downloaded,
 * the file is deleted by a DeleteFileTask, and the deleteCallback set at that moment is told the
 * result. Every public read and write is synchronized on the map. Getters work on copies, and
 * setters create a missing entry before changing it.
 */
package com.brabevik.sholawatnabi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: download URI to CacheItem. It holds at most its size; one entry more
 * evicts the least recently used one, whose downloaded file is then deleted. The saver, loader and
 * updater keep it in an app file as text, one entry a line.
 */
final class AudioCacheMap {

    interface DeleteCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * With size 0, every put removes the eldest entry again straight away.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, because it is read on the main thread when a deletion completes and may be set
     * from another thread.
     */
    volatile DeleteCallback deleteCallback;
    /**
     * Invoked inside setStatus while the map's lock is held, on the thread that changed the
     * status.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // access order: the first entry is the least recently used
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by LinkedHashMap after each put, so this runs under the caller's lock.
                // For example, with size 3 the fourth distinct key makes size() 4, and the least
                // recently accessed key is removed.
                if (size() <= size) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Files that are not downloaded, or that have an empty path, are left alone, and no callback
     * fires for them.
     */
    private void evict(final String key, CacheItem item) {
        if (item.downloaded && item.path.length() > 0) {
            final String path = item.path;
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public void onComplete(boolean deleted) {
                    // Read when the deletion finishes, not when it starts, so a callback set or
                    // cleared in between is the one that counts.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDelete(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * A missing key gets a default CacheItem, which is put into the map and can evict another
     * entry.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns a copy, so callers never change the stored item. A missing key yields the defaults:
     * empty path, READY, not downloaded, 0 and 0.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Unsynchronized here, yet it reads through the synchronized getItem.
     */
    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The listener hears of the change only after it is stored, and it is called even when the
     * status did not change.
     */
    synchronized void setStatus(String key, CacheItem.Status status) {
        entry(key).status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The lock is reentrant, so the nested setStatus call keeps the position and status update
     * atomic for other callers.
     */
    synchronized void setStatus(String key, int pos, CacheItem.Status status) {
        entry(key).pos = pos;
        setStatus(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    synchronized void setLength(String key, int length) {
        entry(key).length = length;
    }

    synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * For a missing key the path is empty, so the result is an empty name.
     */
    String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.brabevik.sholawatnabi/audio").getPath();
    }

    /**
     * Uses the key's last URI path segment as the file name. For example, a key ending in
     * /audio/track.mp3 maps to track.mp3 under getDirectory().
     */
    String createPath(String key) {
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getPath();
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    void merge(AudioCacheMap other) {
        // Copies the other map's entries under its own lock and inserts them under this lock
        // afterwards, so the two locks are never held together.
        Map<String, CacheItem> others = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                others.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                // Keys this map already has keep their own values. New keys are added in the other
                // map's order, and adding them may evict entries.
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * Reads the app file fileName into this map, least recently used entry first: key, path,
     * status, downloaded, length and pos, separated by tabs.
     */
    void read(Context context, String fileName) throws IOException {
        // Read errors leave every line before the bad one in the map.
        BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // The limit -1 keeps trailing empty fields, so a line with an empty last value
                // still has 6 fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 6) {
                    throw new IOException("Malformed audio cache entry: " + line);
                }
                CacheItem item = new CacheItem();
                item.path = fields[1];
                // valueOf throws IllegalArgumentException for a name that is not a Status
                // constant, and parseInt throws NumberFormatException, which is a subclass of it.
                item.status = CacheItem.Status.valueOf(fields[2]);
                item.downloaded = Boolean.parseBoolean(fields[3]);
                item.length = Integer.parseInt(fields[4]);
                item.pos = Integer.parseInt(fields[5]);
                // Locks once per entry rather than around the whole file, so other callers can use
                // the map between lines.
                synchronized (this) {
                    items.put(fields[0], item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes in access order, least recently used first, so read() rebuilds the same order and the
     * same eviction candidates. A tab or newline in a key or path would break the line format.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.write(e.getKey() + '\t' + item.path + '\t' + item.status + '\t' + item.downloaded
                        + '\t' + item.length + '\t' + item.pos + '\n');
            }
        } finally {
            out.close();
        }
    }
}
