package com.cyralor.tafsirjalalainterjemahanlengkap;

import android.content.Intent;

import com.cyralor.tafsirjalalainterjemahanlengkap.CacheItem.Status;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded to PATH in the state file AUDIO_CACHE_FILENAME, which is not the one that
 * <code>AudioCacheService</code> is using: in the map registered for it, else in the file's contents,
 * then writes the file. Broadcasts SAVED, ERROR or CANCELLED with the extras of the start.
 */
public class AudioCacheUpdater extends CacheWorker {

    public AudioCacheUpdater() {
        // In the foreground so the update can finish while the app is in the background.
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String action = "ERROR";
        try {
            // A registered map is changed in place, so its holder sees the download without
            // reading the file again.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = load(filename);
                }
                catch (FileNotFoundException ex) {
                    // No file yet starts an empty map, so the first download for that file creates
                    // it.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            map.setStatus(key, Status.DOWNLOADED);
            // The map is already changed here, so a cancelled update leaves a registered map
            // changed but its file unwritten.
            if (destroyed)
                action = "CANCELLED";
            else {
                save(map, filename);
                action = "SAVED";
            }
        }
        catch (IOException | RuntimeException ex) {
        }
        broadcast(action, intent, null);
    }
}
