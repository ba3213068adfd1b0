/*
 * Drives the row menu of Audio613044 to set a track as the ringtone, notification sound or alarm
 * sound, while controlling two gates: the write-settings app-op and the storage permission. Each
 * test sets the gates, launches the screen, picks a menu entry and answers any dialog or request.
 * It then reads the system default for that sound type back through the content resolver to see
 * which file, if any, was installed.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * JUnit builds a new test instance for each test method, so no host is shared between tests.
     */
    private final AppHost host = new AppHost();

    /**
     * What the user allows on the system's write-settings screen.
     */
    private void allowWriteSettings(boolean allowed)
    {
        // The shadow AppOpsManager keeps the mode for this uid and package, so later checks of
        // OPSTR_WRITE_SETTINGS see it; MODE_ERRORED stands for a refusal on the settings screen.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Screen launch() throws Exception
    {
        return new Screen(host, host.<Audio613044>launch(null).get());
    }

    /**
     * The file that the media store holds as the default sound of the type, or null.
     */
    private File defaultSound(int type)
    {
        // This is null while no default has been set for the type, which is how the tests detect a
        // dropped request.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        if (uri == null) {
            return null;
        }
        // Only the DATA column, the file path, is read; try-with-resources closes the cursor.
        try (Cursor cursor = host.app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        }
    }

    private void answerConfirmDialog(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the app act on the answer before the test inspects the result.
        host.settle();
    }

    @Test
    public void eachSoundTypeIsSetToACopyOfTheTrack() throws Exception
    {
        // Both gates are open, so all three choices should go through with no dialog or permission
        // request between them.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screen screen = launch();

        screen.chooseFromRowMenu(0, "Set as ringtone");
        screen.chooseFromRowMenu(0, "Set as notification sound");
        screen.chooseFromRowMenu(0, "Set as alarm sound");

        File ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE);
        // File.length gives 0 for a missing file, so 8255 also proves the copy exists and kept the
        // track's full size.
        assertEquals(8255, ringtone.length());
        // The copy for each type sits in a folder named after the matching Environment directory
        // constant.
        assertEquals(Environment.DIRECTORY_RINGTONES, ringtone.getParentFile().getName());
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, defaultSound(RingtoneManager.TYPE_NOTIFICATION).getParentFile().getName());
        assertEquals(Environment.DIRECTORY_ALARMS, defaultSound(RingtoneManager.TYPE_ALARM).getParentFile().getName());
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenOpensAndTheRequestFinishesOnReturn() throws Exception
    {
        // Only write settings is withheld, so the settings detour is the one path exercised.
        allowWriteSettings(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screen screen = launch();

        screen.chooseFromRowMenu(0, "Set as alarm sound");
        answerConfirmDialog(DialogInterface.BUTTON_POSITIVE);
        // This takes the intent that the activity started for a result, so the test can answer it
        // below.
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The app-op is allowed before the result is delivered, as if the user had switched it on
        // in the system screen.
        allowWriteSettings(true);
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();

        assertEquals(8255, defaultSound(RingtoneManager.TYPE_ALARM).length());
    }

    @Test
    public void noInTheDialogDropsTheRequest() throws Exception
    {
        // Storage is not granted either; the test expects the negative answer to end the request
        // before anything else happens.
        allowWriteSettings(false);
        Screen screen = launch();

        screen.chooseFromRowMenu(0, "Set as alarm sound");
        answerConfirmDialog(DialogInterface.BUTTON_NEGATIVE);

        // Neither the settings screen opened nor was an alarm default written.
        assertNull(shadowOf(screen.activity).getNextStartedActivityForResult());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void deniedStoragePermissionDropsTheRequest() throws Exception
    {
        allowWriteSettings(true);
        Screen screen = launch();

        screen.chooseFromRowMenu(0, "Set as ringtone");
        // The test answers the runtime request itself, reusing its request code and permissions
        // with a single DENIED result.
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        host.settle();

        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefused() throws Exception
    {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screen screen = launch();

        // Row 4 is the live radio row, as the track info tests also show.
        screen.chooseFromRowMenu(4, "Set as ringtone");

        // The refusal shows only as this toast, and no ringtone default is written.
        assertEquals("A live stream can't be set as your ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }
}
