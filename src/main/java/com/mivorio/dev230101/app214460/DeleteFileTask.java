/*
 * Takes one path in execute, deletes that file on a worker thread, and hands the boolean result to
 * the callback on the main thread.
 */
package com.mivorio.dev230101.app214460;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteFileCallback {
        void onDeleteComplete(boolean success);
    }

    private final DeleteFileCallback callback;

    DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file is absent or could not be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleteComplete(success);
    }
}
