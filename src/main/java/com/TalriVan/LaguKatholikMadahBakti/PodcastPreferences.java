package com.TalriVan.LaguKatholikMadahBakti;

import android.content.Context;

/**
 * Player preferences. STREAM is the only player type.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Always STREAM, whatever the context; nothing stored is read.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
