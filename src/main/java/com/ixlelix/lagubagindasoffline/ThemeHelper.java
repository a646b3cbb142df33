package com.ixlelix.lagubagindasoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colors and resources from the current theme and from theme overlays.
 */
public final class ThemeHelper
{
    // Sorted by id, as obtainStyledAttributes requires.
    private static final int[] TEXT_COLOR_ATTRS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeHelper()
    {
    }

    /**
     * The resource id a theme attribute refers to, or 0 when the theme doesn't set it.
     */
    public static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;

        return 0;
    }

    /**
     * The text colors of a theme or theme overlay.
     */
    public static TypedArray getThemeAttributes(Context context, int themeResId)
    {
        return context.obtainStyledAttributes(themeResId, TEXT_COLOR_ATTRS);
    }

    public static int getPrimaryTextColor(TypedArray attributes)
    {
        return attributes.getColor(0, 0xFFFFFFFF);
    }

    /**
     * The theme's secondary text color, or the active color when the theme has none.
     */
    public static int getInactiveColor(TypedArray attributes, int activeColor)
    {
        return attributes.getColor(1, activeColor);
    }

    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;

        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;

        return ContextCompat.getColor(context, value.resourceId);
    }
}
