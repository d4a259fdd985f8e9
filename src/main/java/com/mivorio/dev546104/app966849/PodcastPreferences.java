package com.mivorio.dev546104.app966849;

import android.content.Context;
import android.preference.PreferenceManager;

/** The listening settings kept in the app's preferences. */
public class PodcastPreferences {

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
