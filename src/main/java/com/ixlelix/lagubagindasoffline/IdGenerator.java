package com.ixlelix.lagubagindasoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique within the process, e.g. for PendingIntent request codes.
 */
public final class IdGenerator
{
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator()
    {
    }

    public static int nextId()
    {
        return nextId.getAndIncrement();
    }
}
