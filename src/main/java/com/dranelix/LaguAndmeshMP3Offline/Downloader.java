package com.dranelix.LaguAndmeshMP3Offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file on the calling thread.
 */
final class Downloader
{
    /**
     * Told of the size and, every {@link #getProgressInterval()} bytes, of the bytes read so far.
     */
    interface ProgressListener
    {
        /**
         * Bytes between two reports; must be positive, or a report follows every read.
         */
        int getProgressInterval();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long byteCount);

        void setTotalBytes(long totalBytes);
    }

    private Downloader()
    {
    }

    /**
     * Sends the accept header when one is given and refuses an answer of an unacceptable MIME
     * type. A download stopped by the listener leaves no file behind.
     */
    static void download(String fromUri, File targetFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // Only 200 is accepted; any other code, including 206, throws before a file is opened.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String contentType = connection.getContentType();
            // Parameters are dropped: "audio/mpeg; charset=x" becomes "audio/mpeg". A missing
            // header gives "", which is refused only if the collection holds "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
            }

            if (listener != null) {
                // HttpURLConnection gives -1 when the server sends no length.
                listener.setTotalBytes(connection.getContentLength());
            }

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            try (OutputStream out = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[8192];
                long byteCount = 0;
                // Without a listener the threshold is never reached, so onProgress is never called
                // on null.
                long nextReport = listener != null ? listener.getProgressInterval() : Long.MAX_VALUE;
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    byteCount += read;
                    // Reads are up to 8192 bytes, so reports can land past the interval. With an
                    // interval of 65536, the first report comes at 65536 bytes or more, and the
                    // next one 65536 bytes after that.
                    if (byteCount >= nextReport) {
                        stopped = listener.onProgress(byteCount);
                        nextReport = byteCount + listener.getProgressInterval();
                    }
                }
            } finally {
                // Closed after the output stream; the connection is released in the outer finally.
                in.close();
            }

            if (stopped) {
                // The file is created before the first read, so a stopped download must remove it.
                // A failed read throws and leaves the partial file.
                targetFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
