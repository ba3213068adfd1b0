// Stand-in for the remote music and Shoutcast radio server that the playlist's remote tracks
// point at, which is not part of the app. It serves on this machine (localhost, port 18613):
// the music files of stubs/server/music under /music/, a live stream that loops remote_tone.mp3
// under /stream, that stream's Shoutcast status line under /7.html, and an HTML page under
// /page.html. Files and the stream are sent at a limited rate, as over a network.
package com.dranelix.LaguAndmeshMP3Offline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class RemoteMusicServer implements Closeable
{
    public static final int PORT = 18613;

    private static final String STREAM_FILE = "remote_tone.mp3";
    private static final String STREAM_TITLE = "Remote tone";
    private static final int STREAM_BITRATE_KBPS = 32;
    private static final int MAX_LISTENERS = 32;
    private static final int CHUNK_BYTES = 1024;
    private static final long CHUNK_MILLIS = 100;

    private final HttpServer server;
    private final Path musicDir = Paths.get(System.getProperty("basedir", "."), "stubs", "server", "music");
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private RemoteMusicServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/music/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.createContext("/page.html", exchange -> send(exchange, "text/html", "<html><body>Not music</body></html>"));
        server.start();
    }

    public static RemoteMusicServer start() throws IOException
    {
        return new RemoteMusicServer();
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException
    {
        Path file = musicDir.resolve(exchange.getRequestURI().getPath().substring("/music/".length())).normalize();
        if (!file.startsWith(musicDir) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            sendSlowly(out, bytes);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Loops the stream file until the listener hangs up.
     */
    private void serveStream(HttpExchange exchange) throws IOException
    {
        byte[] bytes = Files.readAllBytes(musicDir.resolve(STREAM_FILE));
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        // Listeners past MAX_LISTENERS are still let in here, unlike a Shoutcast server, which
        // refuses them once full.
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                sendSlowly(out, bytes);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up
        } finally {
            listeners.decrementAndGet();
        }
    }

    /**
     * The Shoutcast status line: current listeners, stream status, peak listeners, max listeners,
     * unique listeners, bitrate and song title.
     */
    private void serveStatus(HttpExchange exchange) throws IOException
    {
        // Stream status is always 1 and the song title is fixed here, while a Shoutcast server
        // reports 0 with no source and gives the current song.
        String line = listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + STREAM_BITRATE_KBPS + "," + STREAM_TITLE;
        send(exchange, "text/html", "<html><body>" + line + "</body></html>");
    }

    private static void send(HttpExchange exchange, String contentType, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendSlowly(OutputStream out, byte[] bytes) throws IOException, InterruptedException
    {
        for (int offset = 0; offset < bytes.length; offset += CHUNK_BYTES) {
            out.write(bytes, offset, Math.min(CHUNK_BYTES, bytes.length - offset));
            out.flush();
            Thread.sleep(CHUNK_MILLIS);
        }
    }
}
