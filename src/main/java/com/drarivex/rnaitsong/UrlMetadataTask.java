/*
 * Runs ShoutcastMetadataReader synchronously on the background thread and catches its result in a
 * one-element array that the anonymous listener writes into. Any error leaves the array's initial
 * empty() value, so the task returns empty() rather than null.
 */
package com.drarivex.rnaitsong;

/**
 * Reads the SHOUTcast status of the stream url given to execute(); any error gives
 * ShoutcastMetadata.empty().
 */
public class UrlMetadataTask extends TrackInfoTask<String> {
    public UrlMetadataTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(final String... urls) {
        final ShoutcastMetadata[] result = {ShoutcastMetadata.empty()};
        new ShoutcastMetadataReader(new ShoutcastMetadataReader.Listener() {
            @Override
            public void onMetadata(final ShoutcastMetadata metadata) {
                result[0] = metadata;
            }

            @Override
            public void onError(final String url, final int statusCode) {
            }
        }).read(urls[0]);
        return result[0];
    }
}
