/*
 * Reads the saved stream mode from the private "PodcastPreferences" file, defaulting to STREAM.
 */
package com.ixlelix.lagubagindasoffline;

import android.content.Context;

/**
 * The player settings kept in shared preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static StreamMode getStreamMode(Context context)
    {
        String mode = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE).getString("StreamMode", StreamMode.STREAM.name());
        // A stored name that matches no StreamMode constant makes valueOf throw
        // IllegalArgumentException.
        return StreamMode.valueOf(mode);
    }
}
