/*
 * Each test gets a fresh local HTTP server and Host. The server serves the fixed random AUDIO
 * bytes as audio/mpeg for paths ending in ".mp3", a small HTML page otherwise, and a 404 for any
 * path containing "missing". Tests clear host.broadcasts before each step and compare host.names()
 * with the broadcasts expected. They also check the cache state through the service and the files
 * on disk. tearDown closes the Host before stopping the server.
 */
package com.cyralor.tafsirjalalainterjemahanlengkap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.cyralor.tafsirjalalainterjemahanlengkap.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Each job of AudioCacheService, end to end through its workers, against files served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * At 100000 bytes the body spans several 8192-byte reads in FileDownloader.
     */
    private static final byte[] AUDIO = new byte[100000];
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String audioUri;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The fixed seed 7 refills the shared array with the same bytes before every test.
        new java.util.Random(7).nextBytes(AUDIO);
        // Port 0 lets the system choose a free port, which the audio URI reads back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // A 404 still carries a body, so the error must come from the status check and not
            // from an empty response.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        audioUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/quran/001.mp3";
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    @Test
    public void downloadCachesTheServedFileOnceAndLeavesTheForeground() throws Exception {
        host.send("DOWNLOAD", "FROM_URI", audioUri);
        assertTrue(host.names().containsAll(asList("DOWNLOADING", "DOWNLOADED")));
        String path = host.service.getItemPath(audioUri);
        // The expected name is the URI's last segment, 001.mp3, placed in the service's cache
        // folder.
        assertEquals(new File(host.service.getCacheDirectory(), "001.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.service.isItemCached(audioUri));
        assertEquals(Status.DOWNLOADED, host.service.getCacheItem(audioUri).status);
        // A null last foreground notification is the expected state once each job has ended.
        assertNull(shadowOf(host.service).getLastForegroundNotification());

        host.broadcasts.clear();
        // Downloading a URI that is already cached is expected to report ALREADY_IN_CACHE and
        // start no new transfer.
        host.send("DOWNLOAD", "FROM_URI", audioUri);
        assertTrue(host.names().contains("ALREADY_IN_CACHE"));
        assertFalse(host.names().contains("DOWNLOADING"));
        assertNull(shadowOf(host.service).getLastForegroundNotification());

        host.broadcasts.clear();
        // An empty URI is expected to produce no broadcast at all.
        host.send("DOWNLOAD", "FROM_URI", "");
        assertEquals(Collections.emptyList(), host.names());
        assertNull(shadowOf(host.service).getLastForegroundNotification());
    }

    @Test
    public void downloadOfHtmlOrAnHttpErrorEndsInErrorWithNoFile() {
        String base = audioUri.substring(0, audioUri.lastIndexOf('/') + 1);
        for (String uri : asList(base + "page.html", base + "missing.mp3")) {
            host.broadcasts.clear();
            host.send("DOWNLOAD", "FROM_URI", uri);
            // No DOWNLOADING appears, because both the text/html type and the 404 are rejected
            // before FileDownloader sends DOWNLOADING.
            assertEquals(asList("STATUS_CHANGE", "STATUS_CHANGE", "ERROR"), host.names());
            assertEquals(Status.ERROR, host.service.getCacheItem(uri).status);
            assertFalse(host.service.isItemCached(uri));
            // The part file is deleted and never renamed, so nothing exists at the item's path.
            assertFalse(new File(host.service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        host.send("DOWNLOAD", "FROM_URI", audioUri);
        String path = host.service.getItemPath(audioUri);
        host.send("DELETE", "FROM_URI", audioUri);
        assertTrue(host.names().contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(host.service.isItemCached(audioUri));
        assertEquals(Status.READY, host.service.getCacheItem(audioUri).status);
    }

    @Test
    public void saveAndLoadKeepTheCacheAcrossARestart() throws Exception {
        host.service.switchCache("saved.dat", true);
        host.send("DOWNLOAD", "FROM_URI", audioUri);
        host.broadcasts.clear();
        host.send("SAVE_CACHE", null, null);
        assertEquals(asList("SAVED"), host.names());

        host.close();
        // Clearing the registered map makes the new Host read saved.dat from disk, so LOADED
        // proves the file itself held the item.
        AudioCacheService.putCache("saved.dat", null);
        host = new Host();
        host.service.switchCache("saved.dat", true);
        Host.settle();
        assertEquals(asList("LOADED"), host.names());
        assertTrue(host.service.isItemCached(audioUri));

        // One byte is too short for the four-byte count that read takes first, so loading it fails
        // with an EOFException.
        try (OutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            out.write(1);
        }
        // A missing file and a truncated file are both expected to end in a single ERROR.
        for (String filename : asList("missing.dat", "broken.dat")) {
            host.broadcasts.clear();
            host.send("LOAD_CACHE", "FILENAME", filename);
            assertEquals(asList("ERROR"), host.names());
        }
    }

    @Test
    public void downloadForAnotherStateFileIsWrittenIntoThatFile() throws Exception {
        host.service.switchCache("first.dat", true);
        Host.settle();
        host.service.downloadFile(audioUri);
        // The download started for first.dat is still running when the cache switches, so its
        // result has to land in first.dat.
        host.service.switchCache("second.dat", false);
        host.broadcasts.clear();
        Host.settle();

        assertTrue(host.names().contains("DOWNLOADED"));
        // The map now in use must not have gained the URI.
        assertFalse(host.service.isItemPresent(audioUri));
        // A fresh map reads first.dat straight from disk, so the check covers what was written and
        // not what is held in memory.
        AudioCacheMap written = new AudioCacheMap(8, null);
        try (FileInputStream in = app.openFileInput("first.dat")) {
            written.read(in);
        }
        assertTrue(written.isCached(audioUri));
        assertEquals(Status.DOWNLOADED, written.getItem(audioUri).status);
    }

    @Test
    public void mergeAndDeleteAdoptsAnOlderStateFile() throws Exception {
        // The older state file is written with write, so the loader can read it back.
        AudioCacheMap older = new AudioCacheMap(8, null);
        older.setFlag(audioUri, true);
        older.setPath(audioUri, "/older/001.mp3");
        try (FileOutputStream out = app.openFileOutput("older.dat", Context.MODE_PRIVATE)) {
            older.write(out);
        }
        host.service.switchCache("current.dat", true);
        Host.settle();
        host.broadcasts.clear();

        // The loader is started directly here. Its LOADED broadcast carries MERGE_AND_DELETE back,
        // because broadcast copies every extra of the start.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(Host.EXTRA + "FILENAME", "older.dat")
                .putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
        Host.settle();
        assertEquals(asList("LOADED"), host.names());
        // The test expects the older item to be adopted into the current cache with its own path.
        // It also expects older.dat to be deleted from disk and its map to be unregistered.
        assertTrue(host.service.isItemCached(audioUri));
        assertEquals("/older/001.mp3", host.service.getItemPath(audioUri));
        assertFalse(app.getFileStreamPath("older.dat").exists());
        assertNull(AudioCacheService.getCache("older.dat"));
    }
}
