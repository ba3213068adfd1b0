package com.dranelix.LaguAndmeshMP3Offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleter(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean result = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried after a failure. An empty list
            // gives true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (callback != null) {
            // Runs on the main thread. A null callback means the deletion is done with no report.
            callback.onResult(result);
        }
    }
}
