package com.dranelix.LaguAndmeshMP3Offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and hands it to the listener on the main thread.
 * A cancelled task hands nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata>
{
    public interface Listener
    {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    MetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        // AsyncTask does not call this for a cancelled task, so the listener hears nothing.
        listener.onMetadataLoaded(metadata);
    }

    /**
     * The song title and bitrate of the file's own tags, or {@link StreamMetadata#empty()} when
     * it has neither.
     */
    static StreamMetadata fromTags(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Either tag alone is enough to build metadata.
        if (title == null && bitrate == null) {
            return StreamMetadata.empty();
        }

        StreamMetadata metadata = new StreamMetadata();
        metadata.songTitle = title != null ? title : "";
        // The tag is in bits per second and is stored in kbps: "128000" becomes 128. A tag that is
        // not a number throws NumberFormatException.
        metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return metadata;
    }
}
