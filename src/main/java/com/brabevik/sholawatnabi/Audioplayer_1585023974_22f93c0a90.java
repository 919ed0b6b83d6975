/*
 * Connects PlayerActivity to the Audioplayer_1585023974_22f93c0a90_PlaylistManager service and to
 * this screen's track arrays. It creates the Audioplayer_1585023974_22f93c0a90 time limit,
 * resolve, lookup and fallback classes for a tapped track. Those classes write the track fields
 * and trackInfoLoaded, and record failedTrackId. applyTrackInfo turns the fields into the text of
 * dialog 2, so it must run after they are set and before dialog 2 is shown. The year and
 * description lines take the places the other screen uses for genre and location.
 */
package com.brabevik.sholawatnabi;

import android.content.Intent;

/**
 * The second player screen. Dialog 2 shows a track's title, artist, album, year and description.
 */
public class Audioplayer_1585023974_22f93c0a90 extends PlayerActivity {

    static final String PLAYLIST_FILENAME = "Audioplayer_1585023974_22f93c0a90.playlist";

    /**
     * Initialized to empty strings so that applyTrackInfo never receives null before the first
     * lookup.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    /**
     * Set to true by both the lookup listener and the fallback once trackInfoText holds the new
     * track.
     */
    boolean trackInfoLoaded;
    /** The location of the last track that could not be resolved. */
    String failedTrackId;

    public Audioplayer_1585023974_22f93c0a90() {
        // The four array ids must stay in this order (files, titles, descriptions, track types),
        // because PlayerActivity reads them by index 0 to 3.
        super(Audioplayer_1585023974_22f93c0a90_PlaylistManager.class,
                Audioplayer_1585023974_22f93c0a90_PlaylistManager.getActionPrefix(), PLAYLIST_FILENAME,
                R.array.player_1585023974_files, R.array.player_1585023974_titles,
                R.array.player_1585023974_descriptions, R.array.player_1585023974_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        // The load intent comes from the manager's buildLoadIntent, so PlayerActivity starts it
        // without knowing its action.
        return Audioplayer_1585023974_22f93c0a90_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1585023974_22f93c0a90_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1585023974_22f93c0a90_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Called once in onCreate. The same instance is posted on each tap and removed when info
     * arrives.
     */
    @Override
    Runnable createTimeLimit() {
        return new Audioplayer_1585023974_22f93c0a90_TrackInfoErrorToast(this);
    }

    @Override
    TrackResolver.ResolveListener createResolveListener(AudioItem item) {
        return new Audioplayer_1585023974_22f93c0a90_TrackResolveListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1585023974_22f93c0a90_TrackInfoLoadListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1585023974_22f93c0a90_TrackInfoFallback(this, item);
    }

    /**
     * The six label ids and the six values are passed in matching order. Changing one list needs
     * the same change in the other.
     */
    final void applyTrackInfo() {
        trackInfoText = TrackInfo.describe(getResources(),
                new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
                        R.string.track_year, R.string.track_comment, R.string.track_description},
                trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
    }
}
