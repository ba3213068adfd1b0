package com.dranelix.LaguAndmeshMP3Offline;

/**
 * Decides whether queued downloads may run now: only while the device is online.
 */
final class DownloadPolicy
{
    private DownloadPolicy()
    {
    }

    static boolean canDownload()
    {
        // Queued downloads wait while the device is offline, including before ConnectionChecker is
        // initialized.
        return ConnectionChecker.isOnline();
    }
}
