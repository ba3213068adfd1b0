/*
 * Keeps a list of AudioItem tracks and a current index, and moves through them in list order or in
 * a drawn shuffle order, following the repeat mode. A Builder collects settings and tracks in one
 * of two ways: from parallel track arrays through setTracks or PlaylistExpander, or from a saved
 * JSON file through PlaylistLoader.load, whose builder the Playlist(loader, context) constructor
 * turns into a playlist. PlaylistLoader.save writes the same fields back, so a reloaded playlist
 * keeps its shuffle order and current track. The expander and the loader keep a volatile state,
 * and once it reads CANCELLED they stop setting COMPLETED.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, the current track, and the order in which tracks follow each other.
 */
public class Playlist
{
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by every playlist and created lazily by ensureInitialized, so all shuffle orders come
     * from one generator.
     */
    private static Random random;

    public final String id;
    public final String folder;
    public final String constraints;
    public final long bornMillisecs;
    public final float radius;
    public final long onsetDelayTime;
    public final long fadeTime;
    public final AdvanceMode advanceMode;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public AudioService.State playerState = AudioService.State.Stopped;
    public final List<AudioItem> items;
    /**
     * When set, position p in play order plays items.get(shuffleOrder.get(p)). Before use, only
     * its size is compared with the number of items.
     */
    public List<Integer> shuffleOrder;
    /**
     * An index into items, or -1 when the playlist was built with no items.
     */
    private int currentIndex;

    private Playlist(Builder builder)
    {
        id = builder.id;
        folder = builder.folder;
        constraints = builder.constraints;
        bornMillisecs = builder.bornMillisecs;
        radius = builder.radius;
        onsetDelayTime = builder.onsetDelayTime;
        fadeTime = builder.fadeTime;
        advanceMode = builder.advanceMode;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        items = builder.items;
        shuffleOrder = builder.shuffleOrder;
        // A given or saved index is kept only if it points into items; otherwise the first track
        // is current. For example, the builder default -1 with three items becomes 0, and with no
        // items it stays -1.
        currentIndex = isValidIndex(builder.currentIndex) ? builder.currentIndex : (items.isEmpty() ? -1 : 0);
        // A shuffled playlist needs an order as long as items, so a missing order, or one saved
        // for a different number of tracks, is drawn anew here.
        if (shuffleMode == ShuffleMode.SHUFFLE && !isValidOrder(shuffleOrder)) {
            shuffle();
        }
    }

    /**
     * The playlist that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context)
    {
        // Needs load to have parsed the file, since loaded is null until then; the context is not
        // used.
        this(loader.loaded);
    }

    /**
     * Whether the screen's playlist is kept in a file and filled from the track arrays when that
     * file is missing or stale, rather than built from the arrays at every start.
     */
    public static boolean isExpandable(Context context)
    {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Sets up what all playlists share: the source of shuffle orders.
     */
    public static synchronized void ensureInitialized()
    {
        // Synchronized so that two threads arriving together create a single Random.
        if (random == null) {
            random = new Random();
        }
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Out-of-range indexes, including -1, are ignored and the current track stays.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getItem(int index)
    {
        // Null for any index outside items, such as the -1 of an empty playlist.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isSamePlaylist(Playlist other)
    {
        // A playlist with no id matches none, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Draws a new shuffle order of all the tracks.
     */
    public void shuffle()
    {
        // The shared Random must exist before Collections.shuffle uses it.
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        // Replaces the list rather than reordering the old one, so a reference to the previous
        // order keeps its order.
        shuffleOrder = order;
    }

    /**
     * Moves to the track after the current one in play order and returns its index. At a track's
     * end, repeating one track stays on it, and without repeat the last track ends the playlist
     * (-1, the current track unchanged). Otherwise the order wraps around.
     */
    public int next(AdvanceReason reason)
    {
        if (items.isEmpty()) {
            return -1;
        }
        // With repeat of one track, a natural end replays it, while a manual skip still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        // Works in play order. For example, with shuffle order [2, 0, 1] and current index 0 the
        // position is 1, so the next position is 2 and the next index is 1.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            // For example, with three tracks in list order and current index 2, a manual next
            // wraps to 0, while a track end with repeat off returns -1 and leaves currentIndex at
            // 2.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order, wrapping around, and returns its
     * index.
     */
    public int previous()
    {
        if (items.isEmpty()) {
            return -1;
        }
        // Before the first position the order wraps to its last one; for example, in list order
        // with current index 0 of three tracks, previous moves to 2.
        int position = playPosition() - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        return currentIndex;
    }

    private boolean isShuffled()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Repairs a missing or wrong-size order on demand, so next and previous still work after
        // shuffleMode is switched to SHUFFLE.
        if (!isValidOrder(shuffleOrder)) {
            shuffle();
        }
        return true;
    }

    private boolean isValidOrder(List<Integer> order)
    {
        return order != null && order.size() == items.size();
    }

    private int playPosition()
    {
        // A current index absent from the order gives -1 here, so next starts at the first
        // shuffled position and previous at the last.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position)
    {
        // In list order the position is the index itself.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    public static class Builder
    {
        public enum SourceType { RESOURCES }

        public String id;
        public SourceType sourceType = SourceType.RESOURCES;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        String folder = "";
        String constraints = "";
        /**
         * Taken when the builder is created; both the loader and the expander overwrite it.
         */
        long bornMillisecs = System.currentTimeMillis();
        float radius;
        long onsetDelayTime;
        long fadeTime;
        /**
         * -1 leaves the choice to the Playlist constructor, which then starts at the first track.
         */
        int currentIndex = -1;
        List<Integer> shuffleOrder;
        final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not used, which lets the expander pass null.
         */
        public Builder(Context context)
        {
        }

        /**
         * Adds one track for each entry of the parallel arrays. The type decides whether a file is
         * an asset, a remote file or a live stream.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // The length of files drives the loop, so each other array must be at least as long,
            // or an index error is thrown partway after the earlier tracks were added.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        public Playlist build()
        {
            return new Playlist(this);
        }
    }

    /**
     * Fills an empty playlist of the given id from the track arrays.
     */
    public static class PlaylistExpander
    {
        public enum ExpandState { NOT_STARTED, RUNNING, COMPLETED, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by expand between its steps.
         */
        public volatile ExpandState state = ExpandState.NOT_STARTED;
        public long bornMillisecs;
        public float radius;
        public long onsetDelayTime;
        public long fadeTime;
        private final String id;
        private final String constraints;

        public PlaylistExpander(String id, String constraints)
        {
            this.id = id;
            this.constraints = constraints;
        }

        public void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            Builder builder = new Builder(null);
            builder.id = id;
            builder.constraints = constraints;
            builder.bornMillisecs = bornMillisecs;
            builder.radius = radius;
            builder.onsetDelayTime = onsetDelayTime;
            builder.fadeTime = fadeTime;

            // A cancel before the start adds no tracks. A cancel during setTracks keeps CANCELLED
            // instead of COMPLETED, although the tracks are already added. The builder is returned
            // either way, so callers check isCancelled.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
                builder.setTracks(files, titles, descriptions, types);
                if (!isCancelled()) {
                    state = ExpandState.COMPLETED;
                }
            }
            return builder;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files.
     */
    public static class PlaylistLoader
    {
        public enum LoadState { NOT_STARTED, RUNNING, COMPLETED, CANCELLED, FAILED }

        /**
         * Public and volatile, so CANCELLED written from another thread is seen by the checks in
         * load and save.
         */
        public volatile LoadState state = LoadState.NOT_STARTED;
        public long savedMillisecs;
        private final Playlist playlist;
        /**
         * Set by load once the JSON was parsed to its end; the Playlist(loader, context)
         * constructor reads it.
         */
        private Builder loaded;

        public PlaylistLoader()
        {
            // Without a playlist only load can be used, since save reads the playlist's fields.
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file; a file that is not a playlist leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException
        {
            if (isCancelled()) {
                return;
            }
            // An IOException while opening or reading the file propagates and leaves the state
            // RUNNING.
            state = LoadState.RUNNING;

            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                // All bytes are collected first, so a character split across two buffer reads
                // still decodes correctly as UTF-8.
                text = bytes.toString("UTF-8");
            }

            try {
                JSONObject json = new JSONObject(text);
                Builder builder = new Builder(context);
                builder.id = json.getString("id");
                builder.folder = json.getString("folder");
                builder.constraints = json.getString("constraints");
                builder.bornMillisecs = json.getLong("bornMillisecs");
                builder.radius = (float) json.getDouble("radius");
                builder.onsetDelayTime = json.getLong("onsetDelayTime");
                builder.fadeTime = json.getLong("fadeTime");
                builder.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // Every key read with a get method is required. A missing key or wrong type raises
                // JSONException, an unknown enum name raises IllegalArgumentException, and both
                // end in FAILED with loaded unchanged.
                builder.currentIndex = json.getInt("currentIndex");

                // Optional because save omits it when the playlist had no shuffle order.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    builder.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        builder.shuffleOrder.add(order.getInt(i));
                    }
                }

                JSONArray tracks = json.getJSONArray("items");
                // The track loop stops at a cancel, so loaded may then hold only the first tracks
                // while the state stays CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    // optString with a null fallback gives null for the keys that save left out
                    // through putOpt.
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }

                savedMillisecs = json.getLong("savedMillisecs");
                loaded = builder;
                if (!isCancelled()) {
                    state = LoadState.COMPLETED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;

            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .putOpt("album", item.album)
                            .putOpt("artist", item.artist)
                            .putOpt("year", item.year));
                }

                // Writes every key that load requires, plus the time of this save, so a saved file
                // loads back into an equal builder.
                JSONObject json = new JSONObject()
                        .put("savedMillisecs", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("folder", playlist.folder)
                        .put("constraints", playlist.constraints)
                        .put("bornMillisecs", playlist.bornMillisecs)
                        .put("radius", playlist.radius)
                        .put("onsetDelayTime", playlist.onsetDelayTime)
                        .put("fadeTime", playlist.fadeTime)
                        .put("advanceMode", playlist.advanceMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.getCurrentIndex())
                        .putOpt("shuffleOrder", playlist.shuffleOrder != null ? new JSONArray(playlist.shuffleOrder) : null)
                        .put("items", tracks);
                text = json.toString();
            } catch (JSONException e) {
                // A JSON failure reaches callers as an IOException, leaving the state RUNNING and
                // the file untouched.
                throw new IOException(e);
            }

            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // A cancel during the write still lets the file be written, but the state stays
            // CANCELLED.
            if (!isCancelled()) {
                state = LoadState.COMPLETED;
            }
        }
    }
}
