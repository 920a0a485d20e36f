/*
 * Sends the request, rejects a non-2xx status or a listed content type, then copies the body chunk
 * by chunk into a sibling ".part" file and renames it onto TO_PATH only after the last byte. The
 * `destroyed` flag inherited from CacheWorker is read before every chunk, so destroying the
 * service stops the copy. The finally block deletes the part file on every exit path. After a
 * rename that part file no longer exists, so only unfinished bytes are removed.
 */
package com.cyralor.tafsirjalalainterjemahanlengkap;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH. Broadcasts DOWNLOADING when the transfer starts,
 * PROGRESS while bytes arrive, then DOWNLOADED when the file is whole, ERROR with ERROR_MESSAGE, or
 * CANCELLED when the service is destroyed first. A download that does not end whole leaves no file.
 */
public class FileDownloader extends CacheWorker {
    /** Least time between two PROGRESS broadcasts, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 250;

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, an existing target counts as done: no request is made, and DOWNLOADED
        // goes out with no DOWNLOADING before it.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }

        // The bytes go to a part file that becomes TO_PATH only once it is whole
        File part = new File(file.getPath() + ".part");
        // Declared outside the try so the finally block can disconnect it. It stays null when the
        // URL is malformed or the connection cannot be opened, and that exception is caught below
        // as ERROR.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status outside 200 to 299, such as 404, becomes ERROR with a message that starts
            // with "HTTP 404", and no body is read.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg". A missing header or a missing list lets any type through.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }

            broadcast("DOWNLOADING", intent, null);
            // This is -1 when the server sends no length, so TOTAL_BYTES in PROGRESS may be -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always broadcast PROGRESS. After that, a chunk
            // broadcasts only when 250 ms have passed since the last one.
            long progressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // read returns -1 only at the end of the body, and a count of 0 keeps the loop
                // going.
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // Returning here still runs the finally block, which deletes the partial file,
                    // so a cancelled download leaves nothing at either path.
                    if (destroyed) {
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL) {
                        progressTime = System.currentTimeMillis();
                        broadcast("PROGRESS", intent, new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // By this point try-with-resources has closed the output, so every byte is on disk
            // before the rename. renameTo reports failure by returning false, so an explicit throw
            // turns that into ERROR.
            if (!part.renameTo(file))
                throw new IOException("Unable to rename " + part + " to " + file);
            broadcast("DOWNLOADED", intent, null);
        }
        catch (IOException | RuntimeException ex) {
            broadcastError(intent, ex.toString());
        }
        finally {
            // Its result is ignored, because after a successful rename there is no part file left
            // to delete.
            part.delete();
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastError(Intent intent, String message) {
        broadcast("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}
