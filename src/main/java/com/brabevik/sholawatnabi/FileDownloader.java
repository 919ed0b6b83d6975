/*
 * Handles one download request at a time on the worker thread, while CANCEL intents are handled on
 * the main thread in onStartCommand. It tracks request URIs in two concurrent sets: queued, from
 * arrival until the request finishes, and cancelled, for queued URIs that a CANCEL targets. A
 * request sends DOWNLOADING and then per-chunk PROGRESS, and ends with exactly one DOWNLOADED,
 * CANCELLED or ERROR. The target file is deleted after a cancelled or failed transfer.
 */
package com.brabevik.sholawatnabi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and reports each step as a local
 * broadcast that carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as received.
 */
public class FileDownloader extends IntentService {

    /**
     * Matched against the intent action in both onStartCommand and onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.brabevik.sholawatnabi.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.brabevik.sholawatnabi.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.brabevik.sholawatnabi.extra.";

    /**
     * Written on the main thread in onStartCommand and read on the worker thread: the requests
     * queued or running, and those of them that a CANCEL asked to stop.
     */
    private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Entries are keyed by FROM_URI, so two requests for the same URI share one entry. For
     * example, a CANCEL sent while the first of two such requests is queued cancels both, as long
     * as neither has finished yet.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent would only see it after the running
        // download; onHandleIntent then ignores it.
        if (intent != null) {
            // An intent without FROM_URI is neither queued nor cancelled.
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) {
                if (!ACTION_CANCEL.equals(intent.getAction())) {
                    queued.add(fromUri);
                } else if (queued.contains(fromUri)) {
                    cancelled.add(fromUri);
                }
            }
        }
        // CANCEL intents are still passed on and reach onHandleIntent, which drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a CANCEL ends here without any broadcast.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        try {
            // Cancelled while still waiting: reports CANCELLED without touching the file or the
            // network.
            if (cancelled.contains(fromUri)) {
                broadcast(intent, "CANCELLED");
            } else if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
                broadcastDownloaded(intent);
            } else {
                broadcast(intent, "DOWNLOADING");
                if (download(intent, fromUri, file)) {
                    broadcastDownloaded(intent);
                } else {
                    // Removes the partial file left by a cancelled transfer.
                    file.delete();
                    broadcast(intent, "CANCELLED");
                }
            }
        } catch (IOException e) {
            // Also deletes a file that existed before this request, when OVERWRITE was set and the
            // transfer failed.
            file.delete();
            Intent error = result(intent, "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is never
            // null.
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            // Clears the URI from both sets whatever happened, so a later request for it starts
            // fresh and is not taken as cancelled.
            queued.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    /**
     * Returns false when a CANCEL stopped the transfer.
     */
    private boolean download(Intent intent, String fromUri, File file) throws IOException {
        // Opening the connection sends nothing yet. getResponseCode below performs the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success. For example, a 404 becomes an IOException whose message
            // is "HTTP 404 Not Found", and that message reaches the ERROR broadcast.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Compares only the media type, trimmed and lowercased without its parameters. For
            // example, "Audio/MPEG; charset=x" is checked as "audio/mpeg", so the list entries
            // must be lowercase to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            // HttpURLConnection reports -1 when the length is unknown, and that -1 is passed on as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            // Creates or truncates the target. A missing parent directory makes this throw
            // FileNotFoundException, which onHandleIntent reports as ERROR.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before that chunk is written, so a cancel drops
                    // the chunk just read. The finally block still closes both streams.
                    if (cancelled.contains(fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast per read. For example, reads of 8192, 8192 and 3616
                    // bytes report 8192, 16384 and 20000.
                    Intent progress = result(intent, "PROGRESS");
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies only FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from the request. Any other extra is
     * added by the caller.
     */
    private Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FROM_URI", request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        intent.putExtra(EXTRA_PREFIX + "TO_PATH", request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        intent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME",
                request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = result(request, "DOWNLOADED");
        // Present only on DOWNLOADED. AUTOPLAY defaults to false, and AUTOPLAY_INTENT is null when
        // the request had none.
        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT",
                (PendingIntent) request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
