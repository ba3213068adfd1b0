/*
 * Reads the title and bitrate tags of the first URI passed to execute, through fromTags on the
 * background thread. A runtime failure gives empty metadata instead.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
public class MediaMetadataTask extends MetadataTask<String>
{
    public MediaMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            try {
                // Released on success and on failure alike. An IOException from release is only
                // printed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
