package com.ixlelix.lagubagindasoffline;

/**
 * How the player gets remote audio.
 */
public enum StreamMode
{
    STREAM
}
