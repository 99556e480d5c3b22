/*
 * Starts the app the way the README says: MainActivity under Robolectric (the host), with the
 * stand-in AndroidKeyStore registered as a device registers its own. It waits for Node's ready and
 * the licence line, saves a screenshot of each tab under target/ and prints the app's log rows.
 * Run: mvn test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.evnonia.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnonia.stubs.AndroidKeyStoreStandIn;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EvnoniaCore core = EvnoniaCore.get(activity);
        waitFor(() -> core.logSnapshot().contains("Node ready")
                && core.logSnapshot().contains("REPORT"), 20_000);
        waitFor(() -> text(activity.getWindow().getDecorView(), "Licence: ready") != null, 10_000);
        for (String tab : new String[] {"Game", "EVNONIA", "Device"}) {
            text(activity.getWindow().getDecorView(), tab).performClick();
            waitFor(() -> false, 300);
            save(activity.getWindow().getDecorView(), "target/screenshot-" + tab + ".png");
        }
        System.out.println("---- app log ----\n" + core.logSnapshot());
    }

    /** Runs the main looper until the condition holds or the time is up. */
    private static void waitFor(java.util.function.BooleanSupplier condition, long ms)
            throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** The first TextView (a Button is one) whose text starts with the prefix. */
    private static TextView text(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void save(View root, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
