package com.cyralor.tafsirjalalainterjemahanlengkap;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the state file FILENAME into a new map and registers it with
 * <code>AudioCacheService.putCache</code> before it broadcasts LOADED; otherwise broadcasts
 * FILE_NOT_FOUND, ERROR or CANCELLED. MERGE_AND_DELETE goes back with every broadcast.
 */
public class AudioCacheLoader extends CacheWorker {

    /**
     * Not in the foreground: a load writes no file, so it may end with its service without losing
     * anything.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String action;
        try {
            AudioCacheMap map = load(filename);
            // A map read after the service was destroyed is not registered, and the start ends as
            // CANCELLED.
            if (destroyed)
                action = "CANCELLED";
            else {
                AudioCacheService.putCache(filename, map);
                action = "LOADED";
            }
        }
        catch (FileNotFoundException ex) {
            action = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException ex) {
            action = "ERROR";
        }
        broadcast(action, intent, null);
    }
}
