package com.brabevik.sholawatnabi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

/**
 * The second player screen: its playlist's tracks in a column grid; a tapped track's info in
 * dialog 2, fetched under progress dialog 3.
 */
public class Audioplayer_1585023974_22f93c0a90 extends Activity implements TrackAdapter.OnTrackClickListener {

    static final String PLAYLIST_FILENAME = "Audioplayer_1585023974_22f93c0a90.playlist";
    /** How long fetching a track's info may take before $19 reports a failure. */
    static final long TRACK_INFO_TIME_LIMIT_MILLIS = 10000;
    private static final String PREFIX = Audioplayer_1585023974_22f93c0a90_PlaylistManager.getActionPrefix();
    private static final String EXTRA_PREFIX = "com.brabevik.sholawatnabi.PlaylistManager.extra.";

    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    boolean trackInfoLoaded;
    /** The location of the last track that could not be resolved. */
    String resolveErrorMessage;
    private String trackInfoText = "";
    private final Handler handler = new Handler();
    private final Runnable trackInfoTimeLimit = new Audioplayer_1585023974_22f93c0a90$19(this);
    private TrackAdapter adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved playlist yet: build it from the app's tracks and save it.
                Audioplayer_1585023974_22f93c0a90_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                startService(new Intent(PREFIX + "action.EXPAND", null, Audioplayer_1585023974_22f93c0a90.this,
                        Audioplayer_1585023974_22f93c0a90_PlaylistManager.class)
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.player_1585023974_files)
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.player_1585023974_titles)
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.player_1585023974_descriptions)
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.player_1585023974_track_types)
                        .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else {
                adapter.setPlaylist(Audioplayer_1585023974_22f93c0a90_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        adapter = new TrackAdapter(this);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_span_count)));
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1585023974_22f93c0a90_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        handler.removeCallbacks(trackInfoTimeLimit);
        super.onDestroy();
    }

    @Override
    public void onTrackClick(int position) {
        AudioItem item = new AudioItem(Audioplayer_1585023974_22f93c0a90_PlaylistManager.getCurrentPlaylist(), position);
        showDialog(3);
        handler.postDelayed(trackInfoTimeLimit, TRACK_INFO_TIME_LIMIT_MILLIS);
        TrackResolver.resolve(item.location, new Audioplayer_1585023974_22f93c0a90$16(this, item));
    }

    final void onTrackResolved(AudioItem item, ResolvedTrack track) {
        if (track.remote) {
            handler.post(new Audioplayer_1585023974_22f93c0a90$18(this, item));
        } else {
            TrackInfo.load(track.location, handler, new Audioplayer_1585023974_22f93c0a90$17(this, item));
        }
    }

    final void finishTrackInfoFetch() {
        handler.removeCallbacks(trackInfoTimeLimit);
    }

    final void applyTrackInfo() {
        trackInfoText = TrackInfo.describe(getResources(),
                new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
                        R.string.track_year, R.string.track_comment, R.string.track_description},
                trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
    }

    /**
     * Drops dialog 2, so that showDialog(2) builds it anew with the text of applyTrackInfo.
     */
    final void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
