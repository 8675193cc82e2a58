package com.drarivex.rnaitsong;

/**
 * Forwards stream metadata for one item to the activity.
 */
final class StreamMetadataForwarder implements ShoutcastMetadataReader.Listener {
    final Audio555639 audio;
    final AudioItem item;

    StreamMetadataForwarder(final Audio555639 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int statusCode) {
        // Only an empty page and a page that is not a status line keep the stream's url in
        // lastBadUrl. Other errors are dropped.
        if (statusCode == ShoutcastMetadataReader.EMPTY_PAGE
                || statusCode == ShoutcastMetadataReader.NOT_A_STATUS_LINE) {
            this.audio.lastBadUrl = url;
        }
    }
}
