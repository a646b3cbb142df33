package com.ixlelix.lagubagindasoffline;

import java.lang.ref.WeakReference;

/**
 * Receives the result of a FetchTask on the main thread. The screen is held weakly, so a result
 * that arrives after the screen is gone is dropped by the callback.
 */
public abstract class FetchCallback
{
    private final WeakReference<AndromoActivity> activityRef;

    public FetchCallback(AndromoActivity activity)
    {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * The screen, or null once it has been collected, is finishing or was destroyed.
     */
    public AndromoActivity getActivity()
    {
        AndromoActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return null;

        return activity;
    }

    public abstract void onFetchComplete(Object result);
}
