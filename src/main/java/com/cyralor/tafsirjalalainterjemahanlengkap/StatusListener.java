package com.cyralor.tafsirjalalainterjemahanlengkap;

/**
 * Hears the status changes of the items of an <code>AudioCacheMap</code>.
 */
public interface StatusListener {
    /**
     * Called on the thread that set the status, outside the map's lock, and only when the status
     * differs from the old one.
     */
    void onStatusChanged(String uri, CacheItem.Status status);
}
