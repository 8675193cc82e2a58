package com.drarivex.rnaitsong;

import android.os.AsyncTask;

/**
 * Fetches the metadata of one track in the background and hands it to the callback on the main
 * thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastMetadata> {
    public interface Callback {
        void onResult(ShoutcastMetadata metadata);
    }

    private final Callback callback;

    public TrackInfoTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(final ShoutcastMetadata metadata) {
        if (!isCancelled() && callback != null) {
            callback.onResult(metadata);
        }
    }
}
