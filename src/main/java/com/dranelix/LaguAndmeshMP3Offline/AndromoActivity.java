package com.dranelix.LaguAndmeshMP3Offline;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content and its toolbar (the action bar) through
 * the hooks that each screen overrides, hands the toolbar's colors to the screen once they are
 * known, and asks the screen to load its ad a moment after it starts.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private static final String TAG = "AndromoActivity";
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Created while the screen is built on the main thread, so the delayed ad load runs on the
     * main thread.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class NavigationHelper
    {
        /**
         * True when one of the screen's parent classes, other than the screen itself, is a screen
         * of this app.
         */
        public boolean isParentReachable(AndromoActivity activity, String theme)
        {
            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                String className = prefix + name;
                // The screen's own class is skipped, so a screen that lists itself as its parent
                // is not counted as reachable.
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        // This throws NameNotFoundException for a class that is not a declared
                        // activity, and the loop goes on to the next name.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a screen of this app
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The content is set first because the action bar read next may come from it.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows on detail screens and on screens with a reachable parent.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        Log.d(TAG, getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());

        // If the screen is destroyed within the first second, onDestroy removes this load before
        // it runs.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The screen's views exist by now, so they can take the toolbar theme's colors.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // A theme without toolbar_theme resolves to 0. Then no colors are applied and
        // onToolbarSwatchReady is never called.
        if (themeId != 0) {
            int background = ThemeUtils.getThemePrimaryColor(this, themeId);
            // Window.setStatusBarColor exists only from API 21 (Lollipop).
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(background);
            }
            onToolbarSwatchReady(background, ThemeUtils.getContrastingColor(background));
        }
    }

    @Override
    protected void onDestroy()
    {
        // This is removed before super.onDestroy so a pending ad load never reaches a destroyed
        // screen.
        adHandler.removeCallbacks(delayedAdLoad);

        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * Ends the screen's menu. Its own items are already inflated; the flag says whether it takes
     * the app's shared items, of which this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems)
    {
        // The inflater and the flag are not used.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called with the toolbar's background and title colors.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
    }

    public void onDelayedAdLoad()
    {
    }
}
