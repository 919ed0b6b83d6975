/*
 * Drives the two player screens in Robolectric. Each test seeds or lets the app build the screen's
 * playlist, runs the playlist manager service the screen starts, and reads the titles shown in the
 * track grid. Tapping a track should show a progress dialog, then either a track-info dialog or,
 * once the time limit passes without info, a toast. Current playlists are static, so they are
 * cleared before each test; otherwise one test's playlist would be shown by the next instead of
 * being read from the file.
 */
package com.brabevik.sholawatnabi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class AudioplayerScreenTest extends AppTestCase {
    private static final String LAUNCHER_FILE = Audioplayer_1584939784_c67edc0f28.PLAYLIST_FILENAME;

    @Before
    public void noCurrentPlaylists() {
        Audioplayer_1584939784_c67edc0f28_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1585023974_22f93c0a90_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Runs one manager service after setup. A first start with no saved file needs a second run,
     * which the caller does itself.
     */
    private Audioplayer_1584939784_c67edc0f28 startLauncher() throws Exception {
        Audioplayer_1584939784_c67edc0f28 activity =
                Robolectric.buildActivity(Audioplayer_1584939784_c67edc0f28.class).setup().get();
        runNext(Audioplayer_1584939784_c67edc0f28_PlaylistManager.class);
        return activity;
    }

    private static RecyclerView grid(Activity activity) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.track_list);
        // Advances the main looper by 100 ms so that posted work, such as laying out the grid's
        // children, has happened before the grid is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return grid;
    }

    private static String[] shownTitles(Activity activity) {
        RecyclerView grid = grid(activity);
        String[] titles = new String[grid.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            // Each grid child is cast straight to TextView, so this helper relies on the item
            // layout being a bare TextView.
            titles[i] = ((TextView) grid.getChildAt(i)).getText().toString();
        }
        return titles;
    }

    private void savePlaylist(String... files) throws Exception {
        // Titles become "Track 0", "Track 1" and so on. The playlist is saved under the launcher's
        // file name, so the launcher loads it instead of building its own.
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.files = files;
        playlist.titles = new String[files.length];
        playlist.descriptions = new String[files.length];
        playlist.trackTypes = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            playlist.titles[i] = "Track " + i;
            playlist.descriptions[i] = "About " + i;
            playlist.trackTypes[i] = "audio/mpeg";
        }
        new Playlist.PlaylistLoader(playlist).save(app, LAUNCHER_FILE);
    }

    /** The text of dialog 2, once it shows. */
    private String trackInfo() throws Exception {
        // A ProgressDialog shows while the info is gathered, so the test waits until a different
        // alert dialog has replaced it.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void tap(Activity activity, int track) {
        // findViewHolderForAdapterPosition returns null for an item that is not laid out; grid()
        // idles the looper first so the holder exists.
        grid(activity).findViewHolderForAdapterPosition(track).itemView.performClick();
    }

    @Test
    public void theLauncherListsBothScreensUnderLabelsOfTheirOwn() {
        PackageManager pm = app.getPackageManager();
        // The package restriction keeps other apps' launcher entries out of the map.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Map<String, String> labels = new HashMap<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            labels.put(info.activityInfo.name, info.loadLabel(pm).toString());
        }
        assertEquals(app.getString(R.string.app_name), labels.get(Audioplayer_1584939784_c67edc0f28.class.getName()));
        assertEquals(app.getString(R.string.second_player_name), labels.get(Audioplayer_1585023974_22f93c0a90.class.getName()));
    }

    @Test
    public void launcherBuildsItsPlaylistOnFirstStartAndLoadsItAfterwards() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.player_1584939784_titles);
        Audioplayer_1584939784_c67edc0f28 first = startLauncher();
        // With no saved file, a second manager run builds the playlist from the resource arrays
        // and writes the launcher file, as the two assertions below confirm.
        runNext(Audioplayer_1584939784_c67edc0f28_PlaylistManager.class);
        assertArrayEquals(titles, shownTitles(first));
        assertTrue(app.getFileStreamPath(LAUNCHER_FILE).exists());

        // Clearing the static playlist forces the second launcher to read the file; no further
        // service is queued because nothing needs building.
        Audioplayer_1584939784_c67edc0f28_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1584939784_c67edc0f28 second = startLauncher();
        assertNull(shadowOf(app).getNextStartedService());
        assertArrayEquals(titles, shownTitles(second));
    }

    @Test
    public void launcherShowsAPlaylistSavedBeforehand() throws Exception {
        savePlaylist("https://example.com/a.mp3", "https://example.com/b.mp3");
        assertArrayEquals(new String[] {"Track 0", "Track 1"}, shownTitles(startLauncher()));
    }

    @Test
    public void gridHasTheDefaultSpanCountAtTheReferenceWidth() throws Exception {
        assertEquals(3, ((GridLayoutManager) grid(startLauncher()).getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w720dp")
    public void gridHasMoreColumnsOnAWiderScreen() throws Exception {
        // 720dp is twice the 360dp reference width, so the three default columns become six.
        assertEquals(6, ((GridLayoutManager) grid(startLauncher()).getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappingALocalTrackShowsItsTags() throws Exception {
        // A real temp file makes the track count as local, and the shadow metadata is keyed by its
        // path.
        File track = File.createTempFile("track", ".mp3");
        String path = track.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hadad");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Salawat");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nasheed");
        savePlaylist(path);
        Audioplayer_1584939784_c67edc0f28 activity = startLauncher();
        tap(activity, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // A local track shows the title, then artist, album, genre and location in that order, for
        // the tags that were given.
        assertEquals("Title: Track 0\nArtist: Hadad\nAlbum: Salawat\nGenre: Nasheed\nLocation: " + path, trackInfo());
        assertTrue(activity.showingTrackInfo);
        // Running the clock past the time limit shows that no toast follows once the info has
        // arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerActivity.TRACK_INFO_TIME_LIMIT_MILLIS));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tappingARemoteTrackShowsItsTitleAndLocation() throws Exception {
        savePlaylist("https://example.com/a.mp3");
        tap(startLauncher(), 0);
        // For a remote track only the title and location are shown, with no tag lines.
        assertEquals("Title: Track 0\nLocation: https://example.com/a.mp3", trackInfo());
    }

    @Test
    public void aTrackThatCannotBeResolvedEndsInTheToastAfterTheTimeLimit() throws Exception {
        // Neither a local path that does not exist nor an ftp address can be resolved, so both
        // taps must fail.
        savePlaylist("/no/such/track.mp3", "ftp://example.com/a.mp3");
        Audioplayer_1584939784_c67edc0f28 activity = startLauncher();
        for (int track = 0; track < 2; track++) {
            // Reset on each pass, so the toast checks only see the toast for the track just
            // tapped.
            ShadowToast.reset();
            tap(activity, track);
            assertEquals(track == 0 ? "/no/such/track.mp3" : "ftp://example.com/a.mp3", activity.failedTrackId);
            assertNull(ShadowToast.getLatestToast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerActivity.TRACK_INFO_TIME_LIMIT_MILLIS));
            // The toast appears only when the time limit has passed, not at the moment of the tap.
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
        // The progress dialog is still the latest one, so no info dialog ever replaced it.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void secondScreenShowsYearAndDescription() throws Exception {
        File track = File.createTempFile("track", ".mp3");
        ShadowMediaMetadataRetriever.addMetadata(track.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hadad");
        ShadowMediaMetadataRetriever.addMetadata(track.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audioplayer_1585023974_22f93c0a90 activity =
                Robolectric.buildActivity(Audioplayer_1585023974_22f93c0a90.class).setup().get();
        runNext(Audioplayer_1585023974_22f93c0a90_PlaylistManager.class);
        // As on the launcher's first start, this screen needs two manager runs before its playlist
        // is current.
        runNext(Audioplayer_1585023974_22f93c0a90_PlaylistManager.class);
        Playlist playlist = Audioplayer_1585023974_22f93c0a90_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(app.getResources().getStringArray(R.array.player_1585023974_titles), shownTitles(activity));
        // The live playlist is changed after it is shown, and the tap reads the local temp file,
        // so the tap has to use the current playlist entry at tap time.
        playlist.files[0] = track.getPath();
        tap(activity, 0);
        // This screen shows a year and the track description instead of album, genre and location.
        assertEquals("Title: " + playlist.titles[0] + "\nArtist: Hadad\nYear: 1999\nDescription: " + playlist.descriptions[0],
                trackInfo());
        assertTrue(activity.trackInfoLoaded);
    }
}
