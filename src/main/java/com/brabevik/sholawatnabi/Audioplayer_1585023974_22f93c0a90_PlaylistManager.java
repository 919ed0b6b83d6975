/*
 * Runs playlist jobs on the IntentService worker thread: loading a file with an age limit,
 * expanding the current playlist with tracks from resource arrays, saving it, and cancelling. Each
 * step records a status both in a volatile field and in private SharedPreferences, so the static
 * helpers can read the status from other components. The results go out as local broadcasts. A
 * loaded or expanded playlist becomes the static current playlist, which is the base for later
 * expand and save jobs. A cancel intent is handled in onStartCommand, on the main thread, so it
 * can reach the job already running on the worker.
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

public class Audioplayer_1585023974_22f93c0a90_PlaylistManager extends IntentService {

    /**
     * Broadcast actions use this same prefix, so one prefix matches both the service's actions and
     * its broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String PLAYLISTMANAGER_NAME = "com.brabevik.sholawatnabi.Audioplayer_1585023974_22f93c0a90.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Differs from ACTION_PREFIX, so extras and actions do not share a namespace.
     */
    private static final String EXTRA_PREFIX = "com.brabevik.sholawatnabi.PlaylistManager.";

    private static final String ACTION_PREFIX = PLAYLISTMANAGER_NAME + '.';

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX;

    private static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = BROADCAST_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The status of the latest step in this instance; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the job
     * the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared by all instances and by callers through the static accessors; it is the base for
     * expand and the default source for save.
     */
    private static Playlist currentPlaylist = null;
	
    public Audioplayer_1585023974_22f93c0a90_PlaylistManager() {
        super(Audioplayer_1585023974_22f93c0a90_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Updates the field and the persisted copy together, so that readStatus from another component
     * agrees with what this instance broadcasts.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        persistStatus(STATUS_KEY, playlistStatus);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            String statusValue = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
    /**
     * Returns a playlist only when the load succeeds and passes the age check; otherwise it
     * returns null, and the status shows why (STALE, NOT_FOUND or ERROR_LOADING). If the loader is
     * cancelled or fails without throwing, the status stays as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
        Playlist playList = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading. Example: with a max age of 86400000 and a file
                // modified 7200000 ms earlier, the age is 7200000, which is within the limit, so
                // the playlist is FRESH.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    long ageInMilliseconds = currentTime - loader.lastModified;
                    // a positive maximum age rejects playlists that are older or dated in the future
                    if ((maxAgeInMilliseconds <= 0) ||
                            ((ageInMilliseconds >= 0) && (ageInMilliseconds <= maxAgeInMilliseconds))) {

                        playList = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before the loaded broadcast is
                        // sent in onHandleIntent.
                        AudioService.onPlaylistLoaded(playList);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playList;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without touching the loader; broadcastError leaves out a null filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) ||
            (filename == null) ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so that onDestroy can see a running save; onDestroy does not cancel
        // the loader while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Intents are handled one at a time in arrival order, so a load, expand or save never
        // overlaps another one from this service.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename != null) && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                // Cancellation is checked before the result, so a cancelled job reports
                // CANCELLED_LOADING even if a playlist was built.
                if ((cancelled) ||
                    (loader != null && (loader.isCancelled()) ) ||
                    (expander != null && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        notifyIntent.putExtra(EXTRA_FILENAME, filename);
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                    return;
                } else {
                    // The not-loaded broadcast carries the status set during loading, such as
                    // STALE or NOT_FOUND, so receivers can tell why.
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(EXTRA_STATUS, status.name());
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notifyIntent);
                }
            } else {
                // A null or empty filename fails at once, without trying to load.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // The shared playlist is read once, so every later step works from the same base even
            // if setCurrentPlaylist is called meanwhile.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist != null) {
                String basePlaylistId = basePlaylist.id;
                int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, so saveAfterAdd can be true with no
                // name; savePlaylist then reports ERROR_SAVING.
                boolean saveAfterAdd = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before this job began stops it before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);

                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String[] filenamesToAdd = resources.getStringArray(fileListId);
                            String[] titlesToAdd = resources.getStringArray(titleListId);
                            String[] descriptionsToAdd = resources.getStringArray(descriptionListId);
                            String[] trackTypesToAdd = resources.getStringArray(trackTypeListId);
                            // The expander starts from the base playlist's arrays, and
                            // addTracks adds the new entries to them.
                            expander.files = basePlaylist.files;
                            expander.descriptions = basePlaylist.descriptions;
                            expander.titles = basePlaylist.titles;
                            expander.trackTypes = basePlaylist.trackTypes;

                            playlist = expander
                                    .addTracks(filenamesToAdd, titlesToAdd, descriptionsToAdd,trackTypesToAdd)
                                    .build();
                        }
                    }
                }
                // This is checked again after building, because a cancel on the main thread can
                // reach the expander while addTracks is running.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before receivers get the broadcast and before any save.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }

                    // The save runs after the expanded broadcast; it sets its own SAVING, then
                    // SAVED or ERROR_SAVING status, and sends its own broadcast.
                    if (saveAfterAdd) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else {
                // Expansion needs a current playlist; without one, the error broadcast carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current at the time; if there is none, savePlaylist turns
            // this into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * The status extra is read from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notifyIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Runs on the main thread when each intent arrives, before the intent is queued for
     * onHandleIntent. This lets a cancel flag the current loader or expander at once. The cancel
     * intent is still passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still working.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running load, or a save not marked SAVING, is cancelled; a loader is left running
        // while the status is SAVING.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isLoading() || loader.isSaving())) {
            loader.cancelReason = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age loads as
     * FRESH.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585023974_22f93c0a90_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
