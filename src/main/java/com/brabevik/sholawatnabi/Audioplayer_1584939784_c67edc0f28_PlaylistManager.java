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

/**
 * An {@link IntentService} subclass for managing audio playlist in the background.
 */
public class Audioplayer_1584939784_c67edc0f28_PlaylistManager extends IntentService {
	/**
	 * The preference file, the status key and the broadcast action names are all built from this
	 * value. Changing it orphans any status already stored and breaks every receiver filtering on
	 * the old names.
	 */
	private static final String PACKAGE_NAME                         = "com.brabevik.sholawatnabi";
	private static final String PREFERENCES_NAME                     = PACKAGE_NAME + ".Audioplayer_1584939784_c67edc0f28.PlaylistManager";
	private static final String STATUS_KEY                           = "STATUS";
	private static final String ACTION_BROADCAST_PREFIX              = PACKAGE_NAME + ".Audioplayer_1584939784_c67edc0f28.PlaylistManager.broadcast.";

	private static final String ACTION_LOAD_PLAYLIST                 = PACKAGE_NAME + ".Audioplayer_1584939784_c67edc0f28.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST                 = PACKAGE_NAME + ".Audioplayer_1584939784_c67edc0f28.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_CURRENT_PLAYLIST       = PACKAGE_NAME + ".Audioplayer_1584939784_c67edc0f28.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL_OPERATION              = PACKAGE_NAME + ".Audioplayer_1584939784_c67edc0f28.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED               = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED           = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED             = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED                = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR                         = ACTION_BROADCAST_PREFIX + "ERROR";
	/**
	 * Extras use a shorter ".PlaylistManager.extra." prefix than the actions. Senders and
	 * receivers must use these exact keys.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS              = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE_ID              = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID             = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID       = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID        = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING           = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_ERROR_STATUS                   = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME                       = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID                    = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared across every instance of this service and outlives each one. It is
	 * replaced on a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile. Once set it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled                               = false;
	/**
	 * In-memory copy of the status. setStatus also persists it, and the static getters read only
	 * the persisted copy.
	 */
	private volatile PlaylistStatus status                           = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage                 = null;
	private volatile Playlist.PlaylistExpander expander              = null;

	public Audioplayer_1584939784_c67edc0f28_PlaylistManager() {
		super("Audioplayer_1584939784_c67edc0f28_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} for loading current playlist in background.
	 * 
	 * @param context The {@link Context} that the playlist will be in.
	 * @param filename The file name (basename only) of the playlist to load.
	 * 
	 * @return The generated {@link Intent}.
	 */
	/* package */static Intent createLoadIntent(Context context,
	        String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
		        Audioplayer_1584939784_c67edc0f28_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the age check off. Without this extra, onHandleIntent falls back to a 24 hour
		// limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from storage.
	 * 
	 * @param filename Filename of the playlist to load.
	 * @param acceptableAgeMilliSecs A stored playlist older than this age in
	 * milliseconds is considered stale and is not returned. Specifying
	 * {@code 0} means don't check for age.
	 * 
	 * @return Deserialized {@link Playlist}.
	 */
	private Playlist loadPlaylist(final String filename,
	        final long acceptableAgeMilliSecs) {
		Playlist playlist = null;

		// Assigned before reading so onStartCommand and onDestroy can cancel a read in progress.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before the read, so age is measured from when loading started.
				long current = System.currentTimeMillis();
				storage.load(this, filename);

				// A cancelled read, or one that reports an error without throwing, leaves the
				// status as LOADING and returns null.
				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = current - storage.lastModified;
					// A negative age means the stored timestamp is in the future, and it counts as
					// stale. With a limit of 86,400,000, an age of 90,000,000 or -5 gives STALE. A
					// limit of 0 skips the check.
					if (acceptableAgeMilliSecs > 0
					        && (age < 0 || age > acceptableAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieves the loading status of the playlist.
	 * 
	 * @return the loading status of the playlist.
	 */
	/* package */static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			// Returns UNKNOWN when nothing has been stored yet. valueOf throws
			// IllegalArgumentException if the stored text no longer matches a constant name.
			if (preferences.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(preferences.getString(
						STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Retrieves the name prefix of this playlist manager.
	 * 
	 * @return The name prefix of this playlist manager.
	 */
	public static String getPackagePrefix() {
		// Gives "com.brabevik.sholawatnabi.Audioplayer_1584939784_c67edc0f28.PlaylistManager.".
		return PREFERENCES_NAME + ".";
	}

	/**
	 * Sets the current {@link Playlist} without saving it first.
	 * 
	 * @param playlist The new current {@link Playlist}.
	 */
	/* package */static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it. onDestroy leaves the loader alone while
			// the status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Sent only after SAVED has been persisted, so receivers checking getStatus see
				// the final state.
				sendPlaylistSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Also reached after an IOException. A null filename is simply left out of the broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Sets loading status of the {@link Playlist}.
	 * 
	 * @param status The loading status to be set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory status is updated first because sendErrorBroadcast reads the field. Every
		// caller runs on the worker thread.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * Broadcasts action {@link #ACTION_PLAYLIST_SAVED}.
	 * 
	 * @param filename The file name of the {@link Playlist}.
	 */
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Saves loading status of the {@link Playlist} to
	 * {@link SharedPreferences}.
	 * 
	 * @param key The {@link SharedPreferences} key, normally
	 * {@link #STATUS_KEY}.
	 * @param status The loading status to be saved.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the static getters see the new status as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts action {@link #ACTION_ERROR}.
	 * 
	 * @param filename The name of the playlist filename.
	 * @param playlistId The {@link Playlist} ID.
	 */
	private void sendErrorBroadcast(String filename,
	        String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is current, so callers set the status before sending.
		broadcast.putExtra(EXTRA_ERROR_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Retrieves a reference to the current {@link Playlist}.
	 * 
	 * @return A reference to the current {@link Playlist}, or {@code null} if
	 * it's not yet set.
	 */
	/* package */static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines if the current {@link Playlist} is in the middle of an
	 * expansion.
	 * 
	 * @param context The {@link ContextWrapper} that is calling this
	 * function.
	 * 
	 * @return {@code true} if the current {@link Playlist} is in the middle of
	 * an expansion; {@code false} otherwise.
	 */
	/* package */static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if the current {@link Playlist} is in the middle of being
	 * loaded.
	 * 
	 * @param context The {@link ContextWrapper} that is calling this
	 * function.
	 * 
	 * @return {@code true} if the current {@link Playlist} is in the middle of
	 * being loaded; {@code false} otherwise.
	 */
	/* package */static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING)
		        || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if the current {@link Playlist} is in the middle of being
	 * saved.
	 * 
	 * @param context The {@link ContextWrapper} that is calling this
	 * function.
	 * 
	 * @return {@code true} if the current {@link Playlist} is in the middle of
	 * being saved; {@code false} otherwise.
	 */
	/* package */static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
		        || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any broadcast is sent from onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write in progress is allowed to finish. Reads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING
		        && storage != null
		        && (storage.isLoading()
		        || storage.isSaving())) {
			storage.cancelReason = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Persisted before the filename is checked, so isLoading is true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				// load playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
				final long maxAgeMs = intent.getLongExtra(
				        EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation wins over the result. Even a loaded playlist is dropped and
					// CANCELLED_LOADING is reported.
					if (cancelled
					        || (storage != null && storage.isCancelled())
					        || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist == null) {
						// broadcast that the playlist was not loaded
						Intent notLoadedIntent = new Intent();
						notLoadedIntent
						        .setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent
						        .addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the read failed without throwing.
						notLoadedIntent.putExtra(EXTRA_ERROR_STATUS,
						        status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else if (playlist != null) {
						Intent playlistBroadcast = new Intent();
						playlistBroadcast
						        .setAction(ACTION_PLAYLIST_LOADED);
						playlistBroadcast
						        .addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// new playlist.
						currentPlaylist = playlist;
						playlistBroadcast.putExtra(EXTRA_FILENAME,
						        filename);
						playlistBroadcast.putExtra(
						        EXTRA_PLAYLIST_ID,
						        playlist.id);
						broadcastManager.sendBroadcast(playlistBroadcast);
					}
				}
			} else if (ACTION_EXPAND_CURRENT_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Callers must supply all four array ids. A missing one stays 0, which
				// getStringArray rejects with Resources.NotFoundException.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;

				Playlist playlist = getCurrentPlaylist();

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					String playlistId = playlist.id;

					filesResId = intent.getIntExtra(
					        EXTRA_FILES_RESOURCE_ID, 0);
					titlesResId = intent.getIntExtra(
					        EXTRA_TITLES_RESOURCE_ID, 0);
					descriptionsResId = intent.getIntExtra(
					        EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					trackTypesResId = intent.getIntExtra(
					        EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
					        && intent.getBooleanExtra(
					                EXTRA_SAVE_AFTER_EXPANDING,
					                false);

					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
					} else {
						Resources resources = playlist != null ? getResources() : null;
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(
							        playlist.id,
							        playlist.title);
							if (expander != null) {
								String[] files = resources
								        .getStringArray(filesResId);
								String[] titles = resources
								        .getStringArray(titlesResId);
								String[] descriptions = resources
								        .getStringArray(descriptionsResId);
								String[] trackTypes = resources
								        .getStringArray(trackTypesResId);

								// Copies the playlist metadata so the expanded playlist keeps it.
								expander.description = playlist.description;
								expander.artist = playlist.artist;
								expander.album = playlist.album;
								expander.artwork = playlist.artwork;

								expanded = expander.addTracks(files,
								        titles,
								        descriptions,
								        trackTypes).build();
							}
						}
					}

					// Checked before the null result, so a cancelled expansion reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,
						        playlistId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null,
						        playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast
							        .setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast
							        .addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = expanded;
							broadcast.putExtra(
							        EXTRA_PLAYLIST_ID,
							        expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Persisted first so isSaving is true while the current playlist is fetched.
				// savePlaylist sets it again.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = Audioplayer_1584939784_c67edc0f28_PlaylistManager.getCurrentPlaylist();
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_OPERATION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_OPERATION.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.cancelReason = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				
				// Stopping the service also runs onDestroy, which repeats the cancellation checks.
				this.stopSelf();
			}
		}
		// Still queues every intent, including the cancel, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
