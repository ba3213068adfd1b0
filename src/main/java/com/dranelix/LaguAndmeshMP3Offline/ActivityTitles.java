package com.dranelix.LaguAndmeshMP3Offline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's screens, by their index in the activity_000_classes array.
 */
final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    /**
     * The label of the screen at the index, or the app's label for an index that names none.
     */
    static String get(Context context, int index)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();

        // An index outside the array, negative ones included, falls back to the app's label. So
        // does a class the package manager does not know.
        if (index >= 0 && index < classNames.length) {
            try {
                // Names in the array are relative to the package, so the package name and a dot
                // are put in front.
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
