/*
 * Launches the app's launcher screen through AppHost and checks what shows first. It checks the
 * title, one row per bundled track, the idle controls and their colors. It also checks that Glide
 * picked up the decode format from the module declared in the manifest.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric gives each test method a fresh application.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    /**
     * A new host per test clears the app's static state and mounts storage before anything
     * launches.
     */
    private final AppHost host = new AppHost();

    @Test
    public void launcherOpensTheScreenWithTitleRowsAndControls() throws Exception
    {
        // Launching without extras lets the screen settle, so the list and controls are already
        // filled in.
        Audio613044 activity = host.<Audio613044>launch(null).get();

        assertEquals("MP3 Player", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter is expected to hold exactly one row per entry of the track-file array.
        int tracks = activity.getResources().getStringArray(R.array.Audio613044_track_files).length;
        assertEquals(tracks, list.getAdapter().getItemCount());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // The ad service shows no ad here, so its area takes no room.
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void controlsTakeTheToolbarColors() throws Exception
    {
        Audio613044 activity = host.<Audio613044>launch(null).get();

        // The controls bar should use the same primary color resource as the toolbar.
        int toolbarColor = activity.getResources().getColor(R.color.primary);
        View controls = activity.findViewById(R.id.music_controls);
        assertEquals(toolbarColor, ((ColorDrawable) controls.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        // SRC_IN tints the icon's shape with plain white, whatever the icon's own colors are.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        // A mode that is off shows muted: white half faded into the toolbar color.
        assertEquals(new PorterDuffColorFilter(ThemeUtils.getMutedColor(toolbarColor, Color.WHITE), PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void glideTakesTheDecodeFormatOfTheModuleInTheManifest()
    {
        Glide glide = Glide.get(host.app);

        // getDecodeFormat is not public, so it is called through reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
