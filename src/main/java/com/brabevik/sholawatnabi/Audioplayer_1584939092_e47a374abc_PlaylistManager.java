/*
 * Runs playlist jobs on a background worker: it loads a playlist file, expands the current
 * playlist with tracks from string-array resources, and saves a playlist to a file. Each job is
 * requested through an ACTION_ intent, and its outcome goes out as a local broadcast. Each step
 * also records a PlaylistStatus, both in a field and in shared preferences, so the static helpers
 * can read it without a service instance. A static playlist holds the latest loaded or expanded
 * result, and the expand and save actions work on it. ACTION_CANCEL is intercepted in
 * onStartCommand, so it can interrupt a job that is already running.
 */
package com.brabevik.sholawatnabi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584939092_e47a374abc_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD =
            "com.brabevik.sholawatnabi.Audioplayer_1584939092_e47a374abc.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.brabevik.sholawatnabi.Audioplayer_1584939092_e47a374abc.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.brabevik.sholawatnabi.Audioplayer_1584939092_e47a374abc.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.brabevik.sholawatnabi.Audioplayer_1584939092_e47a374abc.PlaylistManager.action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.brabevik.sholawatnabi.Audioplayer_1584939092_e47a374abc.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.brabevik.sholawatnabi.Audioplayer_1584939092_e47a374abc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.brabevik.sholawatnabi.Audioplayer_1584939092_e47a374abc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED =
            "com.brabevik.sholawatnabi.Audioplayer_1584939092_e47a374abc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            "com.brabevik.sholawatnabi.Audioplayer_1584939092_e47a374abc.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so these key strings
     * must be matched exactly by senders.
     */
    public static final String EXTRA_PLAYLIST_STATUS =
            "com.brabevik.sholawatnabi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "com.brabevik.sholawatnabi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.brabevik.sholawatnabi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.brabevik.sholawatnabi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.brabevik.sholawatnabi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brabevik.sholawatnabi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brabevik.sholawatnabi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brabevik.sholawatnabi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses 86,400,000 ms (24 hours).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brabevik.sholawatnabi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key under which setStatus stores the enum name in the shared-preferences file that getStatus
     * reads.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * These fields are written by onHandleIntent on the worker thread and read by onStartCommand
     * and onDestroy on the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true here. For the rest of this instance's life, it turns later loads and
     * expands into cancelled results.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service and survives between started
     * instances while the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast helper
     * can rely on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1584939092_e47a374abc_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super(Audioplayer_1584939092_e47a374abc_PlaylistManager.class.getSimpleName());
    }

    /**
     * Puts 0 as the max age, which means a file loaded through this intent is never rejected as
     * STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1584939092_e47a374abc_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null after recording why it failed (STALE, NOT_FOUND or
     * ERROR_LOADING). The loader is stored in a field first so that onStartCommand can cancel it
     * while load is running.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // The clock is read before loading, so time spent reading the file does not count
            // toward the file's age.
            long nowMillis = System.currentTimeMillis();
            loader.load(this, fileName);
            // Returning here sets no new status, so a cancelled or failed load keeps LOADING, and
            // onHandleIntent reports that status.
            if (loader.isCancelled() || loader.isFailed()) return null;
            // Enforce maxAgeMillis only if set
            long ageMillis = nowMillis - loader.lastModified;
            // A timestamp ahead of the clock gives a negative age and also counts as stale. For
            // example, with maxAgeMillis = 86,400,000 a file 25 hours old is STALE.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService is told about the new playlist here, before onHandleIntent sets the
            // current playlist or sends the loaded broadcast.
            Playlist playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the status that was last persisted by any instance. It returns UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is actionPrefix with its trailing dot removed, which matches
        // the name used in saveStatus.
        String prefsName = actionPrefix().substring(
                0, actionPrefix().length() - 1
        );
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE
        );
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String statusName = prefs.getString(STATUS_KEY, status.name());
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Equals the common start of every ACTION_ and BROADCAST_ name above, up to and including the
     * final dot.
     */
    public static String actionPrefix() {
        return "com.brabevik.sholawatnabi.Audioplayer_1584939092_e47a374abc.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, ends the save at once with ERROR_SAVING and
     * an error broadcast; nothing is written.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader that writes it out. It is stored in the field so
        // that cancellation can reach it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step. The field feeds the status extras of
     * broadcasts, and the persisted copy feeds the static query helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(
                actionPrefix().substring(0, actionPrefix().length() - 1),
                Context.MODE_PRIVATE
        );
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so a status read right after setStatus returns sees the new
        // value.
        editor.commit();
    }

    /**
     * Puts in the current status name every time. The file name and the playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers check the persisted status, not a live service, so a status left behind by an
     * interrupted job is still reported.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when the status is not SAVING. The expander is
        // cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.cancelReason = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a LOAD intent without EXTRA_MAX_AGE_MILLISECS rejects a file whose last
                // change was 25 hours ago, because 90,000,000 ms is more than 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before success, so a playlist built just before a cancel
                // is dropped without being broadcast. A cancelled expander left from an earlier
                // expand in this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status extra tells receivers why the load failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader gave up without throwing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist that was current when this intent began. The static field
                // is replaced only if the expand succeeds.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // A missing resource id extra gives 0. getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so all four must be
                // supplied.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // An empty file name turns off saving even if the flag is true. A null name still
                // reads the flag, and savePlaylist then rejects the name with ERROR_SAVING.
                boolean saveAfterExpanding = (
                        (("".equals(filename)) ? false
                                : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander takes its id and metadata from the current playlist, so
                        // only the track list differs in the result.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            expander.description = playlist.description;
                            expander.artist = playlist.artist;
                            expander.album = playlist.album;
                            expander.artwork = playlist.artwork;
                            // The four arrays are passed in the same order: files, titles,
                            // descriptions, track types.
                            expandedPlaylist = expander.addTracks(
                                    resources.getStringArray(filesResId),
                                    resources.getStringArray(titlesResId),
                                    resources.getStringArray(descriptionResId),
                                    resources.getStringArray(trackTypesResId)
                            ).build();
                        }
                    }
                }
                // Checked after building, so a cancel that arrives while tracks are being added
                // throws away the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the expanded broadcast, and its SAVED or ERROR_SAVING
                    // status replaces EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This is set before the null checks in savePlaylist, so a rejected save briefly
                // shows SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can flag and cancel a job that onHandleIntent is still
        // running. The CANCEL intent is still passed to super and queued, where onHandleIntent
        // ignores it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and any intents still queued are not processed.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
