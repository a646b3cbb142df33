package com.ixlelix.lagubagindasoffline;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view, the action bar with its title and the Up
 * button, and calls the hooks a screen overrides where their names say.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private static final long AD_LOAD_DELAY_MILLIS = 2000;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the toolbar's colors are known; -1 stands for a color that has none.
     */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
    }

    /**
     * Called a while after the screen is shown, so ads load after the content.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
            else
                actionBar.hide();
        }

        if (getHandleCustomWindowColor())
            getWindow().setStatusBarColor(ThemeHelper.resolveColor(this, R.attr.colorPrimaryDark));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The toolbar takes the theme's primary color; there is no image to take an accent from.
        onToolbarSwatchReady(ThemeHelper.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Analytics stand-in: the screen view goes to the log.
        Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause()
    {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailMenu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up returns to the screen this one was opened from.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * A parent is reachable when the screen is not the first of the app's screens, which is the
     * one the app opens on.
     */
    public static class ParentActivityHelper
    {
        public boolean isReachable(AndromoActivity activity, String navigationStyle)
        {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null || classNames.length == 0)
                return false;

            return !activity.getClass().getName().equals(activity.getPackageName() + "." + classNames[0]);
        }
    }
}
