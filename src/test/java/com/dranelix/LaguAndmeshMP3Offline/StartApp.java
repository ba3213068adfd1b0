/*
 * Launches Audio613044 while a local RemoteMusicServer runs and reports what the screen shows. It
 * prints the action bar title, each playlist row's title and description, and the now-playing
 * title. It then draws the window's decor view into a bitmap and writes it out as a PNG. It
 * asserts nothing.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dranelix.LaguAndmeshMP3Offline.stubs.RemoteMusicServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user does, with the stand-in remote server running: prints what the screen
 * shows and saves a screenshot to target/screenshot.png. Run it with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // try-with-resources stops the server at the end, freeing port 18613 for later runs.
        try (RemoteMusicServer server = RemoteMusicServer.start()) {
            AppHost host = new AppHost();
            Audio613044 activity = host.<Audio613044>launch(null).get();

            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // The cast to PlaylistAdapter reaches the AudioItem behind each row.
                AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(i);
                System.out.println("Row " + i + ": " + item.title + " - " + item.description);
            }
            System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw
            // paint real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }
    }
}
