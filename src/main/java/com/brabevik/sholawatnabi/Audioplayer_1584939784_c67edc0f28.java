/*
 * Connects PlayerActivity to the Audioplayer_1584939784_c67edc0f28_PlaylistManager service and to
 * this screen's track arrays. It also supplies the time limit, resolve, lookup and fallback
 * objects that PlayerActivity runs for a tapped track. The track fields start empty and make up
 * the text of dialog 2 once applyTrackInfo turns them into trackInfoText. Those objects set the
 * fields, then call applyTrackInfo, before dialog 2 is shown.
 */
package com.brabevik.sholawatnabi;

import android.content.Intent;

/**
 * The launcher screen. Dialog 2 shows a track's title, artist, album, genre and location.
 */
public class Audioplayer_1584939784_c67edc0f28 extends PlayerActivity {

    /**
     * The playlist file this screen loads, and saves after it builds a playlist from its own track
     * arrays.
     */
    static final String PLAYLIST_FILENAME = "Audioplayer_1584939784_c67edc0f28.playlist";

    /**
     * Initialized to empty strings so that applyTrackInfo never receives null before the first
     * lookup.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackLocation = "";
    boolean showingTrackInfo;
    /** The location of the last track that could not be resolved. */
    String failedTrackId;

    public Audioplayer_1584939784_c67edc0f28() {
        // The four array ids must stay in this order (files, titles, descriptions, track types),
        // because PlayerActivity reads them by index 0 to 3.
        super(Audioplayer_1584939784_c67edc0f28_PlaylistManager.class,
                Audioplayer_1584939784_c67edc0f28_PlaylistManager.getPackagePrefix(), PLAYLIST_FILENAME,
                R.array.player_1584939784_files, R.array.player_1584939784_titles,
                R.array.player_1584939784_descriptions, R.array.player_1584939784_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        // The load intent is built by the playlist manager, so PlayerActivity can start it without
        // knowing its action.
        return Audioplayer_1584939784_c67edc0f28_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1584939784_c67edc0f28_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1584939784_c67edc0f28_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Called once in onCreate. The same instance is posted on each tap and removed when info
     * arrives.
     */
    @Override
    Runnable createTimeLimit() {
        return new TrackInfoErrorToast(this);
    }

    @Override
    TrackResolver.ResolveListener createResolveListener(AudioItem item) {
        return new TrackResolveListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    /**
     * The six label ids and the six values are passed in matching order. Changing one list needs
     * the same change in the other.
     */
    final void applyTrackInfo() {
        trackInfoText = TrackInfo.describe(getResources(),
                new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
                        R.string.track_genre, R.string.track_comment, R.string.track_location},
                trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }
}
