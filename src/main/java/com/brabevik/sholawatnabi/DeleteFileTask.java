/*
 * Deletes the file at the first path on an AsyncTask worker thread, then passes the result to the
 * callback in onPostExecute on the main thread.
 */
package com.brabevik.sholawatnabi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on it.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onComplete(boolean deleted);
    }

    /**
     * Must not be null, since onPostExecute calls it unconditionally.
     */
    private final Callback callback;

    DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or could not
        // be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
