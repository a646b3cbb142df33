package com.ixlelix.lagubagindasoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app's screens, by their index in activity_000_classes.
 */
public final class ActivityLabels
{
    private ActivityLabels()
    {
    }

    /**
     * The manifest label of the screen at index; the app's label for an index that names none.
     */
    public static String getLabel(Context context, int index)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classNames.length)
        {
            try
            {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Falls through to the app's label
            }
        }

        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
