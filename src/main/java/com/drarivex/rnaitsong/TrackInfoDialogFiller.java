/*
 * Fills the activity's track info fields for one item when its tags arrive, then shows dialog 2
 * after removing dialog 3 and dismissing the loading indicator. A null TrackInfo sets artist,
 * album and year to empty strings rather than null. The title and description always come from the
 * item, and the Shoutcast field is always cleared.
 */
package com.drarivex.rnaitsong;

final class TrackInfoDialogFiller implements TrackInfoCallback {
    final Audio555639 audio;
    final AudioItem item;

    TrackInfoDialogFiller(final Audio555639 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.dismissTrackInfoLoading();
        audio.showDialog(2);
    }
}
