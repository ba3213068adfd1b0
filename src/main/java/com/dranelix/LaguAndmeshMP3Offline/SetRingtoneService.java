package com.dranelix.LaguAndmeshMP3Offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * An {@link IntentService} subclass that sets a track as the default sound of a type (ringtone,
 * notification sound or alarm): it copies the track to the public folder of that type, adds the
 * copy to the media store as that kind of sound and makes it the default. The outcome is broadcast
 * as {@link #RINGTONE_SET} or {@link #ERROR}, with the request's extras.
 */
public class SetRingtoneService extends IntentService
{
    public static final String AUDIO_ITEM = "com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.dranelix.LaguAndmeshMP3Offline.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent bIntent = new Intent(RINGTONE_SET);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the request's extras, so a receiver can tell which track and type
        // it answers.
        bIntent.putExtras(intent);

        try {
            // Any type other than ringtone or notification is copied to the alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;

            ContentValues values = new ContentValues();
            // The file name is the last path segment of the track's uri: "songs/a.mp3" gives
            // "a.mp3", and a uri without '/' is kept whole.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.uri.substring(item.uri.lastIndexOf('/') + 1));
            // The file goes into the type's public folder, e.g. "Ringtones/".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // The flag that matches the type is set and the other two are cleared. The copy is not
            // marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // The media store makes the file in the public folder; the track is copied into it.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            // A null or empty folder leaves the asset path as the uri alone. Folder "tracks" with
            // uri "a.mp3" opens "tracks/a.mp3". A track that is not an asset is read from its uri
            // as a URL.
            try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
                 OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }

            // This runs only after the insert and a complete copy, because any failure before it
            // jumps to the catch.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            bIntent.setAction(ERROR);
            bIntent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }

        // Sent once per request: RINGTONE_SET on success, otherwise ERROR with the exception's
        // message.
        LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
    }
}
