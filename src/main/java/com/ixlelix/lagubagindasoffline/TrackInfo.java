package com.ixlelix.lagubagindasoffline;

/**
 * A track's tag fields as handed to a TrackInfoCallback.
 */
public class TrackInfo
{
    public String artist = "";
    public String album = "";
    public String year = "";
}
