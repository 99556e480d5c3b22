package com.evnonia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnonia.stubs.AndroidKeyStoreStandIn;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a new process would, and waits on it while running the main looper. */
final class AppHarness {
  /** A fresh process: the earlier one ends, and its process-wide state is dropped. */
  static ActivityController<MainActivity> start() throws Exception {
    AndroidKeyStoreStandIn.install();
    end();
    field(MainActivity.class, "selectedTab").set(null, "evnonia");
    field(MainActivity.class, "licensingInitOk").set(null, null);
    for (String flag : new String[] {"autoCheckDone", "nodeReady", "backgroundRestoreChecked"}) {
      field(MainActivity.class, flag).set(null, false);
    }
    field(EvnoniaService.class, "running").set(null, false);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Ends the app's Node and core; their output and posts run out while no Activity is current. */
  static void end() throws Exception {
    field(MainActivity.class, "current").set(null, null);
    EvnoniaCore old = (EvnoniaCore) field(EvnoniaCore.class, "instance").get(null);
    if (old != null) {
      old.node().setListener(null);
      ((Writer) field(NodeHost.class, "stdin").get(old.node())).close();
      for (String name : new String[] {"node-stdout", "node-stderr", "licensing-init", "log-share"}) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
          if (name.equals(thread.getName())) {
            thread.join(15_000);
          }
        }
      }
      field(EvnoniaCore.class, "instance").set(null, null);
    }
    idle();
  }

  private static Field field(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** Started and Node ready, with the automatic self-check and the licence and login lines done. */
  static ActivityController<MainActivity> startReady() throws Exception {
    ActivityController<MainActivity> controller = start();
    MainActivity activity = controller.get();
    waitFor(() -> log(activity).contains("REPORT node ") && view(activity, "selfcheck: ") != null
        && view(activity, "Licence: ready") != null
        && view(activity, "Gameplay blocked") != null && view(activity, "Travian login: ") != null);
    return controller;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
    }
    assertTrue("timed out waiting", condition.getAsBoolean());
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The first view in the window, depth first, that matches. */
  static View find(MainActivity activity, Predicate<View> match) {
    return find(activity.getWindow().getDecorView(), match);
  }

  private static View find(View root, Predicate<View> match) {
    if (match.test(root)) {
      return root;
    }
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      View found = find(((ViewGroup) root).getChildAt(i), match);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The first TextView (a Button is one) whose text starts with the prefix. */
  static TextView view(MainActivity activity, String prefix) {
    return (TextView) find(activity, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
  }

  static Button button(MainActivity activity, String label) {
    return (Button) find(activity, v -> v instanceof Button && ((Button) v).getText().toString().equals(label));
  }

  static void click(MainActivity activity, String label) {
    Button button = button(activity, label);
    assertTrue(label + " missing or disabled", button != null && button.isEnabled());
    button.performClick();
    idle();
  }

  static <T extends View> T child(MainActivity activity, Class<T> type) {
    return type.cast(find(activity, type::isInstance));
  }

  /** Records every message the app sends to Node, on its way to the child's stdin. */
  static List<JSONObject> tapNode(EvnoniaCore core) throws Exception {
    Field stdin = field(NodeHost.class, "stdin");
    List<JSONObject> sent = new CopyOnWriteArrayList<>();
    StringBuilder line = new StringBuilder();
    stdin.set(core.node(), new FilterWriter((Writer) stdin.get(core.node())) {
      @Override public void write(String text, int offset, int length) throws IOException {
        super.write(text, offset, length);
        line.append(text, offset, offset + length);
      }

      @Override public void write(int c) throws IOException {
        super.write(c);
        try {
          sent.add(new JSONObject(line.toString()));
        } catch (JSONException e) {
          throw new IOException(e);
        }
        line.setLength(0);
      }
    });
    return sent;
  }

  /** The first message to Node of that type whose key holds the value. */
  static JSONObject sent(List<JSONObject> toNode, String type, String key, Object value) {
    return toNode.stream().filter(m -> type.equals(m.optString("type")) && value.equals(m.opt(key)))
        .findFirst().orElse(null);
  }

  static String log(MainActivity activity) {
    return EvnoniaCore.get(activity).logSnapshot();
  }
}
