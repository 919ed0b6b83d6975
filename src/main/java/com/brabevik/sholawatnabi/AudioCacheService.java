/*
 * Keeps one in-memory AudioCacheMap of audio items keyed by source URI, and drives the separate
 * downloader, saver, loader and updater services by intents while four inner receivers handle
 * their local broadcasts. A download request marks the item QUEUED, starts the downloader, counts
 * the download and puts the service in the foreground. Downloader broadcasts then move the item's
 * status, refresh the progress notification and count down. When the count reaches zero, the cache
 * is saved if it changed and the notification is removed. Maps are shared through a static
 * registry keyed by cache file name. The currentFileName, loadingFileName, savingFileName and the
 * change and save timestamps decide which broadcasts apply and when a save is needed. Every
 * outcome is broadcast again as an AudioCache broadcast through LocalBroadcastManager.
 */
package com.brabevik.sholawatnabi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
    AudioCacheService <- FileDownloader sends DOWNLOADING, PROGRESS, CANCELLED, DOWNLOADED, ERROR
    AudioCacheService -> FileDownloader sends download requests and CANCEL
*/

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is currentCache; only switchCache changes it. download
     * sends it as AUDIO_CACHE_FILENAME, so downloader broadcasts carrying the same name count as
     * belonging to the current file.
     */
    private   String      currentFileName  = "";
    /**
     * A file waiting to be loaded once the running save ends; the saver receiver loads it on
     * SAVED, CANCELLED or ERROR and then clears it.
     */
    private   String      pendingFileName  = "";
    private   FileDownloaderReceiver   downloaderReceiver      = null;
    private   NotificationManager      notificationManager     = null;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification instead of building a new one each time.
     */
    private   android.support.v4.app.NotificationCompat.Builder notificationBuilder = null;
    /**
     * Number of downloads started and not yet finished. showForegroundNotification raises it, the
     * receivers lower it, and it is clamped at zero; reaching zero triggers a save and
     * stopForeground.
     */
    private   int                      downloadCount   = 0;
    /**
     * Keys of downloads in progress. It is null whenever empty, because every removal drops the
     * set once it empties, so any reader must allow for null.
     */
    private   Set<String>              pendingDownloads = null;
    /**
     * Each call counts one more download and posts the same notification id as the foreground
     * notification, so several parallel downloads share one notification.
     */
    private   void                     showForegroundNotification(android.app.Notification notification) {
        downloadCount++;
        startForeground( R.id.audio_download_notification, notification );
    }
    /**
     * Static, so the registry outlives a single service instance; putCache creates it on first
     * use, and until then getCache returns null for every name.
     */
    static private Map<String, AudioCacheMap> cacheRegistry = null; // shared AudioCacheMap objects
    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static            int   defaultCacheSize() {
        return 1024;
    }
    /**
     * Null or empty names are ignored. A null map removes the entry, so putCache(name, null) is
     * the way to unregister a name.
     */
    public static      void  putCache( String mapFile, AudioCacheMap map ) {
        if ( mapFile != null && mapFile.length() > 0 ) {
            if ( cacheRegistry == null ) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if ( cacheRegistry != null ) {
                if ( map != null ) {
                    cacheRegistry.put( mapFile, map );
                } else {
                    cacheRegistry.remove( mapFile );
                }
            }
        }
    }
    /**
     * Returns null for an empty name, before the registry exists, or for an unregistered name;
     * switchCache treats null as "not loaded yet" and starts a load.
     */
    public static AudioCacheMap getCache( String mapFile ) {
        AudioCacheMap map = null;
        if ( mapFile != null && mapFile.length() > 0 ) {
            if ( cacheRegistry != null ) {
                map = cacheRegistry.get( mapFile );
            }
        }
        return map;
    }
    /**
     * Attached to every map this service creates or adopts, so a deletion done by the map becomes
     * a DELETED broadcast, or an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if ( deleted ) {
                broadcastDeleted( key, path );
            } else {
                broadcastErrorMessage( key, getString(R.string.unable_to_delete_file, path) );
            }
        }
    };
    /**
     * Exists before onCreate runs; onCreate replaces it only when it is null or
     * AudioCacheMap.EMPTY, and then attaches cacheListener.
     */
    private   AudioCacheMap     currentCache = new AudioCacheMap( defaultCacheSize(), deleteCallback );
    /**
     * Optional outside listener, called after the STATUS_CHANGE broadcast for each status change
     * when it is set.
     */
    private   AudioCacheApi.StatusListener listener;
    /**
     * Each status change in the current map stamps lastChangeTime, which keeps isDirty true until
     * a save that began after the change succeeds; the change is then broadcast and forwarded.
     */
    private   AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange( key, state );
            if ( listener != null ) listener.onStatusChanged(key, state);
        }
    };

    /**
     * Handles the five downloader broadcasts. One applies when it names currentFileName or when
     * its URI already has an entry in the current map. Other broadcasts are ignored, except that
     * DOWNLOADED is passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFileName = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.AUDIO_CACHE_FILENAME" );
            // False when the extra is missing, so such broadcasts apply only through the
            // currentCache.contains test.
            boolean isCurrentFile = ( intentFileName != null && intentFileName.equals(currentFileName) );

            if ( "com.brabevik.sholawatnabi.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( isCurrentFile || currentCache.contains( fromUri ) ) {
                        String toPath = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.TO_PATH" );
                        currentCache.setStatus( fromUri, CacheItem.Status.DOWNLOADING );
                        // download already added this key; ArraySet keeps a single copy, so adding
                        // it again here changes nothing for keys started by this service.
                        addPendingDownload( fromUri );
                        broadcastDownloading( fromUri, toPath );
                    }
                }
            }
            // The downloaded flag is set before the status, so by the time the status change is
            // broadcast, the item already reads as downloaded.
            if ( "com.brabevik.sholawatnabi.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( isCurrentFile || currentCache.contains( fromUri ) ) {
                        String toPath = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.TO_PATH" );
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Captured before the key is removed from pendingDownloads below; testing
                        // isPending after that removal would always be false and downloadCount
                        // would never go down for this download.
                        boolean isPending = isCurrentFile || isPending(fromUri);
                        // Once the file is in place, the caller's PendingIntent is fired on its
                        // behalf; an intent that was cancelled is ignored.
                        if (intent.getBooleanExtra( "com.brabevik.sholawatnabi.extra.AUTOPLAY", false) ) {
                            PendingIntent pendingIntent = intent.getParcelableExtra( "com.brabevik.sholawatnabi.extra.AUTOPLAY_INTENT" );
                            if ( pendingIntent != null ) {
                                try {
                                    pendingIntent.send();
                                } catch ( PendingIntent.CanceledException e ) {
                                    // do nothing
                                }
                            }
                        }
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove( fromUri );
                            if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                        }
                        broadcastDownloaded( fromUri, toPath );
                        // Only downloads counted by this service lower the counter. Example: two
                        // downloads started give a count of 2; the first finish leaves 1 and keeps
                        // the notification; the second gives 0, saves if dirty and removes the
                        // notification.
                        if ( isPending ) {
                            downloadCount--;
                            if ( downloadCount <= 0 ) {
                                downloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // This test is outside the contains block, so a download for another file
                    // whose URI is also in the current map is applied here and is also sent to the
                    // updater.
                    if ( !isCurrentFile ) {
                        // the download belongs to another cache file, let AudioCacheUpdater record it there
                        String toPath = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.TO_PATH" );
                        // All three values must be non-empty; otherwise nothing is forwarded and
                        // the other file's map is not updated.
                        if ( intentFileName != null && !intentFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty() ) {
                            Intent updateIntent = new Intent(
                                    "com.brabevik.sholawatnabi.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if ( intent != null ) {
                                // Copies every downloader extra, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, into the updater intent; the three puts below
                                // then overwrite any extras with the same names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra( "com.brabevik.sholawatnabi.extra.AUDIO_CACHE_FILENAME", intentFileName );
                            updateIntent.putExtra( "com.brabevik.sholawatnabi.extra.KEY", fromUri );
                            updateIntent.putExtra( "com.brabevik.sholawatnabi.extra.PATH", toPath );
                            // ContextCompat calls startForegroundService on API 26 and later and
                            // startService on earlier versions.
                            ContextCompat.startForegroundService( AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Only updates the notification; status and counters are unchanged. The text is the
            // last path segment: "/data/a/b.mp3" gives "b.mp3", "b.mp3" with no slash stays
            // "b.mp3", and a null path gives "".
            if ( "com.brabevik.sholawatnabi.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( isCurrentFile || currentCache.contains( fromUri ) ) {
                        long bytesDownloaded = intent.getLongExtra("com.brabevik.sholawatnabi.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.brabevik.sholawatnabi.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        String toPath = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.TO_PATH" );
                        if ( toPath != null ) {
                            int slash = toPath.lastIndexOf('/');
                            // The backslash is tried only when no forward slash exists, so a path
                            // containing both is split at the last forward slash.
                            if (slash < 0) slash = toPath.lastIndexOf('\\');
                            if (slash < 0) fileName = toPath;
                            else fileName = toPath.substring(slash + 1);
                        }
                        // Uses the shared builder, so the title and flags from
                        // getNotificationBuilder stay. notify with the id used by startForeground
                        // replaces the foreground notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)bytesTotal, (int)bytesDownloaded, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The status is always set to CANCELLED, but the counter drops only for the current
            // file or a pending key, so a cancel for a download this service never counted leaves
            // the count alone.
            if ( "com.brabevik.sholawatnabi.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( isCurrentFile || currentCache.contains( fromUri ) ) {
                        currentCache.setStatus( fromUri, CacheItem.Status.CANCELLED );
                        if ( isCurrentFile || isPending( fromUri ) ) {
                            if ( pendingDownloads != null ) {
                                pendingDownloads.remove( fromUri );
                                if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                            }
                            downloadCount--;
                            if ( downloadCount <= 0 ) {
                                downloadCount = 0;
                                saveCurrentCache();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }
            // A non-empty downloader message is sent in the FILE extra of the ERROR broadcast;
            // without one, FILE is "". The counter bookkeeping below matches CANCELLED.
            if ( "com.brabevik.sholawatnabi.FileDownloader.broadcast.ERROR".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( isCurrentFile || currentCache.contains( fromUri ) ) {
                        currentCache.setStatus( fromUri, CacheItem.Status.ERROR );
                        String errorMessage = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.ERROR_MESSAGE" );
                        if ( errorMessage != null && errorMessage.length() > 0 ) {
                            broadcastError( errorMessage );
                        } else {
                            broadcastError();
                        }
                        if ( isCurrentFile || isPending( fromUri ) ) {
                            if ( pendingDownloads != null ) {
                                pendingDownloads.remove( fromUri );
                                if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                            }
                            downloadCount--;
                            if ( downloadCount <= 0 ) {
                                downloadCount = 0;
                                saveCurrentCache();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * The save currently running, or "" when none is; startSaver skips a request for the same name
     * while it is set. The three times feed isDirty: saveStartTime marks when the running save
     * began.
     */
    private AudioCacheSaverReceiver    saverReceiver           = null;
    private String                     savingFileName          = null;
    private long                       lastChangeTime          = 0;
    private long                       lastSaveTime            = 0;
    private long                       saveStartTime           = 0;
    /**
     * Acts only on broadcasts naming savingFileName, so results of an older save that was replaced
     * are ignored. Each of the three outcomes clears savingFileName and then loads pendingFileName
     * if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.brabevik.sholawatnabi.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                String fileName = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FILENAME" );
                if ( fileName != null && fileName.equals(savingFileName) ) {
                    // lastSaveTime moves only on SAVED, and only to the time that save started,
                    // so after a cancelled or failed save, or a change made while it was
                    // writing, isDirty stays true and the next saveCurrentCache tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved( fileName );
                    savingFileName = "";
                    if ( pendingFileName != null && pendingFileName.length() > 0 ) {
                        // loadFile also clears pendingFileName when it starts that load; the clear
                        // after it covers the case where loadFile skips the call because the file
                        // is already loading.
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            } else if ( "com.brabevik.sholawatnabi.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                String fileName = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FILENAME" );
                if ( fileName != null && fileName.equals(savingFileName) ) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map stays dirty.
                    broadcastCancelled( fileName );
                    savingFileName = "";
                    if ( pendingFileName != null && pendingFileName.length() > 0 ) {
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            } else if ( "com.brabevik.sholawatnabi.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                String fileName = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FILENAME" );
                if ( fileName != null && fileName.equals(savingFileName) ) {
                    broadcastError();
                    savingFileName = "";
                    if ( pendingFileName != null && pendingFileName.length() > 0 ) {
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * The load currently running, or "" when idle; loadFile will not start a second load of the
     * same name while it is set.
     */
    private AudioCacheLoaderReceiver  loaderReceiver         = null;
    private String                    loadingFileName        = null;
    /**
     * Tells normal loads apart from merge-and-delete loads by the MERGE_AND_DELETE extra. A normal
     * load only applies when it names currentFileName; a merge only applies when it names a
     * different file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.brabevik.sholawatnabi.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
                String fileName = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FILENAME" );
                if ( fileName != null && fileName.length() > 0 ) {
                    boolean mergeAndDelete = intent.getBooleanExtra( "com.brabevik.sholawatnabi.extra.MERGE_AND_DELETE", false );
                    // switchCache looks the name up in the registry. If a map is there, the
                    // in-memory currentCache is merged into it (unless it is the same object) and
                    // it becomes current. If not, a new map is registered and another load is
                    // started.
                    if ( !mergeAndDelete && fileName.equals(currentFileName) ) {
                        switchCache( fileName, true );
                        if ( fileName.equals(pendingFileName) ) pendingFileName = "";
                        // Marks the loaded state as changed, so the next saveCurrentCache writes
                        // the merged result back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded( fileName );
                        loadingFileName = "";
                    } else if ( mergeAndDelete && !fileName.equals(currentFileName) ) {
                        // Null means nothing is registered under that name, and then nothing
                        // happens.
                        AudioCacheMap map = getCache( fileName );
                        if ( map != null ) {
                            map.deleteCallback = deleteCallback;
                            map.statusListener = cacheListener;
                            if ( map != currentCache && currentCache != null ) {
                                map.merge( currentCache );
                            }
                            currentCache = map;
                            // Until the remove below, the same map object is registered under both
                            // file names.
                            putCache( currentFileName, currentCache );
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath( fileName );
                            String path = file.getAbsolutePath();
                            if ( file.exists() ) {
                                new DeleteFileTask( new DeleteFileTask.Callback() {
                                    @Override
                                    public void onComplete(boolean deleted) {
                                        // the merged cache file is no longer needed, nothing to report
                                    }
                                } ).execute( path );
                            }
                            // Marked whether or not the delete succeeds, because the callback
                            // above ignores its result.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0) {
                                if (cacheRegistry != null) cacheRegistry.remove(fileName);
                            }
                            // The map now holds merged data, so stamping the change time makes it
                            // dirty and due to be saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                }
            } else if ( "com.brabevik.sholawatnabi.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                // Only a cancel for the tracked load is reported; merge-and-delete loads never set
                // loadingFileName, so their cancels are ignored.
                String fileName = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FILENAME" );
                if ( fileName != null && fileName.equals(loadingFileName) ) {
                    broadcastCancelled( fileName );
                    loadingFileName = "";
                }
            } else if ( "com.brabevik.sholawatnabi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
                String fileName = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.brabevik.sholawatnabi.extra.MERGE_AND_DELETE", false );
                // For a normal load, only a missing file that is the one being loaded is reported,
                // and loadingFileName is cleared so the same file can be requested again.
                if ( mergeAndDelete ) {
                    // mark MergeAndDelete files not found to prevent retry
                    markNotFound( AudioCacheService.this, fileName );
                } else {
                    if ( fileName != null && fileName.equals( loadingFileName ) ) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ( "com.brabevik.sholawatnabi.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                String fileName = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FILENAME" );
                // Merge-and-delete errors are dropped without marking the file, so a later
                // mergeAndDeleteFile call may try that file again.
                if ( !intent.getBooleanExtra( "com.brabevik.sholawatnabi.extra.MERGE_AND_DELETE", false ) ) {
                    if ( fileName != null && fileName.equals( loadingFileName ) ) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver  updaterReceiver = null;
    /**
     * Handles the results of updater requests sent for downloads that belong to another cache
     * file; only keys pending in this service change the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On SAVED, autoplay is fired when requested and DOWNLOADED is broadcast in both
            // branches; the pending branch also removes the key and lowers the count.
            if ( "com.brabevik.sholawatnabi.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                String key = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.KEY" );
                if ( key != null && key.length() > 0 ) {
                    String path = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.PATH" );
                    if ( intent.getBooleanExtra( "com.brabevik.sholawatnabi.extra.AUTOPLAY", false ) ) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.brabevik.sholawatnabi.extra.AUTOPLAY_INTENT" );
                        if ( autoPlayIntent != null ) {
                            try {
                                autoPlayIntent.send();
                            } catch ( PendingIntent.CanceledException e ) {
                                // do nothing
                            }
                        }
                    }
                    if ( isPending( key ) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove( key );
                            if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                        }
                        broadcastDownloaded( key, path );

                        downloadCount--;
                        // Example: one pending key and a count of 1; SAVED drops the count to 0,
                        // which saves the current map if dirty and removes the notification.
                        if ( downloadCount <= 0 ) {
                            downloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded( key, path );
                    }
                }
            } else if ( "com.brabevik.sholawatnabi.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
                // CANCELLED and ERROR from the updater send no broadcast; they only clear the
                // pending key and lower the counter.
                String key = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.KEY" );
                if ( key != null && key.length() > 0 ) {
                    if ( isPending( key ) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove( key );
                            if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                        }
                        downloadCount--;
                        if ( downloadCount <= 0 ) {
                            downloadCount = 0;
                            saveCurrentCache();
                            stopForeground( true );
                        }
                    }
                }
            } else if ( "com.brabevik.sholawatnabi.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
                String key = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.KEY" );
                if ( key != null && key.length() > 0 ) {
                    if ( isPending( key ) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove( key );
                            if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
                        }
                        downloadCount--;
                        if ( downloadCount <= 0 ) {
                            downloadCount = 0;
                            saveCurrentCache();
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }
    public AudioCacheService() {
        super();
    }
    /**
     * Returns a new LocalBinder built around this service on each call to onBind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * localBroadcastManager must be set first, because every broadcast helper and receiver
     * registration uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /** Create the NotificationChannel, but only on API 26+ because
             * the NotificationChannel class is new and not in the support library */
            int importance = android.app.NotificationManager.IMPORTANCE_LOW;
            // The channel id "audio_cache" must match the id used in getNotificationBuilder, or on
            // API 26 and later the progress notification has no channel.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            /** Register the channel with the system */
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared EMPTY placeholder so that status changes and paths are never written
        // into it.
        if ( currentCache == null || currentCache == AudioCacheMap.EMPTY ) {
            currentCache = new AudioCacheMap( defaultCacheSize(), deleteCallback );
        }
        currentCache.statusListener = cacheListener;
        // Each receiver is registered once. Each filter lists exactly the actions its receiver
        // tests, plus CATEGORY_DEFAULT, which is the category this service's own broadcasts carry.
        if ( downloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.brabevik.sholawatnabi.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.brabevik.sholawatnabi.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.brabevik.sholawatnabi.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.brabevik.sholawatnabi.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.brabevik.sholawatnabi.FileDownloader.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if ( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.brabevik.sholawatnabi.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.brabevik.sholawatnabi.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.brabevik.sholawatnabi.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with "" instead of null means the first save of any name is never
                // skipped as a duplicate.
                savingFileName = "";
            }
        }
        if ( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.brabevik.sholawatnabi.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.brabevik.sholawatnabi.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "com.brabevik.sholawatnabi.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.brabevik.sholawatnabi.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if ( updaterReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.brabevik.sholawatnabi.AudioCacheUpdater.broadcast.SAVED" );
            filter.addAction( "com.brabevik.sholawatnabi.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.brabevik.sholawatnabi.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /**
     * Receivers are removed first, so no broadcast can arrive while the map is torn down.
     * savingFileName is cleared before saveCurrentCache, so that final save is not skipped as a
     * repeat. The map keeps its registry entry, because the registry is static and not cleared
     * here.
     */
    @Override
    public void onDestroy() {
        if ( downloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if ( currentCache != null ) {
            // Detaching the callbacks stops a map that stays registered from calling back into
            // this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Dispatches on the action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY tells the system not to recreate the service after it is killed unless
     * intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ( action.equals("com.brabevik.sholawatnabi.AudioCache.action.START") ) {
        } else if ( action.equals("com.brabevik.sholawatnabi.AudioCache.action.SAVE_CACHE") ) {
            String fileName = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FILENAME" );
            // An empty FILENAME falls back to currentFileName; when both are empty, startSaver
            // ignores the request.
            if ( ( fileName == null || fileName.length() == 0 ) && currentFileName != null && currentFileName.length() > 0 ) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // successful save. Example: lastChangeTime 100 and lastSaveTime 100 means no save.
            if ( !intent.getBooleanExtra( "com.brabevik.sholawatnabi.extra.ONLY_IF_CHANGED", false ) || isDirty() ) {
                saveCache( fileName );
            }
        } else if ( action.equals("com.brabevik.sholawatnabi.AudioCache.action.LOAD_CACHE") ) {
            String fileName = intent.getStringExtra( "com.brabevik.sholawatnabi.extra.FILENAME" );
            if ( ( fileName == null || fileName.length() == 0 ) && currentFileName != null && currentFileName.length() > 0 ) {
                fileName = currentFileName;
            }
            loadFile( fileName );
        } else if ( action.equals("com.brabevik.sholawatnabi.AudioCache.action.SET_ITEM") ) {
        } else if ( action.equals("com.brabevik.sholawatnabi.AudioCache.action.DOWNLOAD") ) {
            String key = intent.getStringExtra("com.brabevik.sholawatnabi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brabevik.sholawatnabi.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.brabevik.sholawatnabi.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.brabevik.sholawatnabi.extra.AUTOPLAY_INTENT");
            download( key, overwrite, autoPlay, autoPlayIntent );
        } else if ( action.equals("com.brabevik.sholawatnabi.AudioCache.action.DELETE") ) {
            String key = intent.getStringExtra("com.brabevik.sholawatnabi.extra.FROM_URI");
            deleteFile( key );
        }
        return START_NOT_STICKY;
    }

    /**
     * Each broadcast helper sends through LocalBroadcastManager, so only receivers in this process
     * see it; all of them add CATEGORY_DEFAULT, which the filters in onCreate list.
     */
    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.sholawatnabi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.sholawatnabi.extra.FROM_URI", key);
        intent.putExtra("com.brabevik.sholawatnabi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.sholawatnabi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.sholawatnabi.extra.FROM_URI", key);
        intent.putExtra("com.brabevik.sholawatnabi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * There are three ERROR forms: this one puts "" in FILE, the one below puts the message in
     * FILE, and broadcastErrorMessage puts the key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.sholawatnabi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.sholawatnabi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastError( String message ) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.sholawatnabi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.sholawatnabi.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved( String fileName ) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.sholawatnabi.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.sholawatnabi.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled( String fileName ) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.sholawatnabi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.sholawatnabi.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded( String fileName ) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.sholawatnabi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.sholawatnabi.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The status is sent as its enum name, so receivers must turn it back with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.sholawatnabi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.sholawatnabi.extra.STATUS", status.name());
        intent.putExtra("com.brabevik.sholawatnabi.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.sholawatnabi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.sholawatnabi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brabevik.sholawatnabi.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by download when the file already exists and overwrite is false, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache( String fromUri, String toPath ) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.sholawatnabi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.sholawatnabi.extra.FROM_URI", fromUri);
        intent.putExtra("com.brabevik.sholawatnabi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted( String fromUri, String toPath ) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.sholawatnabi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.sholawatnabi.extra.FROM_URI", fromUri);
        intent.putExtra("com.brabevik.sholawatnabi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Null until onCreate sets it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Writes the key "notfound_" plus the file name to the private "AudioCacheService"
     * preferences; apply writes asynchronously. mergeAndDeleteFile reads the flag to skip such
     * files.
     */
    static private void markNotFound(Context context, String fileName) { // mark file not found to prevent retry
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private void saveCache( String filePath ) {
        startSaver( filePath, currentCache );
    }
    /**
     * Puts the map in the shared registry under mapFile before starting the saver, whose intent
     * carries only the file name. saveStartTime is recorded so that SAVED can move lastSaveTime to
     * it.
     */
    private void startSaver( String mapFile, AudioCacheMap map ) {
        if ( mapFile != null && mapFile.length() > 0 && map != null ) {
            // A second request for "a" while "a" is saving is dropped. A request for "b" replaces
            // savingFileName, so a later result for "a" is ignored by the saver receiver.
            if ( !mapFile.equals(savingFileName) ) {
                Intent intent = new Intent( AudioCacheService.this, AudioCacheSaver.class );
                if ( map != null ) {
                    putCache(mapFile, map);
                }
                intent.putExtra( "com.brabevik.sholawatnabi.extra.FILENAME", mapFile );
                savingFileName = mapFile;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService( AudioCacheService.this, intent);
            }
        }
    }
    /**
     * Uses the same duplicate guard as startSaver but starts the loader with startService. The
     * result arrives through AudioCacheLoaderReceiver.
     */
    final void loadFile( String fileName ) {
        if ( fileName != null && fileName.length() > 0 ) {
            if ( !fileName.equals(loadingFileName) ) {
                Intent intent = new Intent( AudioCacheService.this, AudioCacheLoader.class );
                intent.putExtra( "com.brabevik.sholawatnabi.extra.FILENAME", fileName );
                loadingFileName = fileName;
                startService(intent);
                if ( fileName.equals(pendingFileName) ) {
                    pendingFileName = "";
                }
            }
        }
    }
    /**
     * The AudioCacheApi setters pass through to the current map and do nothing after onDestroy has
     * cleared it. Through cacheListener, status setters can mark the cache dirty.
     */
    @Override
    public final void setLength(String key, int length) {
        if ( currentCache != null ) {
            currentCache.setLength(key, length);
        }
    }
    @Override
    public final void setStatus(String key, int pos, CacheItem.Status status) {
        if ( currentCache != null ) {
            currentCache.setStatus(key, pos, status);
        }
    }
    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if ( currentCache != null ) {
            currentCache.setStatus(key, status);
        }
    }
    @Override
    public final void setDownloaded(String key, boolean isDownloaded) {
        if ( currentCache != null ) {
            currentCache.setDownloaded(key, isDownloaded);
        }
    }
    /**
     * Skips files marked not found and the current file. Otherwise it asks the loader for a
     * merge-and-delete load, which AudioCacheLoaderReceiver completes. loadingFileName is not set,
     * so this does not block a normal load of the same name.
     */
    public final void mergeAndDeleteFile( String mapFile ) {
        if ( mapFile.length() > 0 ) {
            boolean isNotFound = false;
            if ( mapFile.length() > 0 ) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if ( prefs != null ) {
                    isNotFound = prefs.getBoolean("notfound_" + mapFile, false);
                }
            }
            if ( !isNotFound && !mapFile.equals(currentFileName) ) {
                Intent intent = new Intent( AudioCacheService.this, AudioCacheLoader.class );
                intent.putExtra( "com.brabevik.sholawatnabi.extra.FILENAME", mapFile );
                intent.putExtra( "com.brabevik.sholawatnabi.extra.MERGE_AND_DELETE", true );
                startService(intent);
            }
        }
    }

    /**
     * With merge false, the old map is left unchanged; selectFile has already registered it and
     * started its save. currentFileName changes in both branches, so later broadcasts for the new
     * name count as current.
     */
    final private void switchCache( String mapFile, boolean merge ) {
        AudioCacheMap map = getCache( mapFile );
        if ( map == null ) {
            currentCache = new AudioCacheMap( defaultCacheSize(), deleteCallback );
            currentCache.statusListener = cacheListener;
            putCache(mapFile, currentCache);
            loadFile(mapFile);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheListener;
            if ( merge ) {
                if ( currentCache != null ) {
                    if ( map != currentCache ) {
                        map.merge( currentCache );
                    }
                }
            }
            currentCache = map;
        }
        currentFileName = mapFile;
    }
    /**
     * Saves under currentFileName only when something changed since the last successful save; an
     * empty currentFileName makes startSaver ignore it.
     */
    private void saveCurrentCache() {
        if ( isDirty() ) {
            startSaver( currentFileName, currentCache );
        }
    }
    /**
     * Example: a save that began at 4000 succeeds, so lastSaveTime is 4000; a change at 5000 makes
     * this true until a save started after 5000 succeeds.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Selecting the file already in use does nothing. The first selection merges the in-memory map
     * into the chosen file. Later selections register and save the old map under its own name,
     * then switch without merging.
     */
    public final void selectFile( String mapFile ) {
        if ( mapFile.length() > 0 ) {
            if ( currentCache != null ) {
                if ( mapFile.equals(currentFileName) ) return;
                if ( currentFileName == null || currentFileName.length() <= 0 ) {
                    switchCache( mapFile, true );
                    return;
                }
                putCache( currentFileName, currentCache );
                saveCache( currentFileName );
            }
            switchCache( mapFile, false );
        }
    }
    /**
     * The builder is tied to the "audio_cache" channel made in onCreate. Ongoing and
     * only-alert-once keep the repeated progress updates from sounding or being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Creates the set on first use, because removals set it back to null once it empties.
     */
    private void addPendingDownload( String fromUri ) {
        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add( fromUri );
    }
    /**
     * Null-safe on both the set and the key; a key that is pending makes download return true
     * without starting anything.
     */
    final boolean isPending( String fromUri ) {
        return ( pendingDownloads != null && fromUri != null && pendingDownloads.contains( fromUri ) );
    }
    /**
     * Same as download with no overwrite and no autoplay.
     */
    public final boolean downloadFile( String key ) {
        return download( key, false, false, null );
    }
    /**
     * Returns true when the key is already pending, when the file is already cached and present
     * (ALREADY_IN_CACHE), or when a download was started. Returns false for a null or empty key,
     * for no current map, or when storage is not writable.
     */
    public final boolean download( String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent ) {
        boolean result = false;
        if ( isPending( key ) ) {
            // already downloading
            result = true;
        } else {
            if ( currentCache != null && key != null && key.length() > 0 ) {
                String filePath;
                // filePath is assigned only when the third test runs. The else branch is reached
                // only when all three tests are false, and by then it has run, so filePath is set
                // there. overwrite true always downloads.
                if ( overwrite || !currentCache.isCached(key) || !new File( (filePath = currentCache.getPath(key)) ).exists() ) {
                    if ( StorageHelper.isWritable() ) {
                        // downloadCount rises only when a download is started; DOWNLOADED,
                        // CANCELLED or ERROR for a pending key, or for the current file, lowers it.
                        showForegroundNotification(getNotificationBuilder()
                                .setContentText("")
                                .build());
                        // QUEUED stays until the downloader reports DOWNLOADING; cancelDownload
                        // accepts both states.
                        currentCache.setStatus(key, CacheItem.Status.QUEUED);
                        // Ensures the cache directory exists before the downloader writes into it;
                        // the mkdirs result is not checked.
                        new File(currentCache.getDirectory()).mkdirs();
                        // A new path is created and stored even when the key had one, so an
                        // overwrite writes to a new file.
                        filePath = currentCache.createPath( key );
                        currentCache.setPath( key, filePath );

                        Intent intent = new Intent( AudioCacheService.this, FileDownloader.class );
                        intent.putExtra( "com.brabevik.sholawatnabi.extra.FROM_URI", key );
                        intent.putExtra( "com.brabevik.sholawatnabi.extra.TO_PATH", currentCache.getPath( key ) );
                        intent.putExtra( "com.brabevik.sholawatnabi.extra.ACCEPT_HEADER", "audio/*" );
                        intent.putExtra( "com.brabevik.sholawatnabi.extra.AUTOPLAY", autoPlay );
                        intent.putExtra( "com.brabevik.sholawatnabi.extra.AUDIO_CACHE_FILENAME", currentFileName );
                        intent.putExtra( "com.brabevik.sholawatnabi.extra.TIMESTAMP", System.currentTimeMillis() );
                        if ( autoPlayIntent != null ) {
                            intent.putExtra( "com.brabevik.sholawatnabi.extra.AUTOPLAY_INTENT", autoPlayIntent );
                        }
                        // The downloader is always told not to overwrite; this method's overwrite
                        // argument only decides whether an existing cached file is skipped.
                        intent.putExtra( "com.brabevik.sholawatnabi.extra.OVERWRITE", false ); // do not overwrite cache
                        // An HTML response is rejected instead of being saved as audio.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add( "text/html" ); // do not accept mime type
                        intent.putStringArrayListExtra( "com.brabevik.sholawatnabi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );
                        startService( intent );

                        // Registered after the downloader is started, so a repeat call for the
                        // same key returns early at the isPending test instead of starting a
                        // second download.
                        addPendingDownload( key );
                        result = true;
                    }
                } else {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache( key, filePath );
                    result = true;
                }
            }
        }
        return result;
    }
    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * does the status, pending and counter bookkeeping.
     */
    public final void cancelDownload( String key ) {
        if ( currentCache != null && key != null && key.length() > 0 ) {
            CacheItem.Status status = currentCache.getStatus( key );
            if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ) {
                Intent intent = new Intent( "com.brabevik.sholawatnabi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
                intent.putExtra( "com.brabevik.sholawatnabi.extra.FROM_URI", key );
                intent.putExtra( "com.brabevik.sholawatnabi.extra.TIMESTAMP", System.currentTimeMillis() );
                intent.putExtra( "com.brabevik.sholawatnabi.extra.AUDIO_CACHE_FILENAME", currentFileName );
                startService( intent );
            }
        }
    }
    /**
     * Returns true once a cached key is accepted, before the asynchronous delete finishes; the
     * outcome arrives later as DELETED or ERROR. If the file is already gone, the flags are reset
     * without a broadcast.
     */
    public final boolean deleteFile( final String key ) {
        if ( currentCache != null && key != null && key.length() > 0 ) {
            if ( StorageHelper.isWritable() ) {
                if ( currentCache.isCached( key ) ) {
                    final String path = currentCache.getPath( key );
                    if ( path != null && path.length() > 0 ) {
                        if ( new File(path).exists() ) {
                            new DeleteFileTask( new DeleteFileTask.Callback() {
                                @Override
                                public void onComplete(boolean deleted) {
                                    if ( deleted ) {
                                        // The downloaded flag is cleared before the status change,
                                        // so listeners see the item as not downloaded when READY
                                        // is broadcast.
                                        currentCache.setDownloaded(key, false);
                                        currentCache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted( key, path );
                                    } else {
                                        broadcastErrorMessage( key, getString(R.string.unable_to_delete_file, path) );
                                    }
                                }
                            } ).execute( path );
                        } else {
                            currentCache.setDownloaded(key, false);
                            currentCache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Without a current map, for example after onDestroy, these getters return CacheItem.empty(),
     * false or "" instead of failing.
     */
    public final CacheItem getCacheItem(String key) {
        if ( currentCache != null ) return currentCache.getItem(key);
        return CacheItem.empty();
    }
    public final boolean hasEntry(String key) {
        if ( currentCache != null ) return currentCache.contains(key);
        return false;
    }
    public final boolean isCached(String key) {
        if ( currentCache != null ) return currentCache.isCached(key);
        return false;
    }
    public final String getItemPath(String key) {
        if ( currentCache != null ) return currentCache.getPath(key);
        return "";
    }
    public final String getItemFileName(String key) {
        if (currentCache != null) return currentCache.getFileName(key);
        return "";
    }
    public final String getCacheDirectory() {
        if (currentCache != null) return currentCache.getDirectory();
        return "";
    }
}
