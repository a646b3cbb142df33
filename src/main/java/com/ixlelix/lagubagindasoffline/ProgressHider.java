package com.ixlelix.lagubagindasoffline;

import android.os.Handler;

/**
 * Runs a blink step every delayMillis while running is set. The owner posts task once and sets
 * running; clearing running, or removing task from handler, ends the loop.
 */
public class ProgressHider
{
    final Handler handler = new Handler();
    final long delayMillis = 500;
    boolean running;
    final Runnable task;

    public ProgressHider(final Runnable blinkStep)
    {
        task = new Runnable()
        {
            @Override
            public void run()
            {
                blinkStep.run();
                if (running)
                    handler.postDelayed(this, delayMillis);
            }
        };
    }
}
