/*
 * Deletes one file on a background thread and hands the result to a callback on the main thread.
 */
package com.garvevik.construction;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and says whether it went. */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete gives false when the file is absent or can't be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, so the callback may touch views.
        callback.onDeleted(success);
    }
}
