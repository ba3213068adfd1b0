/*
 * Keeps a CacheItem per source URI in an access-ordered map guarded by the object's lock. The
 * setters create missing entries through obtain, which evicts first; evict walks from the least
 * recently used entry and deletes the files of those it drops. Status changes reach the status
 * listener after the lock is released. load and save keep the entries in a versioned binary file
 * in the app's private storage, and mergeInto takes in another map's entries.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The downloaded tracks and their states, by source URI. It holds at most its capacity of
 * entries: past it, the least recently used entry that is not kept nor downloading is dropped and
 * its file deleted. It is shared between the main thread and the loader and saver threads.
 */
public class AudioCacheMap
{
    /**
     * Called by evict with the source URI, the absolute path of the dropped file and whether
     * deleting it succeeded; it runs while the map's lock is held.
     */
    interface DeleteCallback
    {
        void onDeleted(String from_uri, String to_uri, boolean result);
    }

    static final AudioCacheMap DEFAULT = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    private static final int FILE_VERSION = 1;

    volatile CacheListener.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * Access order is on, so each get or put moves the entry to the end and iteration starts at
     * the least recently used; the containsKey in hasItem does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteCallback deleteCallback)
    {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The app's folder on external storage that holds the downloaded files.
     */
    String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
    }

    /**
     * A new file name for a download of the URI, with the URI's extension.
     */
    String newFilename(String uri)
    {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : ".mp3");
    }

    synchronized boolean hasItem(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * True when the URI has a stored file name, whether or not its download has finished.
     */
    synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.filePath.length() > 0;
    }

    synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // A missing URI gets CacheItem.empty() instead of null and adds no entry, so callers can
        // read its fields directly.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String uri)
    {
        return getItem(uri).status;
    }

    String getFilePath(String uri)
    {
        String path = getItem(uri).filePath;
        // The stored path is relative to getDirectory(), so "x.mp3" becomes
        // ".../files/audio/x.mp3"; an empty stored path stays empty.
        return path.length() > 0 ? new File(getDirectory(), path).getAbsolutePath() : "";
    }

    /**
     * The stored file as a file URI.
     */
    String getFilePathAlt(String uri)
    {
        String path = getFilePath(uri);
        return path.length() > 0 ? "file://" + path : "";
    }

    synchronized void setPath(String uri, String path)
    {
        obtain(uri).filePath = path;
    }

    synchronized void setKeep(String uri, boolean keep)
    {
        obtain(uri).complete = keep;
    }

    synchronized void setProgress(String uri, int progress)
    {
        obtain(uri).progress = progress;
    }

    void setProgressStatus(String uri, int progress, CacheItem.Status status)
    {
        // These are two separately locked steps, so another thread can see the new progress before
        // the new status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Tells the status listener of a change.
     */
    void setStatus(String uri, CacheItem.Status status)
    {
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }

        // The listener is called after the lock is released, so it runs without holding the map.
        CacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Takes in the entries of the other map; where both have one, the other map's entry wins.
     */
    void mergeInto(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock and this one is filled under this lock, and
        // both are never held at once. Afterwards both maps share the same CacheItem objects,
        // which are not copied.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
            evict(capacity);
        }
    }

    void load(Context context, String filename, CancellableTask task) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Entries are read in the order save writes them, and an unknown status name makes
            // valueOf throw.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + filename);
            }
            // A cancelled load stops between entries and keeps those already read. Entries are
            // added without eviction, so a long file can leave the map over capacity until the
            // next obtain or merge.
            for (int i = in.readInt(); i > 0 && !task.isCancelled(); i--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.complete = in.readBoolean();
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(uri, item);
                }
            }
        }
    }

    /**
     * Writes a copy of the entries taken at once; a cancelled save writes nothing.
     */
    void save(Context context, String filename, CancellableTask task) throws IOException
    {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            // Only the entry list is copied here; the items' fields are read below without the
            // lock.
            entries = new ArrayList<>(items.entrySet());
        }
        // Cancellation is checked only here; once writing starts, it runs to the end.
        if (task.isCancelled()) {
            return;
        }

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.complete);
                out.writeInt(item.progress);
            }
        }
    }

    private CacheItem obtain(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            // Evicting down to capacity - 1 leaves room for the new entry: with capacity 3 and
            // three droppable entries, one goes and the map ends at 3. When no entry can be
            // dropped, the map grows past capacity.
            evict(capacity - 1);
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void evict(int limit)
    {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Starts at the least recently used entry and stops once the size is within the limit or
        // the entries run out.
        while (items.size() > limit && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            // Kept entries and those queued or downloading are skipped and never evicted.
            if (item.complete || item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING) {
                continue;
            }
            iterator.remove();
            if (item.filePath.length() > 0) {
                String path = new File(getDirectory(), item.filePath).getAbsolutePath();
                boolean deleted = new File(path).delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }
}
