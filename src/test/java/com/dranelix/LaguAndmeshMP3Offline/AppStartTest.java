package com.dranelix.LaguAndmeshMP3Offline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launcherOpensTheScreenWithOneRowPerTrack() throws Exception
    {
        AppHost host = new AppHost();
        Audio613044 activity = host.<Audio613044>launch(null).get();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        int tracks = activity.getResources().getStringArray(R.array.Audio613044_track_files).length;
        assertEquals(tracks, list.getAdapter().getItemCount());
    }

    @Test
    public void glideTakesTheDecodeFormatOfTheModuleInTheManifest()
    {
        Glide glide = Glide.get(new AppHost().app);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
