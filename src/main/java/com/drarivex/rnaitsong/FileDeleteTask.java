package com.drarivex.rnaitsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the callback on the main thread whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = paths.length > 0;
        for (String path : paths)
            deleted &= path != null && new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        if (callback != null)
            callback.onDeleted(deleted);
    }
}
