package com.drarivex.rnaitsong;

/**
 * Forwards stream metadata for one item to the activity.
 */
final class Audio555639$16 implements ShoutcastMetadataReader.Listener {
    final Audio555639 audio;
    final AudioItem item;

    Audio555639$16(final Audio555639 paramAudio555639, final AudioItem paramAudioItem) {
        super();
        audio = paramAudio555639;
        item = paramAudioItem;
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata paramShoutcastMetadata) {
        audio.showTrackInfo(item, paramShoutcastMetadata);
    }

    @Override
    public final void onError(final String badHtml, final int statusCode) {
        // Only status codes -3 and -1 keep the response body in lastBadHtml. Other errors are
        // dropped.
        if (statusCode == -3 || statusCode == -1) {
            this.audio.lastBadHtml = badHtml;
        }
    }
}
