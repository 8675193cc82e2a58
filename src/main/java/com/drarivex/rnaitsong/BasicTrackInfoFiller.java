/*
 * A Runnable that shows dialog 2 filled with only the item's title and description, after removing
 * dialog 3, resetting the dialog and dismissing the loading indicator; it calls dialog and view
 * methods, so it must run on the UI thread.
 */
package com.drarivex.rnaitsong;

final class BasicTrackInfoFiller implements Runnable {
    final AudioItem item;
    final Audio555639 audio;


    BasicTrackInfoFiller(final Audio555639 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoDialog();
        audio.dismissTrackInfoLoading();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
