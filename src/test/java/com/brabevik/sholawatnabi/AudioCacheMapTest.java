/*
 * Checks two rules of AudioCacheMap: a merge copies only the keys the map lacks, leaving its own
 * entries alone, and reading a file fails with IOException without keeping the entry from the bad
 * line.
 */
package com.brabevik.sholawatnabi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;

public class AudioCacheMapTest extends AppTestCase {

    @Test
    public void mergeAddsOnlyTheEntriesThatTheMapLacks() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("shared", "/mine.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("shared", "/theirs.mp3");
        other.setDownloaded("theirs", true);
        map.merge(other);
        assertEquals("/mine.mp3", map.getPath("shared"));
        assertTrue(map.isCached("theirs"));
        // The merged entry stays cached after the source map changes, so a merge must not leave
        // the two maps sharing one entry.
        other.setDownloaded("theirs", false);
        assertTrue(map.isCached("theirs"));
    }

    @Test
    public void aMalformedFileIsNotRead() throws Exception {
        FileOutputStream out = app.openFileOutput("malformed.cache", 0);
        // Only three fields, where a saved line carries six.
        out.write("http://example.com/a.mp3\t/a.mp3\tREADY\n".getBytes("UTF-8"));
        out.close();
        AudioCacheMap map = new AudioCacheMap(10, null);
        try {
            map.read(app, "malformed.cache");
            fail("a line without all six fields must fail");
        } catch (IOException expected) {
            assertFalse(map.contains("http://example.com/a.mp3"));
        }
    }
}
