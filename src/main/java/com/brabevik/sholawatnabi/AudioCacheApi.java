/*
 * Declares per-key setters that match AudioCacheMap's own setLength, setStatus and setDownloaded
 * signatures. The pos overload of setStatus also records a position. StatusListener receives each
 * key with its new status.
 */
package com.brabevik.sholawatnabi;

/**
 * The cache entry setters that AudioCacheService offers to the components bound to it.
 */
interface AudioCacheApi {

    /**
     * Called with the key and the status just stored.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setLength(String key, int length);

    void setStatus(String key, int pos, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setDownloaded(String key, boolean isDownloaded);
}
