package com.cyralor.tafsirjalalainterjemahanlengkap;

import android.os.Environment;
import android.net.Uri;

import com.cyralor.tafsirjalalainterjemahanlengkap.CacheItem.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cached audio files keyed by source URI, at most <code>maxItems</code> of them: one more drops the
 * least recently used item and deletes its file. Every method is thread-safe, since the workers read
 * a map while the service changes it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteFinished(String fileUri, String filePath, boolean succeeded);
    }

    /**
     * Holds nothing: with maxItems 0 every put drops the item it just added, since that item is
     * then the only and so the eldest entry.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Volatile because both listeners are read outside the lock, in set and when a delete task
     * finishes.
     */
    volatile DeleteListener deleteListener;
    volatile StatusListener statusListener;
    private final int maxItems;
    /** In access order, so the first entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * False for a URI the map does not hold, through the empty item.
     */
    public synchronized boolean isCached(String uri) {
        return getItem(uri).flag;
    }

    public synchronized CacheItem getItem(String uri) {
        // In access order this get moves the entry to the most recently used end, so reading an
        // item also keeps it from being dropped next.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public String getFilename(String uri) {
        return AudioCacheService.fileNameOf(getPath(uri));
    }

    public void setPath(String uri, String path) {
        set(uri, null, null, null, path);
    }

    public void setFlag(String uri, boolean flag) {
        set(uri, flag, null, null, null);
    }

    public void setStatus(String uri, Status status) {
        set(uri, null, status, null, null);
    }

    public void setProgress(String uri, int progress) {
        set(uri, null, null, progress, null);
    }

    public void setProgressStatus(String uri, int progress, Status status) {
        set(uri, null, status, progress, null);
    }

    /**
     * Replaces the item of the URI with one whose given fields change, adding it when missing, and
     * tells the status listener when the status changes.
     */
    private void set(String uri, Boolean flag, Status status, Integer progress, String path) {
        // For a URI the map did not hold, old is the empty item, so a first status other than
        // READY is reported and a first READY is not.
        CacheItem old;
        synchronized (this) {
            old = getItem(uri);
            // A null argument keeps the old field, so each setter changes only its own fields.
            put(uri, new CacheItem(
                    flag != null ? flag : old.flag,
                    status != null ? status : old.status,
                    progress != null ? progress : old.progress,
                    path != null ? path : old.path));
        }
        // The listener runs after the lock is released, so it never holds the map's lock while it
        // works.
        StatusListener listener = statusListener;
        if (status != null && status != old.status && listener != null)
            listener.onStatusChanged(uri, status);
    }

    /**
     * Puts an item, dropping the least recently used one when the map is full. A dropped item's
     * file is deleted, and the delete listener hears how that went.
     */
    private synchronized void put(String uri, CacheItem item) {
        items.put(uri, item);
        // One put adds at most one item, so dropping one is enough to stay within maxItems.
        if (items.size() <= maxItems)
            return;
        // put has just moved the new URI to the end, so the new item is dropped only when it is
        // the single entry.
        final Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
        items.remove(eldest.getKey());
        final String path = eldest.getValue().path;
        // An item not in the cache, or with an empty path, has no file to delete.
        if (!eldest.getValue().flag || path.length() <= 0)
            return;
        // The delete runs as an AsyncTask so file I/O stays outside the lock; the listener is read
        // when it finishes, so one set after the drop still hears it.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onFinished(boolean succeeded) {
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteFinished(eldest.getKey(), path, succeeded);
            }
        }).execute(path);
    }

    /**
     * Gets the cache folder, on external storage since no <code>Context</code> reaches the map.
     */
    public String getDirectory() {
        // For example external storage plus
        // Android/data/com.cyralor.tafsirjalalainterjemahanlengkap/cache/audio.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * Generates a path in the cache folder, named after the last segment of the URI, that no
     * existing file and no other item holds. A number goes before the extension when the name is
     * taken.
     */
    public synchronized String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() <= 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        // A dot at the start, as in .mp3, does not split: the whole name is the base and there is
        // no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getPath();
        // Numbers start at 1: 001.mp3, then 001-1.mp3, 001-2.mp3. A path that only this same URI
        // holds is not taken, so the URI gets its own path back.
        for (int number = 1; new File(path).exists() || isPathTaken(uri, path); number++)
            path = new File(getDirectory(), base + "-" + number + extension).getPath();
        return path;
    }

    /**
     * Called under the lock from generatePath; walking the entries does not change access order.
     */
    private boolean isPathTaken(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (!entry.getKey().equals(uri) && entry.getValue().path.equals(path))
                return true;
        return false;
    }

    /**
     * Adds the items of another map. For a URI that both maps hold, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map's items are copied and its lock let go before this one is taken, so two
        // maps merging into each other never hold both locks.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Goes through put, not set, so the status listener hears nothing of merged items, and
            // a total past maxItems drops this map's oldest items first.
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
                put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes every item, least recently used first, for a state file.
     */
    public synchronized void write(OutputStream out) throws IOException {
        // Format: item count, then per item the URI, flag, status name, progress and path.
        // writeUTF throws for a string over 65535 encoded bytes.
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeBoolean(item.flag);
            // The status goes by name, so renaming a Status constant makes older files unreadable;
            // reordering them does not.
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
            data.writeUTF(item.path);
        }
        data.flush();
    }

    /**
     * Reads the items that <code>write</code> wrote into this map.
     */
    public synchronized void read(InputStream in) throws IOException {
        // Items are put in the order written, least recently used first, so access order survives.
        // Existing items stay. Past maxItems the oldest are dropped and their files deleted as in
        // any put. A short file throws EOFException, an unknown status name
        // IllegalArgumentException.
        DataInputStream data = new DataInputStream(in);
        for (int count = data.readInt(); count > 0; count--)
            put(data.readUTF(), new CacheItem(data.readBoolean(), Status.valueOf(data.readUTF()),
                    data.readInt(), data.readUTF()));
    }
}
