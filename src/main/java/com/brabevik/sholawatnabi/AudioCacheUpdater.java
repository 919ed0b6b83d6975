/*
 * Runs one SET_DOWNLOADED request at a time on the worker thread. It finds the map for
 * AUDIO_CACHE_FILENAME, or loads and registers it, then records KEY as downloaded at PATH and
 * writes the map back to that file. Any other action ends the request without a broadcast. The
 * outcome goes out as a local broadcast ending in SAVED or ERROR, with the request's extras.
 */
package com.brabevik.sholawatnabi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download made for a cache file other than the current one: KEY is marked downloaded
 * at PATH in the map of AUDIO_CACHE_FILENAME, and that file is saved.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.brabevik.sholawatnabi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.brabevik.sholawatnabi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brabevik.sholawatnabi.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // An absent file gives an empty map rather than an error. The map is registered only
            // after a successful read.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (getFileStreamPath(fileName).exists()) {
                    map.read(this, fileName);
                }
                AudioCacheService.putCache(fileName, map);
            }
            // Creates the entry if needed. The path and the downloaded flag are set before the
            // status, so a status listener already sees them.
            map.setPath(key, intent.getStringExtra("com.brabevik.sholawatnabi.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Writes the whole map, not just this key.
            map.write(this, fileName);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.brabevik.sholawatnabi.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(intent));
    }
}
