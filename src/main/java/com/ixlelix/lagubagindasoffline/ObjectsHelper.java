package com.ixlelix.lagubagindasoffline;

/**
 * Null-safe object comparison.
 */
public final class ObjectsHelper
{
    private ObjectsHelper()
    {
    }

    public static boolean areEqual(Object a, Object b)
    {
        return (a == null) ? b == null : a.equals(b);
    }
}
