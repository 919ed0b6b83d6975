/*
 * Tests TrackResolver's handling of each location kind, flattening every callback into one string
 * so one assertEquals checks kind, location and error code.
 */
package com.brabevik.sholawatnabi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.Test;

public class TrackResolverTest extends AppTestCase {

    /** What the resolver told: "local:" or "remote:" and the location, or the error code. */
    private static String resolve(String location) {
        // The anonymous listener writes here; reading it right after resolve assumes the callback
        // fires before resolve returns, else null comes back.
        final String[] told = new String[1];
        TrackResolver.resolve(location, new TrackResolver.ResolveListener() {
            @Override
            public void onResolved(ResolvedTrack resolved) {
                told[0] = (resolved.remote ? "remote:" : "local:") + resolved.location;
            }

            @Override
            public void onResolveError(String identifier, int errorCode) {
                told[0] = errorCode + ":" + identifier;
            }
        });
        return told[0];
    }

    @Test
    public void eachKindOfLocation() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        assertEquals("local:" + file.getPath(), resolve(file.getPath()));
        assertEquals("local:" + file.getPath(), resolve("file://" + file.getPath()));
        assertEquals("-1:file:///no/such.mp3", resolve("file:///no/such.mp3"));
        // An upper-case scheme still counts as remote and stays unchanged.
        assertEquals("remote:HTTPS://example.com/a.mp3", resolve("HTTPS://example.com/a.mp3"));
        assertEquals("-3:content://media/1", resolve("content://media/1"));
    }
}
