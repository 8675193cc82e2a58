package com.drarivex.rnaitsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded title of the file path or url given to execute(); no title or a failure
 * gives ShoutcastMetadata.empty().
 */
public class FileMetadataTask extends TrackInfoTask<String> {
    public FileMetadataTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(final String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The remote tracks of a playlist come here too, as urls.
            if (paths[0].startsWith("http://") || paths[0].startsWith("https://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return title != null && title.length() > 0 ? new ShoutcastMetadata(title) : ShoutcastMetadata.empty();
        } catch (RuntimeException e) {
            return ShoutcastMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
