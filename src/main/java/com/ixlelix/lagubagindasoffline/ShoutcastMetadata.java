package com.ixlelix.lagubagindasoffline;

/**
 * What a Shoutcast server's status page tells of its stream. A status of 0 is offline, any other
 * value online. empty() is one shared instance that stands for "no data".
 */
public class ShoutcastMetadata
{
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static ShoutcastMetadata empty()
    {
        return EMPTY;
    }

    /** The song now playing, "" when the page names none. */
    public String getSongTitle()
    {
        return (songTitle != null) ? songTitle : "";
    }
}
