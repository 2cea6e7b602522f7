package com.mivorio.dev546104.app964280;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings the screens read when they start.
 */
class PodcastPreferences {
    /** The player type set under "player_type"; STREAM when none is set. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
