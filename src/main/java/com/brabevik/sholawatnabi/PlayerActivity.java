/*
 * Subclasses supply the playlist manager class, the action prefix, the file name and four track
 * array ids, along with factories for the per-tap time limit, resolve, lookup and fallback
 * objects. onCreate registers for the manager's LOADED, NOT_LOADED and EXPANDED broadcasts before
 * it starts the load. A NOT_LOADED answer sets an empty playlist and asks for EXPAND with
 * SAVE_AFTER_EXPANDING, and the other two answers refresh the grid. Tapping a track opens progress
 * dialog 3 and posts the time limit. The factory objects later cancel the time limit, set
 * trackInfoText and show dialog 2.
 */
package com.brabevik.sholawatnabi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

/**
 * What both player screens do: show the playlist of their own playlist manager in a column grid
 * (built from the screen's tracks and saved on the first start), and show a tapped track's info in
 * dialog 2, fetched under progress dialog 3 within a time limit.
 */
abstract class PlayerActivity extends Activity implements TrackAdapter.OnTrackClickListener {

    /** How long fetching a track's info may take before the time limit's runnable reports failure. */
    static final long TRACK_INFO_TIME_LIMIT_MILLIS = 10000;
    /**
     * Fixed, unlike prefix, so every manager must read these extra names.
     */
    private static final String EXTRA_PREFIX = "com.brabevik.sholawatnabi.PlaylistManager.extra.";

    /**
     * Bound to the looper of the thread that constructs the activity. The time limit and the
     * fallback run there.
     */
    private final Handler handler = new Handler();
    /** The text of dialog 2, made by applyTrackInfo. */
    String trackInfoText = "";
    private final Class<? extends Service> playlistManager;
    private final String prefix;
    private final String playlistFilename;
    private final int[] trackArrays;
    /**
     * A single instance shared by all taps. removeCallbacks removes every pending post of it, so
     * with two quick taps the first info to arrive cancels both time limits.
     */
    private Runnable trackInfoTimeLimit;
    private TrackAdapter adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the else branch and show
            // getCurrentPlaylist() in the grid.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved playlist yet: build it from the screen's tracks and save it.
                setCurrentPlaylist(new Playlist(playlistFilename, getString(R.string.app_name)));
                // trackArrays must hold at least four ids, or indexing here throws when NOT_LOADED
                // arrives.
                startService(new Intent(prefix + "action.EXPAND", null, PlayerActivity.this, playlistManager)
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0])
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1])
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2])
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3])
                        .putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename)
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else {
                adapter.setPlaylist(getCurrentPlaylist());
            }
        }
    };

    /**
     * @param prefix the playlist manager's prefix of its actions and broadcasts
     * @param trackArrays the string arrays of the screen's tracks: files, titles, descriptions
     * and track types
     */
    PlayerActivity(Class<? extends Service> playlistManager, String prefix, String playlistFilename, int... trackArrays) {
        this.playlistManager = playlistManager;
        this.prefix = prefix;
        this.playlistFilename = playlistFilename;
        this.trackArrays = trackArrays;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** Posted when a track is tapped, removed when its info arrives: reports the failure. */
    abstract Runnable createTimeLimit();

    abstract TrackResolver.ResolveListener createResolveListener(AudioItem item);

    abstract TrackInfoCallback createTrackInfoListener(AudioItem item);

    /** Shows what is known of a remote track without reading its file. */
    abstract Runnable createTrackInfoFallback(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        // Created once, so that finishTrackInfoFetch and onDestroy remove the very instance that
        // onTrackClick posts.
        trackInfoTimeLimit = createTimeLimit();
        adapter = new TrackAdapter(this);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        // The initial span count comes from R.integer.grid_span_count.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_span_count)));
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so a quick answer from the manager is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFilename));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Stops the time limit from showing a toast after the screen is gone. A resolve or lookup
        // still in progress is not cancelled here.
        handler.removeCallbacks(trackInfoTimeLimit);
        super.onDestroy();
    }

    @Override
    public void onTrackClick(int position) {
        // The tapped position must be valid in the current playlist's arrays, or building the
        // AudioItem throws.
        AudioItem item = new AudioItem(getCurrentPlaylist(), position);
        showDialog(3);
        // Posted before resolving, so a failed resolve still ends with the time limit's toast.
        handler.postDelayed(trackInfoTimeLimit, TRACK_INFO_TIME_LIMIT_MILLIS);
        TrackResolver.resolve(item.location, createResolveListener(item));
    }

    final void onTrackResolved(AudioItem item, ResolvedTrack track) {
        if (track.remote) {
            // A remote track is not read. The fallback is posted, so it runs on the handler's
            // thread.
            handler.post(createTrackInfoFallback(item));
        } else {
            TrackInfo.load(track.location, handler, createTrackInfoListener(item));
        }
    }

    /**
     * Must run as soon as info arrives, or the failure toast still appears after the limit.
     */
    final void finishTrackInfoFetch() {
        handler.removeCallbacks(trackInfoTimeLimit);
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
            // trackInfoText is read only when the dialog is built. showDialog reuses a built
            // dialog until removeDialog drops it.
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
