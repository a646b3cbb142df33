package com.ixlelix.lagubagindasoffline;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Milliseconds as "m:ss": 65000 gives "1:05"; a negative time gives "0:00".
     */
    public static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
