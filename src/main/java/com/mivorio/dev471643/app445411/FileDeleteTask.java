/*
 * Deletes the given paths on a worker thread, then passes one combined success flag to the
 * callback on the UI thread.
 */
package com.mivorio.dev471643.app445411;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on it whether all were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleteResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the loop never runs, so the result stays true.
        boolean deleted = true;
        for (String path : paths) {
            // Every path is still tried after a failure, and one failed delete makes the whole
            // result false.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
