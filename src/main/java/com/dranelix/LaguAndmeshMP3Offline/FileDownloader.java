/*
 * Downloads one URI at a time to a file on the IntentService worker thread and reports each stage
 * as a local broadcast carrying the request's extras. onHandleIntent reads the request extras and
 * calls downloadFile, which holds a Wi-Fi lock around Downloader.download and reports progress
 * through a DownloadProgressListener. onStartCommand sees every intent on the main thread first,
 * so a cancel can set the shared cancelled flags while a download is still running. When
 * downloadFile returns, onHandleIntent sends CANCELLED if the flag is set, or otherwise DOWNLOADED
 * for a returned file; errors are broadcast where they occur.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
   /**
    * Action and extra keys shared by request intents and the outgoing broadcasts; each broadcast
    * copies the request's extras and then sets the keys listed here.
    */
   private static final String ACTION_CANCEL = "com.dranelix.LaguAndmeshMP3Offline.FileDownloader.action.CANCEL";
   private static final String ACTION_BROADCAST_DOWNLOADING = "com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.DOWNLOADING";
   private static final String ACTION_BROADCAST_DOWNLOADED = "com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.DOWNLOADED";
   private static final String ACTION_BROADCAST_CANCELLED = "com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.CANCELLED";
   private static final String ACTION_BROADCAST_ERROR = "com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.ERROR";
   private static final String ACTION_BROADCAST_PROGRESS = "com.dranelix.LaguAndmeshMP3Offline.FileDownloader.broadcast.PROGRESS";
   private static final String EXTRA_FROM_URI = "com.dranelix.LaguAndmeshMP3Offline.extra.FROM_URI";
   private static final String EXTRA_TO_PATH = "com.dranelix.LaguAndmeshMP3Offline.extra.TO_PATH";
   private static final String EXTRA_TIMESTAMP = "com.dranelix.LaguAndmeshMP3Offline.extra.TIMESTAMP";
   private static final String EXTRA_ACCEPT_HEADER = "com.dranelix.LaguAndmeshMP3Offline.extra.ACCEPT_HEADER";
   private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dranelix.LaguAndmeshMP3Offline.extra.UNACCEPTABLE_MIME_TYPES";
   private static final String EXTRA_OVERWRITE = "com.dranelix.LaguAndmeshMP3Offline.extra.OVERWRITE";
   private static final String EXTRA_ERROR_MESSAGE = "com.dranelix.LaguAndmeshMP3Offline.extra.ERROR_MESSAGE";
   private static final String EXTRA_PROGRESS_BYTES = "com.dranelix.LaguAndmeshMP3Offline.extra.PROGRESS_BYTES";
   private static final String EXTRA_TOTAL_BYTES = "com.dranelix.LaguAndmeshMP3Offline.extra.TOTAL_BYTES";

   /**
    * Set by onStartCommand and onDestroy on the main thread and read by the worker thread, hence
    * volatile.
    */
   private volatile boolean cancelled;
   /**
    * Timestamp of the request being handled, 0 when the request carried none; compared with a
    * cancel's timestamp to decide whether the cancel applies.
    */
   private volatile long timestamp;
   /**
    * URI of the request being handled; a cancel that names a URI matches only when it equals this
    * value.
    */
   private volatile String sourceUri;
   /**
    * Assigned in onCreate and used by every broadcast, so no broadcast can be sent before onCreate
    * has run.
    */
   LocalBroadcastManager broadcastManager;
   /**
    * Listener of the latest download, kept in a field so that a cancel arriving mid-download can
    * set that listener's own flag.
    */
   DownloadProgressListener progressListener;

   public FileDownloader()
   {
      super("FileDownloader");
   }

   /**
    * Returns the target file, or null when an argument is missing or an IOException occurs. When
    * toPath is a directory, the name is guessed from the URI, for example a URI ending in
    * /song.mp3 with /music gives /music/song.mp3. The IllegalArgumentException thrown below is not
    * caught here.
    */
   private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent requestIntent)
   {
      if (fromUri == null || toPath == null)
      {
         return null;
      }

      File targetFile = new File(toPath);
      if (targetFile.isDirectory())
      {
         String fileName = URLUtil.guessFileName(fromUri, null, null);
         if (fileName == null)
         {
            throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
         }
         targetFile = new File(targetFile, fileName);
      }
      // An existing file is returned without downloading and without a DOWNLOADING broadcast, and
      // onHandleIntent then reports it as downloaded.
      if (!overwrite && targetFile.exists())
      {
         return targetFile; // If not overwriting and the file already exists, just return the existing file.
      }

      // The Wi-Fi lock is held for the length of the download and released in the finally block,
      // whether the download succeeds or throws.
      final WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
      try
      {
         if (wifiLock != null)
         {
            // Without reference counting, the single release in finally frees the lock completely.
            wifiLock.setReferenceCounted(false);
            try
            {
               // A failure to acquire is only logged, and the download goes ahead without the
               // lock.
               wifiLock.acquire();
            }
            catch (UnsupportedOperationException uoe)
            {
               uoe.printStackTrace();
            }
         }

         final String path = targetFile.getAbsolutePath();
         final Intent downloadingIntent = new Intent();
         downloadingIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
         downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // The request extras are copied first, so the URI and path put afterwards replace any
         // extras of the same name.
         if (requestIntent != null)
         {
            downloadingIntent.putExtras(requestIntent.getExtras());
         }
         downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
         downloadingIntent.putExtra(EXTRA_TO_PATH, path);
         broadcastManager.sendBroadcast(downloadingIntent);
         // Each download gets a new listener holding a copy of the request intent; storing it in
         // the field lets a cancel reach it.
         progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
         // Blocks the worker thread while the file is fetched; the value returned by the
         // listener's onProgress tells the downloader whether the download has been cancelled.
         Downloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);
         // The file is returned even after a cancel; onHandleIntent checks the cancelled flag
         // before treating the result as downloaded.
         return targetFile;
      }
      catch (IOException e)
      {
         e.printStackTrace();
         // The error is broadcast here, so the caller sees only the null result.
         broadcastError(fromUri, e.getMessage(), requestIntent);
      }
      finally
      {
         if (wifiLock != null && wifiLock.isHeld())
         {
            wifiLock.release();
         }
      }
      return null;
   }

   /**
    * Called both from onStartCommand when a cancel matches and from onHandleIntent after the
    * download returns, so one cancelled download can produce two CANCELLED broadcasts.
    */
   private void broadcastCancelled(final String fromUri, final Intent requestIntent)
   {
      final Intent cancelledIntent = new Intent();
      cancelledIntent.setAction(ACTION_BROADCAST_CANCELLED);
      cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (requestIntent != null)
      {
         cancelledIntent.putExtras(requestIntent);
      }
      cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
      broadcastManager.sendBroadcast(cancelledIntent);
   }

   private void broadcastError(final String fromUri, final String message, final Intent requestIntent)
   {
      final Intent errorIntent = new Intent();
      errorIntent.setAction(ACTION_BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (requestIntent != null)
      {
         errorIntent.putExtras(requestIntent);
      }
      errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
      errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
      broadcastManager.sendBroadcast(errorIntent);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Flags both the service and the running listener, so a download still in progress stops its
      // progress broadcasts and is reported as cancelled.
      cancelled = true;
      if (progressListener != null)
      {
         progressListener.cancelled = true;
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // A cancel request has already been acted on in onStartCommand. Each download starts
      // uncancelled, since a cancel stops only the download that is running.
      if (ACTION_CANCEL.equals(intent.getAction()))
      {
         return;
      }
      cancelled = false;
      sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
      // A missing timestamp reads as 0, so any later cancel that names this URI applies to the
      // download.
      timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
      final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
      final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
      final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      // Overwriting is on unless the request turns it off.
      final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
      if (sourceUri != null && toPath != null)
      {
         final File tempFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
         // Cancellation takes precedence over the result: a cancelled download reports CANCELLED
         // even when a file was returned.
         if (cancelled)
         {
            broadcastCancelled(sourceUri, intent);
         }
         else if (tempFile != null)
         {
            final String path = tempFile.getAbsolutePath();
            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(ACTION_BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
            {
               downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, sourceUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(downloadedIntent);
         }
      }
      else
      {
         // Reached when the URI or the target path is missing, so sourceUri in this broadcast can
         // be null.
         broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel takes effect while the
    * worker thread is busy with an earlier download.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if ((intent != null))
      {
         final String action = intent.getAction();
         if ((action != null) && action.equals(ACTION_CANCEL))
         {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final long timestampCancel = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            // A cancel applies when either timestamp is 0 or the cancel is at least as new as the
            // request; for example, a cancel stamped 100 stops a request stamped 90 but not one
            // stamped 120.
            final boolean ourCancel = ((timestampCancel == 0) || (timestamp == 0) || (timestampCancel >= timestamp));
            // A cancel with no URI stops whatever is running; a cancel with a URI must be
            // non-empty, equal the current sourceUri and pass the timestamp check.
            if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && ourCancel))
            {
               cancelled = true;
               if (progressListener != null)
               {
                  progressListener.cancelled = true;
               }
               broadcastCancelled(sourceUri, intent);
            }
         }
      }
      // Cancel intents are still passed on and queued behind the waiting downloads, which still
      // run; onHandleIntent ignores them.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Turns the downloader's callbacks into PROGRESS broadcasts and returns the cancel flag, which
    * onStartCommand and onDestroy set from the main thread.
    */
   final class DownloadProgressListener implements Downloader.ProgressListener
   {
      private long totalBytes;
      private String fromUri;
      private Intent requestIntent;
      boolean cancelled;

      DownloadProgressListener(final String fromUri, final Intent requestIntent)
      {
         this.fromUri = fromUri;
         this.requestIntent = requestIntent;
      }

      /**
       * For example, 100 MB gives an interval of 5 MB, while 10 MB gives 0.5 MB, which is raised
       * to 2 MB; before any total is set, totalBytes is 0 and the interval is 2 MB.
       */
      @Override
      public final int getProgressInterval()
      {
         // Report progress every 5% of the total size, but at intervals of no less than 2MB.
         return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
      }

      /**
       * Broadcasts the byte count together with the total unless cancelled, then returns true once
       * cancelled, and once cancelled it sends nothing.
       */
      @Override
      public final boolean onProgress(long byteCount)
      {
         if (!cancelled)
         {
            final Intent progressIntent = new Intent();
            progressIntent.setAction(ACTION_BROADCAST_PROGRESS);
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null)
            {
               progressIntent.putExtras(requestIntent.getExtras());
            }
            progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
            progressIntent.putExtra(EXTRA_PROGRESS_BYTES, byteCount);
            progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(progressIntent);
         }
         return cancelled;
      }

      /**
       * Until this is called, progress broadcasts carry a total of 0.
       */
      @Override
      public final void setTotalBytes(long totalBytes)
      {
         this.totalBytes = totalBytes;
      }
   }
}
