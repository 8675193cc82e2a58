/*
 * Runs on the task's background thread, pointing a MediaMetadataRetriever at the asset's region of
 * its file descriptor and wrapping the title in a ShoutcastMetadata; the finally block releases
 * the retriever and closes the descriptor on every path.
 */
package com.drarivex.rnaitsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title of an asset track; no title or a failure gives
 * ShoutcastMetadata.empty(). The descriptor given to execute() is closed when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetMetadataTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(final AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length matter because the descriptor's file can hold more than this one
            // track.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // An empty title counts as none.
            return title != null && title.length() > 0 ? new ShoutcastMetadata(title) : ShoutcastMetadata.empty();
        } catch (RuntimeException e) {
            return ShoutcastMetadata.empty();
        } finally {
            // Separate try blocks, so a failing release still closes the descriptor.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
