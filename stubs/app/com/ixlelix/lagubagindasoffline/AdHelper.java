package com.ixlelix.lagubagindasoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad, and the ad
 * layout stays out of the way.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void loadAd(Activity activity, LinearLayout layout)
    {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    public static void reset()
    {
    }
}
