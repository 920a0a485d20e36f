package com.cyralor.tafsirjalalainterjemahanlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the services that <code>AudioCacheService</code> hands its work to. Each start is handled
 * off the main thread, one at a time, and the service stops itself when no start is left. Every
 * outcome goes back by local broadcast, as the action
 * <code>com.cyralor.tafsirjalalainterjemahanlengkap.&lt;class&gt;.broadcast.&lt;ACTION&gt;</code>
 * with all the extras of the start.
 */
abstract class CacheWorker extends IntentService {
    /**
     * Prefix of every extra key, e.g. EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.cyralor.tafsirjalalainterjemahanlengkap.extra.";
    /** Id of the notification of the workers that run in the foreground. */
    private static final int NOTIFICATION_ID = 1;

    /** Set for a service started with <code>startForegroundService</code>. */
    private final boolean foreground;
    /** Set when the service is destroyed, so work still running ends as CANCELLED. */
    volatile boolean destroyed;

    /**
     * The flag must match how callers start the service: one started with startForegroundService
     * has to call startForeground soon, or the system ends the app.
     */
    CacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    /**
     * Puts a service started with <code>startForegroundService</code> in the foreground while it
     * works, on the "audio_cache" channel of <code>AudioCacheService</code>.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start before the work is queued; repeated starts post the same
        // notification id. The channel must exist before this on Android 8 and later.
        if (foreground)
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts an outcome with the extras of the start and the given ones.
     */
    final void broadcast(String action, Intent start, Intent extras) {
        // For example com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheSaver.broadcast.SAVED,
        // named after the subclass.
        Intent intent = new Intent(getClass().getName() + ".broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The start's extras go in first, so a given extra with the same key replaces it.
        intent.putExtras(start);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads a state file into a new map.
     */
    final AudioCacheMap load(String filename) throws IOException {
        // The new map has no delete listener, so files deleted while reading go unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // openFileInput throws FileNotFoundException for a missing file, which the loader reports
        // apart from other errors.
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    /**
     * Writes a map to a state file.
     */
    final void save(AudioCacheMap map, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's contents rather than appending.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    public void onDestroy() {
        // Work of a start still in onHandleIntent goes on after this, and checks the flag to end
        // as CANCELLED.
        destroyed = true;
        super.onDestroy();
    }
}
