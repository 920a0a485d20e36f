/*
 * Tests AudioCacheMap on its own, with no service involved. Each test builds its own maps and
 * checks one rule through the public setters and getters. The rules covered are listener calls on
 * status change, least-recently-used eviction with file deletion, merge precedence, collision-free
 * path generation, and a write/read round trip.
 */
package com.cyralor.tafsirjalalainterjemahanlengkap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyralor.tafsirjalalainterjemahanlengkap.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void onlyAChangedStatusReachesTheStatusListener() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        final List<String> heard = new ArrayList<String>();
        map.statusListener = (uri, status) -> heard.add(uri + " " + status);
        // Trace: READY to QUEUED is heard, QUEUED to QUEUED is not, and setFlag passes no status.
        // DOWNLOADING is then heard, giving exactly two entries.
        map.setStatus("a", Status.QUEUED);
        map.setStatus("a", Status.QUEUED);
        map.setFlag("a", true);
        map.setProgressStatus("a", 10, Status.DOWNLOADING);
        assertEquals(asList("a QUEUED", "a DOWNLOADING"), heard);
    }

    @Test
    public void oneItemPastTheLimitDeletesTheLeastRecentlyUsedFile() throws Exception {
        final List<String> heard = new ArrayList<String>();
        // With a limit of 2, the third distinct URI forces one eviction.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, succeeded) -> heard.add(uri + " " + succeeded));
        File a = cachedFile(map, "a");
        File b = cachedFile(map, "b");
        // The get moves "a" to the most recently used end of the access-ordered map, which leaves
        // "b" as the eldest entry, so "c" evicts "b" rather than "a".
        map.getItem("a");
        File c = cachedFile(map, "c");
        // The evicted file is deleted by an AsyncTask, so heard and the file on disk are only
        // checked once that task has had its turn.
        Host.settle();
        assertEquals(asList("b true"), heard);
        assertFalse(b.exists());
        assertFalse(map.contains("b"));
        assertTrue(a.exists() && c.exists() && map.isCached("a") && map.isCached("c"));
    }

    /**
     * setPath runs before setFlag, so the item is first added uncached. For "c", the eviction of
     * "b" happens inside setPath, and "b" is cached with a path, so its file is deleted.
     */
    private static File cachedFile(AudioCacheMap map, String uri) throws Exception {
        File file = File.createTempFile("audio", ".mp3");
        map.setPath(uri, file.getPath());
        map.setFlag(uri, true);
        return file;
    }

    /**
     * Limit 8, so neither map evicts anything during the merge.
     */
    @Test
    public void mergeKeepsBothMapsAndTheArgumentWins() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath("a", "/a.mp3");
        map.setPath("b", "/old/b.mp3");
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("b", "/new/b.mp3");
        other.setPath("c", "/c.mp3");
        map.merge(other);
        assertEquals("/a.mp3", map.getPath("a"));
        assertEquals("/new/b.mp3", map.getPath("b"));
        assertEquals("/c.mp3", map.getPath("c"));
    }

    @Test
    public void generatePathSkipsPathsThatAFileOrAnotherItemHolds() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        File directory = new File(map.getDirectory());
        // The folder must exist for createNewFile below to succeed.
        directory.mkdirs();
        String first = map.generatePath("http://host/1/001.mp3");
        assertEquals(new File(directory, "001.mp3").getPath(), first);
        assertTrue(new File(first).createNewFile());
        // Now 001.mp3 exists on disk, so the next URI with the same last segment gets the first
        // numbered name, 001-1.mp3.
        String second = map.generatePath("http://host/2/001.mp3");
        assertEquals(new File(directory, "001-1.mp3").getPath(), second);
        map.setPath("http://host/2/001.mp3", second);
        // A URI's own item does not block its path, so asking again for the same URI returns
        // 001-1.mp3 unchanged.
        assertEquals(second, map.generatePath("http://host/2/001.mp3"));
        // A third URI skips 001.mp3, which a file holds, and 001-1.mp3, which another item holds,
        // so it gets 001-2.mp3.
        assertEquals(new File(directory, "001-2.mp3").getPath(), map.generatePath("http://host/3/001.mp3"));
    }

    @Test
    public void aMapWrittenAndReadBackHasEveryField() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath("a", "/a.mp3");
        map.setFlag("a", true);
        map.setProgressStatus("a", 42, Status.DOWNLOADED);
        // Only the status is set for "b", so its other fields keep the empty item's values and
        // also go through the round trip.
        map.setStatus("b", Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        AudioCacheMap read = new AudioCacheMap(8, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        for (String uri : asList("a", "b")) {
            CacheItem expected = map.getItem(uri);
            CacheItem item = read.getItem(uri);
            assertEquals(asList(expected.flag, expected.status, expected.progress, expected.path),
                    asList(item.flag, item.status, item.progress, item.path));
        }
        // getItem returns an empty item for a URI the map lacks, so presence is checked directly.
        assertTrue(read.contains("b"));
    }
}
