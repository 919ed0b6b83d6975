/*
 * Holds the mutable state of one cache key. AudioCacheMap gets and sets its fields directly and
 * hands out copies.
 */
package com.brabevik.sholawatnabi;

/**
 * One entry of an AudioCacheMap: where the downloaded file is, how far it got and whether it is
 * complete.
 */
final class CacheItem {

    /**
     * The constant names are written to the cache file and read back with valueOf, so renaming one
     * makes older files fail to load.
     */
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    Status status = Status.READY;
    boolean downloaded;
    int length;
    int pos;

    /**
     * Gives the same defaults that a key absent from the map reports: empty path, READY, not
     * downloaded, length 0 and pos 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field. Path is an immutable String, so sharing it is enough.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.status = status;
        item.downloaded = downloaded;
        item.length = length;
        item.pos = pos;
        return item;
    }
}
