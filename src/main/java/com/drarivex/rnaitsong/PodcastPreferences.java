package com.drarivex.rnaitsong;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored stream type under "STREAM_TYPE"; STREAM when none is stored.
     */
    static StreamType getStreamType(final Context context) {
        return StreamType.valueOf(context.getSharedPreferences("com.drarivex.rnaitsong.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("STREAM_TYPE", StreamType.STREAM.name()));
    }
}
