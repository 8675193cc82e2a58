/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched;
 * it must run on the UI thread.
 */
package com.drarivex.rnaitsong;

import android.widget.Toast;

final class TrackInfoErrorNotice implements Runnable {
    final Audio555639 audio;

    TrackInfoErrorNotice(final Audio555639 audio) {
        super();
        this.audio = audio;
    }

    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
