/*
 * Holds a track's URI, texts and source type, with album, artist and year filled in later. It is
 * written to a parcel field by field and rebuilt in the same order, and tracks are compared by
 * normalized URI rather than as objects.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and in the saved instance state.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from, as the track types array names it: "asset", "remote" (a file on a
     * server) or "live" (a live stream).
     */
    public enum Type
    {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * Matching ignores case, and any other name, null included, gives ASSET; for example
         * "Remote" gives REMOTE.
         */
        static Type fromName(String name)
        {
            if ("live".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            }
            return "remote".equalsIgnoreCase(name) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    public boolean isRemote()
    {
        // True for live streams as well as remote files.
        return type != Type.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the cache; a live stream never ends.
     */
    public boolean isCacheable()
    {
        return type == Type.REMOTE;
    }

    static String normalizeUri(String uri)
    {
        return Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // The null checks come first because normalizeUri calls trim on the URI, and the final
        // comparison also ignores case in the rest of the URI.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order here must match the reads in CREATOR; the type is written by name and read
        // back with valueOf.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
