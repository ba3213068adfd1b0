package com.dranelix.LaguAndmeshMP3Offline;

/**
 * What a track's source tells of it. A Shoutcast server's 7.html status line gives every field;
 * a file's tags give the song title and bitrate.
 */
public class StreamMetadata
{
    /**
     * Shared by empty() and every rejected line, so its fields must stay at their defaults.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    public String getSongTitle()
    {
        return songTitle;
    }

    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    /**
     * Reads a 7.html status line: current listeners, stream status, peak listeners, max
     * listeners, unique listeners, bitrate (kbps) and song title, separated by commas. The song
     * title may hold commas of its own. A line that is not of that form gives {@link #empty()}.
     */
    static StreamMetadata parse(String line)
    {
        // A limit of 7 keeps the title's own commas in the last field. "5,1,10,100,3,128,A, B"
        // gives the title "A, B".
        String[] fields = line.trim().split(",", 7);
        // Six numeric fields are required. The title may be absent, which gives an empty title.
        if (fields.length < 6) {
            return EMPTY;
        }

        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException nfe) {
            return EMPTY;
        }
        metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }
}
