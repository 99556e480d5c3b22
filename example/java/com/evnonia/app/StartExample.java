/*
 * Starts the app as the README says: MainActivity under Robolectric, the keystore stand-in installed
 * as a device has its own; waits for Node's ready, saves a screenshot of each tab, prints the log.
 */
package com.evnonia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHarness.startReady().get();
        View root = activity.getWindow().getDecorView();
        for (String tab : new String[] {"Game", "EVNONIA", "Device"}) {
            AppHarness.click(activity, tab);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String path = "target/screenshot-" + tab + ".png";
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + path);
        }
        System.out.println("---- app log ----\n" + AppHarness.log(activity));
    }
}
