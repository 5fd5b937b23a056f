/*
 * Launches the select activity on the audio files named by the audio system property, then reports
 * what it shows. Each path becomes a media store row whose title is the file name without its
 * extension, with "<unknown>" for artist and album. Storage state and permissions are set before
 * the activity is built, so they are in place when it starts. After the main looper idles, the
 * visible list rows are printed as title and artist, and the whole window is rendered into a PNG.
 */
package com.zalterio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs ZalteRioSelectActivity under Robolectric, the app's host here, with the audio
 * files of -Daudio (separated by commas) in the media store, storage mounted and its
 * permission granted, prints the rows the screen lists and draws the screen to target/select-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // An unset property gives "", which splits into one empty path; that resolves to the
        // working directory, so one row is still made.
        String[] paths = System.getProperty("audio", "").trim().split("\\s*,\\s*");
        String[][] rows = new String[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            String path = new File(paths[i]).getAbsolutePath();
            String name = new File(path).getName();
            // Drops the last dot and what follows it: "song.live.mp3" gives "song.live", and a
            // name with no dot stays whole.
            rows[i] = new String[] {path, name.replaceFirst("\\.[^.]*$", ""), "<unknown>", "<unknown>"};
        }
        HostMediaStore.install(rows);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ZalteRioSelectActivity activity = Robolectric.buildActivity(ZalteRioSelectActivity.class).setup().get();
        // Runs posted work such as the list's load and layout before its children are read.
        shadowOf(activity.getMainLooper()).idle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.media_list);
        // getChildCount counts only attached row views, so only rows laid out on screen are
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.audio_title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.audio_artist)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size from the layout done by setup; native graphics
        // mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/select-screen.png");
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
