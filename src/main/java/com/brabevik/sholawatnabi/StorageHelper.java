/*
 * A static-only helper that is never instantiated; it compares external storage's current state
 * with MEDIA_MOUNTED.
 */
package com.brabevik.sholawatnabi;

import android.os.Environment;

final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * External storage can be written only while it is mounted read-write.
     */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
