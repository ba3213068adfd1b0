/*
 * Reads the stored player type from the app's private preferences, and gives STREAM when none has
 * been stored.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
final class PodcastPreferences
{
    private static final String PREFERENCES_NAME = "com.dranelix.LaguAndmeshMP3Offline.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlayerType constant.
        return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
