package com.cyralor.tafsirjalalainterjemahanlengkap;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that <code>AudioCacheService</code> registered under FILENAME to that state file.
 * Broadcasts SAVED, ERROR (no map registered, or the write failed) or CANCELLED.
 */
public class AudioCacheSaver extends CacheWorker {

    public AudioCacheSaver() {
        // In the foreground so the write can finish while the app is in the background.
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "ERROR";
        // Checked before writing, so a destroyed service leaves the file as it was.
        if (destroyed)
            action = "CANCELLED";
        else if (map != null) {
            // A failed write leaves action at ERROR.
            try {
                save(map, filename);
                action = "SAVED";
            }
            catch (IOException | RuntimeException ex) {
            }
        }
        broadcast(action, intent, null);
    }
}
