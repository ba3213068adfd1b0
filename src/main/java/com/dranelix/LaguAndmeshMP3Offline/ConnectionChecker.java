package com.dranelix.LaguAndmeshMP3Offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. It is handed the application context once,
 * by the first service that needs it.
 */
final class ConnectionChecker
{
    /**
     * Stays null until init() is called, and isOnline() reports offline until then.
     */
    private static Context appContext;

    private ConnectionChecker()
    {
    }

    static void init(Context applicationContext)
    {
        appContext = applicationContext;
    }

    static boolean isOnline()
    {
        // Before init() there is no context to ask, so downloads wait.
        if (appContext == null) {
            return false;
        }

        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;

        // A network that is present but not connected counts as offline.
        return info != null && info.isConnected();
    }
}
