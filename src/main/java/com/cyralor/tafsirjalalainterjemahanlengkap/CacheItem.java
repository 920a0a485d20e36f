package com.cyralor.tafsirjalalainterjemahanlengkap;

/**
 * One source URI of an <code>AudioCacheMap</code>. Items do not change: the map replaces an item to
 * change it, so an item handed out stays as it was read.
 */
public final class CacheItem {

    /**
     * Stored by name in state files.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** Set when the item's file is in the cache. */
    public final boolean flag;
    public final Status status;
    public final int progress;
    public final String path;

    /**
     * Package-private, so only this package builds items.
     */
    CacheItem(boolean flag, Status status, int progress, String path) {
        this.flag = flag;
        this.status = status;
        this.progress = progress;
        this.path = path;
    }

    /**
     * Gets the item of a URI that the map does not hold: not cached, READY, no progress and no path.
     */
    public static CacheItem empty() {
        // The path is an empty string, not null, so callers can use it for a URI of any kind. A
        // new item each call, so use contains to learn whether a URI is held.
        return new CacheItem(false, Status.READY, 0, "");
    }
}
