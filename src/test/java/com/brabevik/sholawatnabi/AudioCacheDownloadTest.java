/*
 * Runs AudioCacheService downloads against a JDK HttpServer on a loopback port. The tests cover a
 * full download with autoplay and saving, cancelling a running and a queued download, server
 * failures reported as messages, and refusal when storage isn't mounted. Every path gets the same
 * 20000-byte body, sent in two halves, except that paths starting /missing get a 404. Paths
 * starting /slow block between the halves until release is counted down, paths starting /queued
 * are counted, and .html paths are labelled text/html. EXTRA and CACHE are the extra and broadcast
 * prefixes that AudioCacheDeleteTest reuses.
 */
package com.brabevik.sholawatnabi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class AudioCacheDownloadTest extends AppTestCase {
    static final String EXTRA = "com.brabevik.sholawatnabi.extra.";
    static final String CACHE = "com.brabevik.sholawatnabi.AudioCache.broadcast.";
    /**
     * Filled with (byte) i, so the content repeats every 256 bytes, and any lost or reordered
     * chunk makes assertArrayEquals fail.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    private String base;
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Stays 0 only if the cancelled queued download never reached the network.
     */
    private final AtomicInteger queuedRequests = new AtomicInteger();
    private AudioCacheService cache;

    @Before
    public void startServerAndCache() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/queued")) {
                queuedRequests.incrementAndGet();
            }
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A Content-Length of 20000 is advertised even for .html paths, whose failure
                // therefore comes from the MIME type alone.
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream body = exchange.getResponseBody();
                // The first half is flushed before any pause, so the client can report progress
                // while a /slow response is held.
                body.write(AUDIO, 0, 10000);
                body.flush();
                if (path.startsWith("/slow")) {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                body.write(AUDIO, 10000, 10000);
            }
            exchange.close();
        });
        server.start();
        // base is built from the address actually bound, including the chosen port.
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Listening starts before any test action, so no broadcast is missed.
        listen(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
                "com.brabevik.sholawatnabi.FileDownloader.broadcast.PROGRESS");
    }

    @After
    public void stopServer() {
        // Releasing first lets a blocked /slow handler finish, so stop(0) doesn't leave a thread
        // waiting.
        release.countDown();
        server.stop(0);
    }

    /**
     * Returns, in arrival order, the STATUS values of STATUS_CHANGE broadcasts whose FILE extra
     * equals key.
     */
    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if ((CACHE + "STATUS_CHANGE").equals(intent.getAction()) && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadFillsTheCacheAndSavesItWhenTheLastDownloadEnds() throws Exception {
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<CharSequence> progressTexts = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.brabevik.sholawatnabi.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the notification's content text at the moment each PROGRESS broadcast
                // arrives.
                progressTexts.add(shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getContentText());
            }
        }, progress);
        cache.selectFile("downloads");
        // selectFile starts a loader service, and taking its intent here lets runNext find the
        // FileDownloader next.
        assertNotNull(shadowOf(app).getNextStartedService()); // loads "downloads"
        String key = base + "/audio/track1.mp3";
        // This is fired when the autoplay download finishes; the test expects it as the first
        // broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent("com.brabevik.sholawatnabi.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", key).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        assertTrue(cache.downloadFile(key)); // already pending: no second download
        runNext(FileDownloader.class);

        // A successful download reports exactly QUEUED, DOWNLOADING, DOWNLOADED, in that order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
        File file = new File(cache.getItemPath(key));
        // The cached file name is the URL's last path segment.
        assertEquals(new File(cache.getCacheDirectory(), "track1.mp3"), file);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(key));
        Intent downloaded = last(CACHE + "DOWNLOADED");
        assertEquals(key, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("track1.mp3", progressTexts.get(0));
        // When the last download ends, a saver service is started for the file chosen by
        // selectFile.
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("downloads", saver.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Clearing received makes last see only the broadcasts from the repeat request.
        received.clear();
        // An already cached key reports ALREADY_IN_CACHE, stays READY and starts no service.
        assertTrue(cache.downloadFile(key));
        settle();
        assertEquals(file.getPath(), last(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(key).status);
        assertNull(shadowOf(app).getNextStartedService());

        // the cached key started no download, so the next download's end leaves the foreground
        cache.downloadFile(base + "/audio/track2.mp3");
        runNext(FileDownloader.class);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() throws Exception {
        // The /slow download stalls mid-body, which keeps the queued one waiting behind it.
        String running = base + "/slow/a.mp3";
        String queued = base + "/queued/b.mp3";
        cache.downloadFile(running);
        cache.downloadFile(queued);
        // One FileDownloader instance receives both download intents, with startIds 1 and 2.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // A PROGRESS broadcast shows that the first half has arrived and the download is
        // mid-transfer.
        waitUntil(() -> last("com.brabevik.sholawatnabi.FileDownloader.broadcast.PROGRESS") != null);

        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        // The cancel calls start two more intents, and they are handed to the same downloader.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        // Releasing the stalled response lets the worker thread return, so settle can finish.
        release.countDown();
        settle();

        for (String key : new String[] {running, queued}) {
            // Each key ends CANCELLED, is no longer pending, and leaves no partial file behind.
            assertEquals("CANCELLED", statuses(key).get(statuses(key).size() - 1));
            assertFalse(cache.isPending(key));
            assertFalse(new File(cache.getItemPath(key)).exists());
        }
        assertEquals(0, queuedRequests.get());
    }

    @Test
    public void aFailedDownloadReportsTheDownloadersMessage() throws Exception {
        // Both a 404 and a text/html content type count as failures that leave no file.
        for (String name : new String[] {"/missing/a.mp3", "/page.html"}) {
            String key = base + name;
            cache.downloadFile(key);
            runNext(FileDownloader.class);
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(key).status);
            assertFalse(new File(cache.getItemPath(key)).exists());
        }
        List<String> messages = new ArrayList<>();
        for (Intent intent : received) {
            if ((CACHE + "ERROR").equals(intent.getAction())) {
                messages.add(intent.getStringExtra(EXTRA + "FILE"));
            }
        }
        // The ERROR broadcasts' FILE extra carries the downloader's message, in request order.
        assertEquals(Arrays.asList("HTTP 404 Not Found", "Unacceptable MIME type text/html; charset=utf-8"), messages);
    }

    @Test
    public void withoutMountedStorageNothingIsDownloaded() {
        // With storage removed, download returns false and starts no service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.download(base + "/audio/a.mp3", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
