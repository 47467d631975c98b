/*
 * Turns the stored player_type string into a PlayerType.
 */
package com.aldaria.lapoenya;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player preferences of the app, in its default shared preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // STREAM when the key is unset; a stored name that matches no constant throws
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
