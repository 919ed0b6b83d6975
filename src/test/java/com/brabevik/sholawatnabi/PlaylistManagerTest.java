/*
 * Runs the same LOAD, EXPAND, SAVE and CANCEL checks against three playlist manager services. The
 * services differ only in their action prefix, their static accessors for the current playlist and
 * status, and whether an expansion keeps the base playlist's tracks. Each test sends an intent
 * built from that prefix and lets run() or onStartCommand handle it. It then checks the last
 * broadcast, the static current playlist, AudioService.playlist and the status. setUp clears every
 * current playlist and registers for all three managers' broadcasts before each test.
 */
package com.brabevik.sholawatnabi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PlaylistManagerTest extends AppTestCase {
    /**
     * Extras share one prefix for all managers; only actions and broadcasts carry the manager's
     * own prefix.
     */
    private static final String EXTRA = "com.brabevik.sholawatnabi.PlaylistManager.extra.";

    /** What differs between the three managers. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * True only for the third manager, whose expansion puts the base tracks before the
         * resource tracks.
         */
        final boolean keepsBaseTracks;

        Manager(Class<? extends Service> type, String prefix, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status, boolean keepsBaseTracks) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.keepsBaseTracks = keepsBaseTracks;
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1584939092_e47a374abc_PlaylistManager.class,
                Audioplayer_1584939092_e47a374abc_PlaylistManager.actionPrefix(),
                Audioplayer_1584939092_e47a374abc_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1584939092_e47a374abc_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1584939092_e47a374abc_PlaylistManager::getStatus, false),
        new Manager(Audioplayer_1584939784_c67edc0f28_PlaylistManager.class,
                Audioplayer_1584939784_c67edc0f28_PlaylistManager.getPackagePrefix(),
                Audioplayer_1584939784_c67edc0f28_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1584939784_c67edc0f28_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1584939784_c67edc0f28_PlaylistManager::getStatus, false),
        new Manager(Audioplayer_1585023974_22f93c0a90_PlaylistManager.class,
                Audioplayer_1585023974_22f93c0a90_PlaylistManager.getActionPrefix(),
                Audioplayer_1585023974_22f93c0a90_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1585023974_22f93c0a90_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1585023974_22f93c0a90_PlaylistManager::readStatus, true),
    };

    @Before
    public void listenToEveryManager() {
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(null);
            listen(m.prefix + "broadcast.PLAYLIST_LOADED", m.prefix + "broadcast.PLAYLIST_NOT_LOADED",
                    m.prefix + "broadcast.PLAYLIST_EXPANDED", m.prefix + "broadcast.PLAYLIST_SAVED",
                    m.prefix + "broadcast.ERROR");
        }
    }

    /**
     * Titles, descriptions and track types are copies of files, so every track array has the same
     * length, as the expander requires.
     */
    private static Playlist playlist(String id, String... files) {
        Playlist playlist = new Playlist(id, "Title of " + id);
        playlist.description = "Description";
        playlist.artist = "Artist";
        playlist.album = "Album";
        playlist.artwork = "artwork.png";
        playlist.files = files;
        playlist.titles = files.clone();
        playlist.descriptions = files.clone();
        playlist.trackTypes = files.clone();
        return playlist;
    }

    /**
     * The explicit component makes run() start this manager. The FILENAME extra is left off when
     * filename is null, to test a request without a name.
     */
    private Intent intent(Manager m, String action, String filename) {
        Intent intent = new Intent(m.prefix + "action." + action, null, app, m.type);
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Expands with the launcher screen's resource arrays and asks for the result to be saved under
     * the given name.
     */
    private Intent expandIntent(Manager m, String filename) {
        return intent(m, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.player_1584939784_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.player_1584939784_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.player_1584939784_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.player_1584939784_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Reads the STATUS extra of the manager's latest broadcast of that kind; if there is none,
     * last() gives nothing and the call throws.
     */
    private String status(Manager m, String broadcast) {
        return last(m.prefix + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(Arrays.asList(expected.title, expected.description, expected.artist, expected.album, expected.artwork),
                Arrays.asList(actual.title, actual.description, actual.artist, actual.album, actual.artwork));
        assertArrayEquals(expected.files, actual.files);
        assertArrayEquals(expected.titles, actual.titles);
        assertArrayEquals(expected.descriptions, actual.descriptions);
        assertArrayEquals(expected.trackTypes, actual.trackTypes);
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        Playlist saved = playlist("saved", "a.mp3", "b.mp3");
        new Playlist.PlaylistLoader(saved).save(app, "saved.json");
        for (Manager m : MANAGERS) {
            run(intent(m, "LOAD", "saved.json"));
            Intent loaded = last(m.prefix + "broadcast.PLAYLIST_LOADED");
            assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
            assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertSamePlaylist(saved, m.current.get());
            // The loaded playlist must be the very object handed to AudioService.playlist, not a
            // copy.
            assertSame(m.current.get(), AudioService.playlist);
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
        }
    }

    @Test
    public void loadReportsAStaleAMissingAndAnUnnamedFile() throws Exception {
        new Playlist.PlaylistLoader(playlist("old", "a.mp3")).save(app, "old.json");
        // The file is made two hours old, while MAX_AGE below allows one hour (3600000 ms), so the
        // load reports STALE.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 7200000));
        for (Manager m : MANAGERS) {
            run(intent(m, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L));
            assertEquals("STALE", status(m, "PLAYLIST_NOT_LOADED"));
            run(intent(m, "LOAD", "missing.json"));
            assertEquals("NOT_FOUND", status(m, "PLAYLIST_NOT_LOADED"));
            // A load without a file name is reported through ERROR as ERROR_LOADING, not through
            // PLAYLIST_NOT_LOADED.
            run(intent(m, "LOAD", null));
            assertEquals("ERROR_LOADING", status(m, "ERROR"));
            assertNull(m.current.get());
        }
    }

    @Test
    public void expandAddsTheAppTracksAndSavesThePlaylist() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.player_1584939784_files);
        for (Manager m : MANAGERS) {
            // With neither a current playlist nor a file name, expansion reports ERROR_EXPANDING.
            run(expandIntent(m, null));
            assertEquals("ERROR_EXPANDING", status(m, "ERROR"));

            Playlist base = playlist("base", "base.mp3");
            m.setCurrent.accept(base);
            run(expandIntent(m, m.prefix + "json"));
            assertEquals("base", last(m.prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = m.current.get();
            assertSame(expanded, AudioService.playlist);
            String[] expected = files;
            if (m.keepsBaseTracks) {
                // One base track followed by the resource tracks; listing files[0..2] only matches
                // if the resource list holds exactly three files.
                expected = new String[] {"base.mp3", files[0], files[1], files[2]};
            } else {
                // The other managers replace the tracks but keep the base playlist's own fields,
                // such as its artist.
                assertEquals(base.artist, expanded.artist);
            }
            assertArrayEquals(expected, expanded.files);
            assertEquals(m.prefix + "json", last(m.prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

            m.setCurrent.accept(null);
            // Reloading the saved file shows that the save wrote the whole expanded playlist.
            run(intent(m, "LOAD", m.prefix + "json"));
            assertSamePlaylist(expanded, m.current.get());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            // With no current playlist, saving reports ERROR_SAVING and creates no file.
            run(intent(m, "SAVE", "none.json"));
            assertEquals("ERROR_SAVING", status(m, "ERROR"));
            assertFalse(app.getFileStreamPath("none.json").exists());

            Playlist current = playlist(m.prefix, "c.mp3");
            m.setCurrent.accept(current);
            run(intent(m, "SAVE", "current.json"));
            assertEquals("current.json", last(m.prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "current.json");
            assertSamePlaylist(current, loader.build(app));
        }
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        new Playlist.PlaylistLoader(playlist("saved", "a.mp3")).save(app, "saved.json");
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(playlist("base", "base.mp3"));
            // The service's first start command is CANCEL at id 1, and the LOAD at id 2 goes to
            // the same instance, so the cancel applies to it.
            Service service = Robolectric.buildService(m.type, intent(m, "CANCEL", null)).create().startCommand(0, 1).get();
            service.onStartCommand(intent(m, "LOAD", "saved.json"), 0, 2);
            // Lets the background work finish before its broadcasts are read.
            settle();
            assertEquals("CANCELLED_LOADING", status(m, "ERROR"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
            // A cancelled load leaves the earlier current playlist in place.
            assertEquals("base", m.current.get().id);
            // Clearing first makes received.get(0) the expansion's first broadcast.
            received.clear();
            service.onStartCommand(expandIntent(m, "expanded.json"), 0, 3);
            settle();
            // the first result of the expansion says that it was cancelled
            assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
            // The cancelled expansion added nothing, so the base playlist still has its single
            // track.
            assertEquals(1, m.current.get().files.length);
        }
        // No manager wrote the expansion file, because every expansion was cancelled before its
        // save.
        assertFalse(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void theExpanderRefusesUnequalTracksAndObeysACancel() {
        Playlist.PlaylistExpander unequal = new Playlist.PlaylistExpander("id", "title");
        assertTrue(unequal.isPending());
        // Two files but one title: build returns null, and the expander ends neither pending nor
        // running.
        assertNull(unequal.addTracks(new String[] {"a", "b"}, new String[] {"A"}, new String[] {"", ""}, new String[] {"", ""}).build());
        assertFalse(unequal.isPending() || unequal.isRunning());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        // Cancelling after tracks were added marks the expander cancelled, and build then yields
        // no playlist.
        cancelled.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {""}).cancel();
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.build());
    }

    @Test
    public void theLoaderObeysACancelAndFailsOnABrokenFile() throws Exception {
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist("p", "a.mp3"));
        // Setting cancelReason before save makes it throw IOException and end failed, without
        // creating the file.
        saver.cancelReason = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        try {
            saver.save(app, "cancelled.json");
            fail("a cancelled save must fail");
        } catch (IOException expected) {
            assertTrue(saver.isFailed());
        }
        assertFalse(app.getFileStreamPath("cancelled.json").exists());

        new Playlist.PlaylistLoader(playlist("p", "a.mp3")).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A cancelled load does not throw; it ends cancelled, and build returns null.
        loader.cancelReason = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, "p.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.build(app));

        FileOutputStream out = app.openFileOutput("broken.json", 0);
        // The JSON object is never closed, so loading throws IOException and the loader ends
        // failed.
        out.write("{\"id\": \"p\"".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(app, "broken.json");
            fail("a broken file must fail");
        } catch (IOException expected) {
            assertTrue(broken.isFailed());
        }
    }
}
