package com.ixlelix.lagubagindasoffline;

/**
 * Receives a track's tag fields, or null when none could be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
