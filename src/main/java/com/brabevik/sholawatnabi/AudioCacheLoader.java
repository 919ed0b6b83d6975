/*
 * Runs one FILENAME request at a time on the IntentService worker thread and reads that app file
 * into the AudioCacheMap registered under the name. When no map is registered, a new map with the
 * default size and no delete callback is used, and it is registered only after the whole file was
 * read. The outcome goes out as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or
 * ERROR, carrying the request's extras.
 */
package com.brabevik.sholawatnabi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into the AudioCacheMap registered under that name, registering a
 * new one when none is.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brabevik.sholawatnabi.extra.FILENAME");
        AudioCacheMap registered = AudioCacheService.getCache(fileName);
        // A registered map is read into in place: file entries overwrite its entries with the same
        // key, and its other entries stay.
        AudioCacheMap map = registered != null ? registered
                : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result;
        try {
            map.read(this, fileName);
            // A fresh map is registered only on success, so a failed read leaves nothing
            // registered under fileName.
            if (registered == null) {
                AudioCacheService.putCache(fileName, map);
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.brabevik.sholawatnabi.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // MERGE_AND_DELETE is put again explicitly, so receivers always find a boolean, which is
        // false when the request had none.
        broadcast.putExtras(intent).putExtra("com.brabevik.sholawatnabi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brabevik.sholawatnabi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
