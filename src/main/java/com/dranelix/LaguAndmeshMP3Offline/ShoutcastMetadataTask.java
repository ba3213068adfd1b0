/*
 * Runs in the background and fetches the status page from the stream's host. It strips the page's
 * HTML tags and parses the remaining text into listener counts, bitrate and song title. Only the
 * first URI passed in is read.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server's 7.html page. A server that does not
 * answer gives {@link StreamMetadata#empty()}.
 */
public class ShoutcastMetadataTask extends MetadataTask<String>
{
    private static final int TIMEOUT_MILLIS = 10000;

    public ShoutcastMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris)
    {
        try {
            URL stream = new URL(uris[0]);
            // Keeps the stream's protocol, host and port but swaps in the status path; a URL
            // without a port gives -1, which the URL then treats as the protocol's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            try {
                // The server gives its status page only to a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                }
                // For example, "<body>5,1,10,100,4,128,Song</body>" leaves "5,1,10,100,4,128,Song"
                // for parse.
                return StreamMetadata.parse(bytes.toString("UTF-8").replaceAll("<[^>]*>", ""));
            } finally {
                // Runs on success and on failure, so no connection is left open.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A timeout, refused connection or HTTP error status all end up here.
            return StreamMetadata.empty();
        }
    }
}
