/*
 * Checks how AudioCacheService removes cached files: an explicit DELETE command, deleteFile on a
 * file already gone, least-recently-used eviction once one entry too many is added, and access
 * through the local binder. A key is made cached without any network by writing bytes at its item
 * path before the queued FileDownloader runs. The DELETED, ERROR and STATUS_CHANGE broadcasts are
 * recorded through AppTestCase.listen.
 */
package com.brabevik.sholawatnabi;

import static com.brabevik.sholawatnabi.AudioCacheDownloadTest.CACHE;
import static com.brabevik.sholawatnabi.AudioCacheDownloadTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class AudioCacheDeleteTest extends AppTestCase {
    private AudioCacheService cache;

    @Before
    public void startCache() {
        // Storage is mounted so that downloads are accepted; the download test shows they are
        // refused otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The service is only created, never started; each test calls its methods directly.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        listen(CACHE + "DELETED", CACHE + "ERROR", CACHE + "STATUS_CHANGE");
    }

    /** Downloads key, its file already being there, as the downloader does it; gives the file. */
    private File cached(String key) throws Exception {
        cache.downloadFile(key);
        File file = new File(cache.getItemPath(key));
        // The file exists before the downloader runs, and the test expects the key to be cached
        // afterwards.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        runNext(FileDownloader.class);
        assertTrue(cache.isCached(key));
        return file;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        String key = "http://example.com/delete/a.mp3";
        File file = cached(key);
        // The DELETE action with its FROM_URI extra is sent through onStartCommand, as another
        // component would send it.
        cache.onStartCommand(new Intent("com.brabevik.sholawatnabi.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", key), 0, 1);
        // The DELETED broadcast arrives after onStartCommand returns, so the test polls for it.
        waitUntil(() -> last(CACHE + "DELETED") != null);
        assertEquals(key, last(CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), last(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(key));
        // After the file is deleted, the entry stays in the cache with status READY rather than
        // being removed.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(key).status);

        String gone = "http://example.com/delete/gone.mp3";
        // The file is removed behind the cache's back. deleteFile still returns true for the known
        // key and leaves it READY, and since DELETED stays at a count of 1, this case broadcasts
        // no DELETED.
        assertTrue(cached(gone).delete());
        assertTrue(cache.deleteFile(gone));
        settle();
        assertFalse(cache.isCached(gone));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(gone).status);
        assertEquals(1, count(CACHE + "DELETED"));

        // An unknown key gives false.
        assertFalse(cache.deleteFile("http://example.com/delete/never.mp3"));
    }

    @Test
    public void oneEntryTooManyEvictsTheLeastRecentlyUsed() throws Exception {
        // Removing first's file means evicting it later fails, which produces the ERROR checked at
        // the end.
        File undeletable = cached("http://example.com/evict/first.mp3");
        assertTrue(undeletable.delete());
        File deletable = cached("http://example.com/evict/second.mp3");
        // With the two cached keys, this brings the cache to exactly defaultCacheSize entries. For
        // example, a size of 10 adds fillers 2 to 9.
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setStatus("filler" + i, CacheItem.Status.READY);
        }
        cache.getCacheItem("http://example.com/evict/first.mp3"); // used: now the most recent

        // This is one entry too many. Since first was just read, the least recently used entry is
        // second, whose file exists, so it is deleted without an ERROR.
        cache.setStatus("one more", CacheItem.Status.READY);
        waitUntil(() -> last(CACHE + "DELETED") != null);
        assertEquals("http://example.com/evict/second.mp3", last(CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(deletable.exists());
        assertFalse(cache.hasEntry("http://example.com/evict/second.mp3"));
        assertNull(last(CACHE + "ERROR"));

        // The size minus 2 new entries push out the same number of fillers, which leaves first as
        // the least recently used. "the last" then evicts first, whose missing file cannot be
        // deleted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 2; i++) {
            cache.setStatus("more" + i, CacheItem.Status.READY);
        }
        cache.setStatus("the last", CacheItem.Status.READY);
        waitUntil(() -> last(CACHE + "ERROR") != null);
        // The ERROR_MESSAGE extra carries unable_to_delete_file formatted with the path, and the
        // entry is dropped anyway.
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                last(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(cache.hasEntry("http://example.com/evict/first.mp3"));
        assertTrue(cache.hasEntry("one more"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theBinderGivesTheServiceAndItsEntries() throws Exception {
        // onBind gives a LocalBinder whose getService returns this very service instance.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) cache.onBind(new Intent(app, AudioCacheService.class))).getService();
        assertSame(cache, bound);
        // The middle argument is stored as the item's pos.
        bound.setStatus("key", 42, CacheItem.Status.QUEUED);
        bound.setLength("key", 1000);
        bound.setDownloaded("key", true);
        bound.setStatus("key", CacheItem.Status.DOWNLOADING);
        CacheItem item = bound.getCacheItem("key");
        assertEquals(42, item.pos);
        assertEquals(1000, item.length);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertTrue(bound.hasEntry("key") && bound.isCached("key"));
        assertFalse(bound.hasEntry("other") || bound.isCached("other"));
        settle();
        // After settle, two STATUS_CHANGE broadcasts have arrived, and the later one carries
        // DOWNLOADING.
        assertEquals(2, count(CACHE + "STATUS_CHANGE"));
        assertEquals("DOWNLOADING", last(CACHE + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

        bound.downloadFile("http://example.com/binder/b.mp3");
        // The cache directory lies under external storage, and an item's path is that directory
        // plus the URL's last path segment.
        assertTrue(bound.getCacheDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(new File(bound.getCacheDirectory(), "b.mp3").getPath(), bound.getItemPath("http://example.com/binder/b.mp3"));
        assertEquals("b.mp3", bound.getItemFileName("http://example.com/binder/b.mp3"));
    }
}
