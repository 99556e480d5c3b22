package com.evnonia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnonia.stubs.AndroidKeyStoreStandIn;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a new process would, and waits on it while running the main looper. */
final class AppHarness {
    private AppHarness() {
    }

    /** A fresh process: the process-wide state of an earlier test is dropped and its Node ends. */
    static ActivityController<MainActivity> start() throws Exception {
        AndroidKeyStoreStandIn.install();
        Field core = EvnoniaCore.class.getDeclaredField("instance");
        core.setAccessible(true);
        EvnoniaCore old = (EvnoniaCore) core.get(null);
        if (old != null) {
            Field stdin = NodeHost.class.getDeclaredField("stdin");
            stdin.setAccessible(true);
            Writer writer = (Writer) stdin.get(old.node());
            if (writer != null) {
                writer.close();
            }
        }
        core.set(null, null);
        set(MainActivity.class, "selectedTab", "evnonia");
        set(MainActivity.class, "autoCheckDone", false);
        set(MainActivity.class, "nodeReady", false);
        set(MainActivity.class, "licensingInitOk", null);
        set(MainActivity.class, "backgroundRestoreChecked", false);
        set(MainActivity.class, "current", null);
        set(EvnoniaService.class, "running", false);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Started and Node ready, with the automatic self-check and the licence line done. */
    static ActivityController<MainActivity> startReady() throws Exception {
        ActivityController<MainActivity> controller = start();
        View root = controller.get().getWindow().getDecorView();
        waitFor(() -> view(root, "selfcheck: ") != null && view(root, "Licence: ready") != null
                && view(root, "Gameplay blocked") != null && view(root, "Travian login: ") != null);
        return controller;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root, depth first, that matches. */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first TextView (a Button is one) whose text starts with the prefix. */
    static TextView view(View root, String prefix) {
        return (TextView) find(root, v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith(prefix));
    }

    static TextView view(MainActivity activity, String prefix) {
        return view(activity.getWindow().getDecorView(), prefix);
    }

    static Button button(MainActivity activity, String label) {
        return (Button) find(activity.getWindow().getDecorView(),
                v -> v instanceof Button && ((Button) v).getText().toString().equals(label));
    }

    static void click(MainActivity activity, String label) {
        Button button = button(activity, label);
        assertTrue(label + " missing or disabled", button != null && button.isEnabled());
        button.performClick();
        idle();
    }

    /** The first view of that type in the Activity's window. */
    static <T extends View> T child(MainActivity activity, Class<T> type) {
        return type.cast(find(activity.getWindow().getDecorView(), type::isInstance));
    }

    /** Records every message the app sends to Node, on its way to the child's stdin. */
    static List<JSONObject> tapNode(EvnoniaCore core) throws Exception {
        Field field = NodeHost.class.getDeclaredField("stdin");
        field.setAccessible(true);
        Writer real = (Writer) field.get(core.node());
        List<JSONObject> sent = Collections.synchronizedList(new ArrayList<>());
        field.set(core.node(), new Writer() {
            private final StringBuilder line = new StringBuilder();

            @Override public void write(char[] chars, int offset, int length) throws IOException {
                real.write(chars, offset, length);
                for (int i = offset; i < offset + length; i++) {
                    if (chars[i] != '\n') {
                        line.append(chars[i]);
                        continue;
                    }
                    try {
                        sent.add(new JSONObject(line.toString()));
                    } catch (JSONException e) {
                        throw new IOException(e);
                    }
                    line.setLength(0);
                }
            }

            @Override public void flush() throws IOException {
                real.flush();
            }

            @Override public void close() throws IOException {
                real.close();
            }
        });
        return sent;
    }

    static String log(MainActivity activity) {
        return EvnoniaCore.get(activity).logSnapshot();
    }
}
