package com.dranelix.LaguAndmeshMP3Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colors read from themes, and colors that go with them.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource that the attribute points at in the context's theme, or 0.
     */
    static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // References are followed, so an attribute that points at another attribute still gives
        // the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // 0, which is transparent, when the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    static int getThemePrimaryColor(Context context, int themeResId)
    {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        // Gives 0 when the theme sets no colorPrimary. The array is recycled right after this
        // read.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * Black on a light color, white on a dark one.
     */
    static int getContrastingColor(int color)
    {
        // Luminance runs from 0 for black to 1 for white. Pure red is about 0.21, so it gets
        // white.
        return ColorUtils.calculateLuminance(color) > 0.4 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The color half faded into the background, for what is switched off.
     */
    static int getMutedColor(int background, int color)
    {
        // At ratio 0.5 each channel, alpha included, is the average of the two colors. White over
        // black gives a mid grey.
        return ColorUtils.blendARGB(color, background, 0.5f);
    }
}
