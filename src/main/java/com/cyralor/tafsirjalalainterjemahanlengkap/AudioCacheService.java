package com.cyralor.tafsirjalalainterjemahanlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheMap.DeleteListener;
import com.cyralor.tafsirjalalainterjemahanlengkap.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the active AudioCacheMap and coordinates work done by other services:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader persist and restore state
 * files, and AudioCacheUpdater records downloads that belong to another state file. Every outcome
 * is reported back to clients through local broadcasts.
 */
public class AudioCacheService extends Service implements CacheBroadcaster{
    LocalBroadcastManager broadcaster;
    String currentFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener externalStatusListener;
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented by each download that startDownload hands to FileDownloader, and decremented by
     * onDownloadFinished. The service leaves the foreground state only when this count reaches
     * zero.
     */
    private int foregroundCount;
    /**
     * Name of a state file waiting to be loaded. The saver receiver loads it once the current save
     * ends, whether that save succeeds, is cancelled or fails.
     */
    private String queuedFilename = "";
    private String savingFile;
    private String loadingFile;
    /**
     * Shared by every instance and keyed by state filename. startSaver registers the map here
     * before starting the saver, which receives only the filename. mergeAndDelete reads a loaded
     * map back from here by its filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set only when the saver confirms the file that this service is currently saving, to the time
     * that save started (savingTime), so a change made while it runs still counts as unsaved.
     */
    private long lastSaveTime;
    private long savingTime;
    /**
     * The cache counts as changed when this is later than lastSaveTime. For example, a change at
     * 1300 ms after a save at 1200 ms is unsaved, while a change at 1000 ms is already covered.
     */
    private long lastChangeTime;

    static int getDefaultCacheSize() { return 1024; }

    private DeleteListener deleteListener = new DeleteListener() {
        @Override
        public final void onDeleteFinished(String fileUri, String filePath, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(fileUri, filePath);
            }
            else{
                broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * This initializer runs before onCreate, so the status listener is attached there rather than
     * here.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, Status status) {
            // Any status change marks the cache as changed, so the next conditional save writes
            // it.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the status change to other clients
            Intent intent = new Intent();
            intent.setAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.STATUS", status.name());
            intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILE", uri);
            broadcaster.sendBroadcast(intent);

            // Notify the status change listener if present
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Shows a notification for a foreground operation.
     * @param notification Notification to show.
     */
    private void showForegroundNotification(Notification notification) {

        // Show the notification (while incrementing the foreground count)
        foregroundCount += 1;
        // The notification id stays the same on every call, so repeated downloads and the progress
        // updates replace a single notification instead of stacking new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts the <code>AudioCacheUpdater</code> service to update the audio cache with the
     * specified downloaded audio file.
     * @param filename Current audio cache filename.
     * @param fromUri Source URI for the downloaded audio file.
     * @param toPath Destination path for the downloaded audio file.
     * @param intent Original intent starting the download.
     */
    private void startUpdater(String filename, String fromUri, String toPath, Intent intent) {

        // Safety check
        if (filename == null || filename.isEmpty() ||
                fromUri == null || fromUri.isEmpty() ||
                toPath == null || toPath.isEmpty())
            return;

        // Prepare the updater intent, carrying over the extras of the original intent
        Intent updaterIntent = new Intent("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // The original extras are copied first, so the explicit extras below overwrite any keys
        // with the same names.
        if (intent != null)
            updaterIntent.putExtras(intent.getExtras());

        // Add extras to run the updater
        updaterIntent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.KEY", fromUri);
        updaterIntent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.PATH", toPath);

        // Start the service
        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
    }

    /**
     * Puts the specified <code>AudioCacheMap</code> into the audio cache map list.
     * @param filename Filename of the cache map.
     * @param cache Cache to put.
     */
    public static void putCache(String filename, AudioCacheMap cache) {

        // Safety check: file to cache mapping cannot be empty
        if (filename == null)
            return;
        else if (filename.length() <= 0)
            return;

        // Put the cache map into the map list
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps == null)
            return;
        else if (cache != null)
            cacheMaps.put(filename, cache);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Marks the specified file as not found in the service's shared preferences.
     * @param context Application <code>Context</code>.
     * @param filename Filename for the cache file.
     */
    private static void markNotFound(Context context, String filename) {

        // Safety checks
        if (filename == null)
            return;
        else if (filename.length() <= 0)
            return;

        // Get the shared preferences of the service
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (pref == null)
            return;

        // Set the flag for the file
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
            return;
        // One flag per state file, stored under "notfound_" followed by the filename.
        editor.putBoolean("notfound_" + filename, true);
        // apply() writes asynchronously, so the flag may not yet be on disk when this method
        // returns.
        editor.apply();
    }

    /**
     * Starts a cache saver service for the specified file and cache map.
     * @param filename Filename, without path, of the persisted state file.
     * @param cache Cache map for the specified filename.
     */
    private void startSaver(String filename, AudioCacheMap cache) {

        // Safety checks: filename must not be null/empty and the cache map must not be null; also,
        // the specified file should not already be saved or being saved
        if (filename == null)
            return;
        else if (filename.length() <= 0)
            return;
        else if (cache == null)
            return;
        else if (filename.equals(savingFile))
            return;

        // Prepare the intent
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME", filename);
        // The saver is given only the filename, so the map must be registered under that name
        // before the saver starts.
        putCache(filename, cache);

        // Start the cache saver service for the current cache
        savingFile = filename;
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Gets the <code>AudioCacheMap</code> for the specified state filename.
     * @param filename Filename of the cache state file.
     * @return Returns the <code>AudioCacheMap</code> for the specified file name.
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, and also when no map has been registered yet.
        return (filename != null && filename.length() > 0 && cacheMaps != null) ?
                cacheMaps.get(filename) : null;
    }

    /**
     * Merges the source audio cache map identified by the specified filename to audio cache map
     * we're using, and deletes the source state file.
     * @param filename Filename for the cache map for which merge will be performed.
     * @return Returns <code>true</code> if the source audio cache map is successfully merged to
     * our current map; <code>false</code> otherwise.
     */
    private boolean mergeAndDelete(String filename) {

        // Safety checks: filename must not be null/empty; the filename must be different from the
        // one that we're currently using
        if (filename == null)
            return false;
        else if (filename.length() <= 0)
            return false;
        else if (filename.equals(currentFilename))
            return false;

        // Safety check: cannot merge null maps or maps that we don't have
        AudioCacheMap source = getCache(filename);
        if (source == null)
            return false;

        // Set up the source map and merge it with our current one
        if (source != null) {
            // The listeners are rewired so that status and delete events from the adopted map
            // reach this service.
            source.deleteListener = deleteListener;
            source.statusListener = internalStatusListener;
            // Items from the current map are merged into the loaded map. The loaded map then
            // replaces the current one and is registered under the current filename, not the
            // source filename.
            if (source != cache && cache != null)
                source.merge(cache);
            cache = source;
            putCache(currentFilename, cache);
        }

        // Delete the source file
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            // The result of the delete is ignored. The source is marked as not found below,
            // whatever the outcome.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onFinished(boolean succeeded) {

                }
            });
            task.execute(path);
        }

        // Mark the filename as not found
        markNotFound(this, filename);

        // Remove the name from the list of available states
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            cacheMaps.remove(filename);

        // Return true to indicate we completed successfully
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Start method
        if (action.equals("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.action.START")); // *** Currently no implementation

        // Save cache method
        else if (action.equals("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME");
            // A missing or empty filename falls back to the current state file. If both are empty,
            // saveCache does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            // Save the cache only if it's changed since the last save, if the
            // ONLY_IF_CHANGED flag is set
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the save runs even when nothing has changed.
            if (!onlyIfChanged || isCacheChanged())
                saveCache(filename);
        }

        // Load cache method
        else if (action.equals("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME");
            // Uses the same fallback as the save branch. An empty result makes loadCache return
            // without loading.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadCache(filename);
        }

        // Set item flag method
        else if (action.equals("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.action.SET_ITEM")); // *** Currently no implementation

        // Download method
        else if (action.equals("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.AUTOPLAY", false);
            PendingIntent pendingIntent =
                    intent.getParcelableExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        }

        // Delete method
        else if (action.equals("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI");
            deleteCached(fromUri);
        }

        // Run in non-sticky mode
        return START_NOT_STICKY;
    }

    public final boolean downloadFile(String fromUri) { return startDownload(fromUri, false, false, null);
    }

    public final boolean deleteCached(final String fromUri) {

        // Safety checks
        if (cache == null)
            return false;
        else if (fromUri == null)
            return false;
        else if (fromUri.length() <= 0)
            return false;

        // Is the item cached?
        if (!cache.isCached(fromUri))
            return false;

        // Get the cached path and delete it
        final String path = cache.getPath(fromUri);
        // An item that is cached but has no path counts as handled. Its flag and status are left
        // as they are.
        if (path == null)
            return true;
        else if (path.length() <= 0)
            return true;
        File file = new File(path);
        // The file is deleted asynchronously. The flag and status are reset only when the delete
        // succeeds, and a failed delete sends an error broadcast instead.
        if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onFinished(boolean succeeded) {
                    if (succeeded) {
                        cache.setFlag(fromUri, false);
                        cache.setStatus(fromUri, Status.READY);
                        broadcastDeleted(fromUri, path);
                    }
                    else
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            });
            task.execute(path);
        }
        else {
            // When the file is already gone from disk, the item is reset at once and no DELETED
            // broadcast is sent.
            cache.setFlag(fromUri, false);
            cache.setStatus(fromUri, Status.READY);
        }

        // Return true to indicate we successfully handled the deletion
        return true;
    }

    /**
     * Switch caches for the specific audio cache filename.
     * @param filename Current file name for the cache.
     * @param merge If set to <code>true</code>, older cache items will be merged with the new
     * cache map.
     */
    final void switchCache(String filename, boolean merge) {
        // With no registered map, a new empty map is created and registered, and loading of the
        // persisted state is started. Its contents arrive later through the LOADED broadcast.
        AudioCacheMap switchTo = getCache(filename);
        if (switchTo == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = internalStatusListener;
            putCache(filename, cache);
            loadCache(filename);
        }
        else{

            // Set up the listeners
            switchTo.deleteListener = deleteListener;
            switchTo.statusListener = internalStatusListener;

            // If not merging, or if the switchTo cache is the same as ours, we have nothing to
            // merge but simply switch to it
            if (!merge ||
                cache == null ||
                switchTo == cache) {
                cache = switchTo;
                currentFilename = filename;
                return;
            }

            // Merge the items of our current cache and switch
            switchTo.merge(cache);
            cache = switchTo;
        }

        // Set the cache filename as current
        currentFilename = filename;
    }

    /**
     * Loads a persisted state into the <code>AudioCacheMap</code>.
     * @param filename Filename of the persisted state. If the file is found, its contents will be
     * loaded onto the specified map.
     */
    final void loadCache(String filename) {

        // Safety checks: filename must not be null/empty; also, the specified file should not
        // already be loading
        if (filename == null)
            return;
        else if (filename.length() <= 0)
            return;
        else if (filename.equals(loadingFile))
            return;

        // Start the cache loader service
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME", filename);
        // Set before the loader starts, so a duplicate request for the same file is rejected. It
        // is cleared when the loader reports a result for that file.
        loadingFile = filename;
        // Unlike the saver and the updater, the loader is started as an ordinary service, not as a
        // foreground service.
        startService(intent);

        // If ths filename was in the queue and we're already loading, reset the queue filename
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    /**
     * Saves the current <code>AudioCacheMap</code> to the specified persisted state filename.
     * @param filename Filename of the persisted state.
     */
    final void saveCache(String filename) {

        // Start the cache saver
        // startSaver rejects a null map, so this does nothing after onDestroy has cleared the
        // cache.
        startSaver(filename, cache);
    }

    /**
     * Saves the <code>AudioCacheMap</code> to the current persisted filename only if there are
     * changes since the last save.
     */
    private void saveCacheIfChanged() {
        if (isCacheChanged())
            startSaver(currentFilename, cache);
    }

    /**
     * Sets the progress bytes for the specified <code>AudioCache</code> item.
     * @param key Key of the item to update.
     * @param progressBytes Progress bytes/
     */
    public final void setItemProgress(String key, int progressBytes) {
        if (cache != null)
            cache.setProgress(key, progressBytes);
    }

    /**
     * Sets the progress bytes and status for the specified <code>AudioCache</code> item.
     * @param key Key of the item to update.
     * @param progressBytes Progress bytes.
     * @param status New status to set.
     */
    public final void setItemProgressStatus(String key, int progressBytes, Status status) {
        if (cache != null)
            cache.setProgressStatus(key, progressBytes, status);
    }

    /**
     * Sets the status of the specified <code>AudioCache</code> item.
     * @param key Key of the item to update.
     * @param status New status to set.
     */
    public final void setItemStatus(String key, Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    /**
     * Sets the flag of the specified <code>AudioCache</code> item.
     * @param key Key of the item to update.
     * @param value Value to set.
     */
    public final void setItemFlag(String key, boolean value) {
        if (cache != null)
            cache.setFlag(key, value);
    }

    /**
     * Starts a download.
     * @param fromUri URI of the audio file to download.
     * @param overwrite Overwrites the file if it's already present in cache.
     * @param autoplay Autoplays the file when download is complete.
     * @param autoplayIntent Intent to send to the autoplay receiver.
     * @return Returns <code>true</code> if the download was started successfully;
     * <code>false</code> otherwise.
     */
    public final boolean startDownload(
            String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {

        // Check if the request has already been added to the list of pending requests:
        // return an immediate success if it has
        if (isPending(fromUri))
            return true;

        // Safety checks
        if (cache == null)
            return false;
        else if (fromUri == null)
            return false;
        else if (fromUri.length() <= 0)
            return false;

        // Check if the file is already in the cache
        if (!overwrite && cache.isCached(fromUri)) {

            // If the cached file exists, set the status to READY and broadcast ALREADY_IN_CACHE;
            // otherwise, download it again
            String path = cache.getPath(fromUri);
            if (new File(path).exists()) {
                cache.setStatus(fromUri, Status.READY);
                broadcastAlreadyInCache(fromUri, path);

                // Return validation that we performed the requested operation in full
                return true;
            }
        }

        // Abort if network is not available
        if (!ConnectivityUtil.isNetworkAvailable())
            return false;

        // Set status to queued
        cache.setStatus(fromUri, Status.QUEUED);

        // Ensure that the directories exist
        new File(cache.getDirectory()).mkdirs();

        // Generate the destination path for the download
        String toPath = cache.generatePath(fromUri);
        // The path is stored before the downloader starts, so the item already has its destination
        // while the download is queued.
        cache.setPath(fromUri, toPath);

        // Start the download
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.AUTOPLAY", autoplay);
        // The downloader returns this filename in its broadcasts. The receiver uses it to tell
        // downloads for the current state file apart from downloads for other state files.
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The downloader is always told not to overwrite. The overwrite argument only controls
        // whether the cache-hit shortcut above is skipped.
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.OVERWRITE", false);
        ArrayList<String> list = new ArrayList<String>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.UNACCEPTABLE_MIME_TYPES", list);

        // Show the notification (while incrementing the foreground count)
        showForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());
        startService(intent);

        // Add the URL to the list of pending requests
        addPendingUrl(fromUri);

        // Return success
        return true;
    }

    public final CacheItem getCacheItem(String uri) {
        // Without a cache, every accessor below returns an empty value and never null, except
        // where the map itself returns null.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final boolean isItemPresent(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    public final boolean isItemCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    public final String getItemPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    public final String getItemFilename(String uri) {
        return cache != null ? cache.getFilename(uri) : "";
    }

    /**
     * Adds the specified URI to the list of pending downloads.
     * @param uri Source URI to add.
     */
    private void addPendingUrl(String uri) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(uri);
    }

    /**
     * Removes the specified URI from the list of pending downloads.
     * @param uri Source URI to remove.
     */
    private void removePendingUrl(String uri) {
        if (pendingUrls != null) {
            pendingUrls.remove(uri);

            // If the pending URLs list is empty, just set it to null
            if (pendingUrls.isEmpty())
                pendingUrls = null;
        }
    }

    /**
     * Checks if the specified URI is in the list of pending downloads.
     * @param uri Source URI to check.
     */
    final boolean isPending(String uri) {
        return
            pendingUrls != null &&
            uri != null &&
            pendingUrls.contains(uri);
    }

    /**
     * Called when a download finishes. This method reduces the foreground notification count,
     * saves data if required, and leaves the foreground state.
     */
    private void onDownloadFinished() {

        // Reduce notification count
        foregroundCount -= 1;

        // If the foreground notification count has reached zero, save the cache if there are
        // changes pending and leave the foreground state
        if (foregroundCount <= 0) {
            // The count is clamped at zero, so extra finish events cannot drive it negative and
            // upset later increments.
            foregroundCount = 0;
            // Changes are saved before the notification is removed, while the service is still in
            // the foreground.
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Checks if the audio cache has changed after the last save.
     * @return Returns <code>true</code> if changes have been made since the last save;
     * <code>false</code> otherwise.
     */
    private boolean isCacheChanged() { return lastChangeTime > lastSaveTime; }

    /**
     * The builder is created once and reused. Progress and content text set on one notification
     * carry over to the next, which is why startDownload clears the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        // Create the notification builder
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        // Return the notification builder
        return notificationBuilder;
    }

    /**
     * Extracts the file name from the specified path.
     * @param path Path of the file to get the name from.
     * @return Returns the file name portion of the specified path.
     */
    static String fileNameOf(String path) {
        if (path == null)
            return "";

        // Only the text after the last separator is kept. "/a/b/c.mp3" gives "c.mp3" and
        // "a\\b.mp3" gives "b.mp3". A path with no separator is returned whole.
        int idx = path.lastIndexOf('/');
        if (idx < 0)
            idx = path.lastIndexOf('\\');
        if (idx >= 0)
            path = path.substring(idx + 1);

        return path;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Get notification manager
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Starting at API level 26, we now need to set up notification channels before displaying
        // and notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id passed to the notification builder,
            // or notifications cannot be shown on API 26 and later.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Set up the cache
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cache.statusListener = internalStatusListener;

        // Set up the downloader receiver
        if (downloaderReceiver == null) {

            // Set the intents to watch
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyralor.tafsirjalalainterjemahanlengkap.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyralor.tafsirjalalainterjemahanlengkap.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyralor.tafsirjalalainterjemahanlengkap.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyralor.tafsirjalalainterjemahanlengkap.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyralor.tafsirjalalainterjemahanlengkap.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the broadcast receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Set up the saver receiver
        if (saverReceiver == null) {

            // Set the intents to watch
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the broadcast receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Any save or load state left from earlier is cleared when the receivers are
                // registered.
                savingFile = "";
            }
        }

        // Set up the loader receiver
        if (loaderReceiver == null) {

            // Set the intents to watch
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the broadcast receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        // Set up the updater receiver
        if (updaterReceiver == null) {

            // Set the intents to watch
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the broadcast receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the receivers and save the state before ending
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before the cache is cleared below, because saveCacheIfChanged saves the
        // current cache.
        saveCacheIfChanged();
        if (cache != null) {
            // The listeners are detached, so a map that is still held in the shared map no longer
            // calls back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Handles broadcasts from FileDownloader. A download counts as this service's when its state
     * filename is the current one or when its URI is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check if the download is for us (we have the same audio cache filename)
            String filename = intent.getStringExtra(
                    "com.cyralor.tafsirjalalainterjemahanlengkap.extra.AUDIO_CACHE_FILENAME");
            boolean ours =
                    filename != null &&
                    filename.equals(currentFilename);

            // Download is in progress
            if ("com.cyralor.tafsirjalalainterjemahanlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // Safety check
                String fromUri = intent.getStringExtra(
                        "com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Do we own the file?
                if (!ours &&
                    !cache.contains(fromUri))
                    return;

                // Set the status to downloading and add the URI to the pending list
                String toPath = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.TO_PATH");
                cache.setStatus(fromUri, Status.DOWNLOADING);
                // Adding the URI here also covers downloads that were not started through
                // startDownload.
                addPendingUrl(fromUri);

                // Create an intent to broadcast the reponse
                Intent downloaderIntent = new Intent();
                downloaderIntent.setAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.DOWNLOADING");
                downloaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderIntent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.TO_PATH", toPath);

                // Broadcast the received result so the UI can update accordingly.
                broadcaster.sendBroadcast(downloaderIntent);
            }

            // Request was successfully completed
            if ("com.cyralor.tafsirjalalainterjemahanlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Safety check
                String fromUri = intent.getStringExtra(
                        "com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Do we own the file?
                if (ours ||
                    cache.contains(fromUri)) {

                    // Flag the item as available and set its status to downloaded
                    String toPath = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.TO_PATH");
                    cache.setFlag(fromUri, true);
                    cache.setStatus(fromUri, Status.DOWNLOADED);

                    // If we were requested to perform an autoplay, broadcast the autoplay intent here
                    boolean autoplay = intent.getBooleanExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Only update the queue if the download is ours or was pending
                    boolean updateQueue = ours || isPending(fromUri);
                    removePendingUrl(fromUri);

                    // Create an intent to broadcast the reponse
                    Intent downloaderIntent = new Intent();
                    downloaderIntent.setAction(
                            "com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.DOWNLOADED");
                    downloaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaderIntent.putExtra(
                            "com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI", fromUri);
                    downloaderIntent.putExtra(
                            "com.cyralor.tafsirjalalainterjemahanlengkap.extra.TO_PATH", toPath);

                    // Broadcast the received result so the UI can update accordingly.
                    broadcaster.sendBroadcast(downloaderIntent);

                    // Update the queue
                    if (updateQueue)
                        onDownloadFinished();
                }

                // The file was downloaded for another cache map: launch cache updater service
                if (!ours) {
                    String toPath = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.TO_PATH");
                    startUpdater(filename, fromUri, toPath, intent);
                }
            }

            // Progress was reported
            if ("com.cyralor.tafsirjalalainterjemahanlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Safety check
                String fromUri = intent.getStringExtra(
                        "com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Do we own the file?
                if (!ours &&
                    !cache.contains(fromUri))
                    return;

                // Get the progress bytes, total bytes, filename, and the file path
                long progressBytes = intent.getLongExtra(
                        "com.cyralor.tafsirjalalainterjemahanlengkap.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra(
                        "com.cyralor.tafsirjalalainterjemahanlengkap.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.TO_PATH");
                // Progress is shown only in the notification. The cache item's progress is not
                // updated here.
                String localFilename = toPath != null ? fileNameOf(toPath) : "";

                // Display progress
                Notification notification = getNotificationBuilder()
                    .setProgress((int) totalBytes, (int) progressBytes, false)
                    .setContentText(localFilename)
                    .build();
                notificationManager.notify(
                    R.id.audio_download_notification,
                    notification);
            }

            // Request was cancelled
            if ("com.cyralor.tafsirjalalainterjemahanlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Safety check
                String fromUri = intent.getStringExtra(
                        "com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Do we own the file?
                if (!ours &&
                    !cache.contains(fromUri))
                    return;

                // Mark the item as cancelled
                cache.setStatus(fromUri, Status.CANCELLED);

                // Only update the queue if the download is ours or was pending
                boolean updateQueue = ours || isPending(fromUri);
                removePendingUrl(fromUri);

                // Update the queue
                if (updateQueue)
                    onDownloadFinished();
            }

            // Request caused an error
            if ("com.cyralor.tafsirjalalainterjemahanlengkap.FileDownloader.broadcast.ERROR".equals(action)) {

                // Safety check
                String fromUri = intent.getStringExtra(
                        "com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Do we own the file?
                if (!ours &&
                    !cache.contains(fromUri))
                    return;

                // Update status of the item to ERROR
                cache.setStatus(fromUri, Status.ERROR);

                // The downloader service may include an error message that we could use
                // to inform the user of the error
                String errorMessage = intent.getStringExtra(
                        "com.cyralor.tafsirjalalainterjemahanlengkap.extra.ERROR_MESSAGE");
                // A message from the downloader is sent in the FILE extra. Without a message, the
                // generic empty error is sent instead.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILE", errorMessage);
                    broadcaster.sendBroadcast(errorIntent);
                }
                else
                    broadcastError();

                // Only update the queue if the download is ours or was pending
                boolean updateQueue = ours || isPending(fromUri);
                removePendingUrl(fromUri);

                // Update the queue
                if (updateQueue)
                    onDownloadFinished();
            }
        }
    }

    /**
     * Broadcast receiver that listens to the <code>AudioCacheSaver</code> service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handles saved keys files
            if ("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME");
                // Results for any file other than the one being saved are ignored, so stray saver
                // broadcasts cannot clear savingFile.
                if (filename == null || !filename.equals(savingFile))
                    return;

                // Recording the save's start time makes isCacheChanged false until a status change
                // made after the save started.
                lastSaveTime = savingTime;

                // Broadcast the saved cache to other clients
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.SAVED");
                serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                serviceIntent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME", filename);
                broadcaster.sendBroadcast(serviceIntent);

                // Reset the saving file so another operation can proceed
                savingFile = "";

                // If there is a queued filename, load it
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    // A load that was queued behind this save starts now. This is the same in all
                    // three outcome branches.
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }

            // Handles cancelled saves
            else if ("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                broadcastCancelled(filename);

                // Reset the saving file so another operation can proceed
                savingFile = "";

                // If there is a queued filename, load it
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }

            // Handles saving errors
            else if ("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                broadcastError();

                // Reset the saving file so another operation can proceed
                savingFile = "";

                // If there is a queued filename, load it
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Broadcast receiver that listens to the <code>AudioCacheLoader</code> service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handles loaded keys files
            if ("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;

                // If the request was to merge and delete the loaded keys file, do the merge
                // and delete here and then halt the broadcast
                if (intent.getBooleanExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.MERGE_AND_DELETE", false)) {
                    // A merge-and-delete load is handled separately and does not switch the
                    // current state file. LOADED is broadcast only when the merge succeeds.
                    if (mergeAndDelete(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }

                // Swich to the newly loaded map
                if (filename.equals(currentFilename)) {
                    // Merging keeps items added while the load was running.
                    switchCache(filename, true);
                    if (filename.equals(queuedFilename))
                        queuedFilename = "";

                    // Mark the cache as changed since the last save
                    lastChangeTime = System.currentTimeMillis();

                    // Notify clients about the newly loaded cache
                    broadcastLoaded(filename);

                    // Reset the loading file so another operation can proceed
                    loadingFile = "";
                }
                // A load of another state file only registers its map, and then lets a later load
                // of that file proceed.
                else if (filename.equals(loadingFile))
                    loadingFile = "";
            }

            // Handles cancelled loads
            else if ("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile))
                    return;
                broadcastCancelled(filename);

                // Reset the loading file so another operation can proceed
                loadingFile = "";
            }

            // Marks the state filename as not found if the operation was to merge and perform a
            // delete; otherwise, reports an error for the file being loaded
            else if ("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME");
                // A missing source for a merge-and-delete load is recorded as not found instead of
                // being reported as an error.
                if (intent.getBooleanExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    // Reset the loading file so another operation can proceed
                    loadingFile = "";
                }
            }

            // Handles loading errors
            else if ("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME");
                // Errors from merge-and-delete loads are not reported to clients.
                if (intent.getBooleanExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.MERGE_AND_DELETE", false))
                    return;
                if (filename == null || !filename.equals(loadingFile))
                    return;
                broadcastError();

                // Reset the loading file so another operation can proceed
                loadingFile = "";
            }
        }
    }

    /**
     * Broadcast receiver that listens to the <code>AudioCacheUpdater</code> service to confirm
     * that updates have been done.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handles saved keys files
            if ("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.PATH");

                // If we were requested to perform an autoplay, broadcast the autoplay
                // intent here
                boolean autoplay = intent.getBooleanExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }

                // Broadcast the download to other clients
                if (isPending(key)) {
                    removePendingUrl(key);
                    broadcastDownloaded(key, path);
                    onDownloadFinished();
                }
                else
                    broadcastDownloaded(key, path);
            }

            // Handles cancelled saves
            else if ("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.KEY");
                // A cancelled or failed update that is not pending has no effect, because its
                // increment has already been matched.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingUrl(key);
                    onDownloadFinished();
                }
            }

            // Handles saving errors
            else if ("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingUrl(key);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Broadcasts that the audio file denoted by <code>fromUri</code> was found in the cache as
     * <code>path</code>.
     * @param fromUri URI of the audio media.
     * @param path Path of the audio media already stored in the cache.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {

        // Create an intent to broadcast the reponse
        Intent intent = new Intent();
        intent.setAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.TO_PATH", path);

        // Broadcast the received result so the UI can update accordingly.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast to clients that the audio file denoted by <code>fromUri</code> has been downloaded
     * and stored in <code>path</code>.
     * @param fromUri URI of the media that was downloaded.
     * @param path Path of the media stored in the cache.
     */
    final void broadcastDownloaded(String fromUri, String path) {

        // Create an intent to broadcast the reponse
        Intent intent = new Intent();
        intent.setAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.TO_PATH", path);

        // Broadcast the received result so the UI can update accordingly.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast to clients that the audio file denoted by <code>fromUri</code> has been deleted.
     * @param fromUri URI of the media that was deleted.
     * @param path Path of the media deleted from the cache.
     */
    final void broadcastDeleted(String fromUri, String path) {

        // Create an intent to broadcast the reponse
        Intent intent = new Intent();
        intent.setAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.TO_PATH", path);

        // Broadcast the delete to other services
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts to clients that the <code>AudioCacheMap</code> was loaded.
     */
    final void broadcastLoaded(String filename) {

        // Broadcast the load to other services
        Intent intent = new Intent();
        intent.setAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast to clients about the specified filename that caused a cancel.
     */
    final void broadcastCancelled(String filename) {

        // Broadcast the save/load cancel to clients
        Intent intent = new Intent();
        intent.setAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast a generic error to clients.
     */
    final void broadcastError() {

        // Broadcast the error to clients
        Intent intent = new Intent();
        intent.setAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks the error as generic, unlike the downloader's message form
        // above.
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast an error to clients about the specified path and with an error message.
     * @param errorMessage Error message to show to the client. This should
     * be a localized string.
     */
    final void broadcastErrorMessage(String path, String errorMessage) {

        // Broadcast the error message to clients
        Intent intent = new Intent();
        intent.setAction("com.cyralor.tafsirjalalainterjemahanlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cyralor.tafsirjalalainterjemahanlengkap.extra.FILE", path);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means onRebind is called when clients bind to the service again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
