package com.dranelix.LaguAndmeshMP3Offline;

/**
 * How the player gets a remote track: streamed while it plays.
 */
public enum PlayerType
{
    STREAM
}
