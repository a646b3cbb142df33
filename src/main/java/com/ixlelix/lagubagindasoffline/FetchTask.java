package com.ixlelix.lagubagindasoffline;

import android.os.AsyncTask;

/**
 * The background half of a track info fetch: subclasses read their input in doInBackground and
 * the callback gets the result on the main thread, unless the task was cancelled.
 */
public abstract class FetchTask<Params> extends AsyncTask<Params, Void, Object>
{
    protected final FetchCallback callback;

    protected FetchTask(FetchCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if (callback != null && !isCancelled())
            callback.onFetchComplete(result);
    }
}
