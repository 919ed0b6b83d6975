/*
 * Checks how AudioCacheService keeps its entries in named files by handing the work to separate
 * worker services. Each test drives the cache with start commands or direct calls. It then checks
 * that the expected AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater intent was queued, and
 * runs that intent itself, because Robolectric only records started services. A queued worker must
 * run before the state it writes is asserted. The static per-file cache has to be cleared with
 * putCache(name, null) before a test can check what a file holds.
 */
package com.brabevik.sholawatnabi;

import static com.brabevik.sholawatnabi.AudioCacheDownloadTest.CACHE;
import static com.brabevik.sholawatnabi.AudioCacheDownloadTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class AudioCacheFilesTest extends AppTestCase {
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void startCache() {
        // The service is created but never started, so every command reaches it through an
        // explicit onStartCommand call.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // Registered before any command, so each broadcast checked later is captured and last()
        // can find it.
        listen(CACHE + "SAVED", CACHE + "LOADED", CACHE + "ERROR", CACHE + "DOWNLOADED");
    }

    /**
     * Takes the oldest queued started-service intent, checks its target class and FILENAME extra,
     * then runs it. If no worker was queued, the intent is null and getComponent throws, so a
     * missing worker fails the test here.
     */
    private void runStarted(Class<?> type, String fileName) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(fileName, intent.getStringExtra(EXTRA + "FILENAME"));
        run(intent);
    }

    /**
     * Gives one entry a known state: position 7, status DOWNLOADED, length 300 and downloaded
     * true. assertFilled checks exactly these values, so the two helpers must change together.
     */
    private static void fill(AudioCacheApi cache, String key) {
        cache.setStatus(key, 7, CacheItem.Status.DOWNLOADED);
        cache.setLength(key, 300);
        cache.setDownloaded(key, true);
    }

    private static void assertFilled(CacheItem item) {
        // The list order is status, downloaded, length, position, which is not the order in which
        // fill sets them.
        assertEquals(Arrays.asList(CacheItem.Status.DOWNLOADED, true, 300, 7),
                Arrays.asList(item.status, item.downloaded, item.length, item.pos));
    }

    @Test
    public void saveCacheWritesTheEntriesOnlyIfChangedWhenAsked() throws Exception {
        fill(cache, "http://example.com/s.mp3");
        // The first save has no ONLY_IF_CHANGED extra, so it starts a saver whatever the state of
        // the map.
        Intent save = new Intent("com.brabevik.sholawatnabi.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache");
        cache.onStartCommand(save, 0, 1);
        runStarted(AudioCacheSaver.class, "saved.cache");
        assertEquals("saved.cache", last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The saved line holds six tab-separated fields: key, an empty second field because no
        // path was set, status, downloaded flag, length and position.
        assertEquals(Arrays.asList("http://example.com/s.mp3\t\tDOWNLOADED\ttrue\t300\t7"),
                Files.readAllLines(app.getFileStreamPath("saved.cache").toPath()));

        // Nothing has changed since the save at start id 1, so with ONLY_IF_CHANGED the service
        // queues no saver at all.
        cache.onStartCommand(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aNewServiceLoadsASavedFile() throws Exception {
        cache.selectFile("loaded.cache");
        runStarted(AudioCacheLoader.class, "loaded.cache");
        fill(cache, "http://example.com/l.mp3");
        // The command has no FILENAME extra, yet the saver targets loaded.cache, so a save without
        // a name goes to the selected file.
        cache.onStartCommand(new Intent("com.brabevik.sholawatnabi.AudioCache.action.SAVE_CACHE"), 0, 1);
        runStarted(AudioCacheSaver.class, "loaded.cache");
        controller.destroy();
        // Without this, the new service could take the map held in memory for this name instead of
        // reading the file, and the load would prove nothing.
        AudioCacheService.putCache("loaded.cache", null); // as in a new process

        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectFile("loaded.cache");
        runStarted(AudioCacheLoader.class, "loaded.cache");
        assertEquals("loaded.cache", last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertFilled(fresh.getCacheItem("http://example.com/l.mp3"));

        // Drops the LOADED broadcast from the first load; otherwise the assertNull on LOADED below
        // would still see it.
        received.clear();
        fresh.onStartCommand(new Intent("com.brabevik.sholawatnabi.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "no.cache"), 0, 1);
        runStarted(AudioCacheLoader.class, "no.cache");
        assertNotNull(last(CACHE + "ERROR"));
        assertNull(last(CACHE + "LOADED"));
    }

    @Test
    public void selectingAnotherFileSavesTheCurrentOne() throws Exception {
        cache.selectFile("a.cache");
        runStarted(AudioCacheLoader.class, "a.cache");
        fill(cache, "http://example.com/a.mp3");
        // Switching files queues a save of the current file before the load of the next one, and
        // runStarted takes them in that queue order.
        cache.selectFile("b.cache");
        runStarted(AudioCacheSaver.class, "a.cache");
        runStarted(AudioCacheLoader.class, "b.cache");
        assertTrue(Files.readAllLines(app.getFileStreamPath("a.cache").toPath()).get(0).startsWith("http://example.com/a.mp3\t"));
        assertFalse(cache.hasEntry("http://example.com/a.mp3"));

        // The entry is filled without running the loader that was just queued, so reselecting a
        // file must bring back the map kept for it in memory.
        cache.selectFile("a.cache");
        assertFilled(cache.getCacheItem("http://example.com/a.mp3"));
    }

    @Test
    public void mergeAndDeleteFileJoinsTheEntriesOfAnotherFile() throws Exception {
        // A separate map written straight to old.cache, holding one filled entry that the service
        // does not have.
        AudioCacheMap old = new AudioCacheMap(10, null);
        fill(cache, "http://example.com/current.mp3");
        old.setStatus("http://example.com/old.mp3", 7, CacheItem.Status.DOWNLOADED);
        old.setLength("http://example.com/old.mp3", 300);
        old.setDownloaded("http://example.com/old.mp3", true);
        old.write(app, "old.cache");

        cache.mergeAndDeleteFile("old.cache");
        runStarted(AudioCacheLoader.class, "old.cache");
        assertFilled(cache.getCacheItem("http://example.com/old.mp3"));
        assertFilled(cache.getCacheItem("http://example.com/current.mp3"));
        // The file is removed after the loader has run, possibly not at once, so the test polls.
        // After that, a second merge of the same name queues nothing.
        waitUntil(() -> !app.getFileStreamPath("old.cache").exists());
        cache.mergeAndDeleteFile("old.cache");
        assertNull(shadowOf(app).getNextStartedService());

        // A name whose file never existed still gets one loader attempt; repeating the merge with
        // that name queues no further worker.
        cache.mergeAndDeleteFile("missing.cache");
        runStarted(AudioCacheLoader.class, "missing.cache");
        cache.mergeAndDeleteFile("missing.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
        cache.selectFile("current.cache");
        runStarted(AudioCacheLoader.class, "current.cache");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The download names other.cache rather than the selected current.cache, so the record
        // must go to an updater for that file and not into the live map.
        Intent downloaded = new Intent("com.brabevik.sholawatnabi.FileDownloader.broadcast.DOWNLOADED")
                .putExtra(EXTRA + "FROM_URI", "http://example.com/other.mp3")
                .putExtra(EXTRA + "TO_PATH", "/music/other.mp3")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache")
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded.addCategory(Intent.CATEGORY_DEFAULT));
        // Lets the local receiver handle the broadcast before the queued services are inspected.
        settle();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
        run(update);

        assertEquals("/music/other.mp3", last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Asking for autoplay makes the service fire the given PendingIntent, which Robolectric
        // records as a broadcast.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(cache.hasEntry("http://example.com/other.mp3"));
        // Clears the in-memory copy so the read below has to come from the file the updater wrote.
        AudioCacheService.putCache("other.cache", null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.read(app, "other.cache");
        assertTrue(other.isCached("http://example.com/other.mp3"));
        assertEquals("/music/other.mp3", other.getPath("http://example.com/other.mp3"));
    }
}
