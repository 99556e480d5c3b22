/*
 * Checks how MainActivity starts and behaves under Robolectric. This covers the version line and
 * which tab opens first, switching between the app, game and device layers, keeping the chosen tab
 * across recreation, the self-check running only once, log rows added from other threads, and that
 * a destroyed activity can be garbage-collected while Node keeps running. Tests wait by polling
 * with waitFor wherever Node output is needed.
 */
package com.evnonia.app;

import static com.evnonia.app.AppHarness.*;
import static org.junit.Assert.*;

import android.webkit.WebView;
import android.widget.TextView;

import com.evnonia.stubs.ShadowWebViewCompat;

import java.lang.ref.WeakReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @After
  public void end() throws Exception {
    AppHarness.end();
  }

  @Test
  public void startShowsTheBundleVersionOnTheEvnoniaTab() throws Exception {
    // The app tab is selected at launch, so its button is disabled and the WebView is shown.
    MainActivity activity = AppHarness.start().get();
    assertNotNull(view(activity, "EVNONIA 0.1.0-beta.2 (10002), debug, build a1b2c3d4e5f6, "
        + "modules standin: farm, npc, attack-protection"));
    assertFalse(button(activity, "EVNONIA").isEnabled());
    assertTrue(child(activity, WebView.class).isShown());
  }

  @Test
  public void tabsSwitchLayersAndSurviveRecreation() throws Exception {
    ActivityController<MainActivity> controller = AppHarness.start();
    MainActivity activity = controller.get();
    // The selected tab's button is disabled while its layer is shown. Game shows the GeckoView and
    // hides both the WebView and the device lines.
    click(activity, "Game");
    assertTrue(child(activity, GeckoView.class).isShown());
    assertFalse(child(activity, WebView.class).isShown());
    assertFalse(view(activity, "EVNONIA 0.").isShown());
    assertFalse(button(activity, "Game").isEnabled());
    click(activity, "Device");
    assertTrue(view(activity, "EVNONIA 0.").isShown());
    assertFalse(child(activity, WebView.class).isShown());
    assertTrue(button(activity, "Game").isEnabled());

    // After recreation the Device tab is still selected.
    MainActivity recreated = controller.recreate().get();
    assertTrue(view(recreated, "EVNONIA 0.").isShown());
    assertFalse(button(recreated, "Device").isEnabled());
  }

  @Test
  public void nodeReadyEnablesCommandsAndRunsTheSelfCheckOncePerProcess() throws Exception {
    ActivityController<MainActivity> controller = AppHarness.start();
    MainActivity activity = controller.get();
    // The self-check line appears without any click once Node is ready.
    waitFor(() -> view(activity, "selfcheck: ") != null);
    // (?s) lets .* match across line breaks, so the pattern can find the ready row anywhere in the
    // log.
    assertTrue(log(activity).matches("(?s).*APP Node ready: v\\d+\\.\\d+\\.\\d+.*"));
    for (String label : new String[] {"Self-check", "Start bot", "Stop bot", "Input probe", "Share log"}) {
      assertTrue(label, button(activity, label).isEnabled());
    }
    MainActivity recreated = controller.recreate().get();
    assertTrue(button(recreated, "Self-check").isEnabled());
    // The pause and idle give a repeated self-check time to show up. Exactly one report row after
    // recreation means it did not run again.
    Thread.sleep(1500);
    idle();
    assertEquals(1, log(recreated).split("REPORT node ", -1).length - 1);
  }

  @Test
  public void rowsLoggedFromAnyThreadShowInTheDevicePanel() throws Exception {
    MainActivity activity = AppHarness.start().get();
    // The row is added from a worker thread. waitFor keeps polling until it reaches a TextView in
    // the panel.
    Thread worker = new Thread(() -> EvnoniaCore.get(activity).logger.add("TEST", "row from a worker"));
    worker.start();
    worker.join();
    waitFor(() -> find(activity, v -> v instanceof TextView
        && ((TextView) v).getText().toString().contains("TEST row from a worker")) != null);
  }

  @Test
  public void aClosedScreenIsNotHeldWhileNodeRunsOn() throws Exception {
    ActivityController<MainActivity> controller = AppHarness.startReady();
    EvnoniaCore core = EvnoniaCore.get(controller.get());
    // A weak reference lets the test see whether the destroyed activity can be collected without
    // keeping it alive.
    WeakReference<MainActivity> closed = new WeakReference<>(controller.get());
    controller.pause().stop().destroy();
    controller = null;
    core.node().command("runtime-status");
    // Two "RUNTIME Bot: " rows in the log show that Node still handled a command after the screen
    // was destroyed.
    waitFor(() -> core.logSnapshot().split("RUNTIME Bot: ", -1).length == 3);
    // Collects garbage for up to 50 rounds, 20 ms apart, about one second in total, before
    // requiring the activity to be gone.
    for (int i = 0; i < 50 && closed.get() != null; i++) {
      System.gc();
      ShadowWebViewCompat.listener(null); // the stand-in's weak map lets go of the collected WebView's listener
      Thread.sleep(20);
    }
    assertNull(closed.get());
  }
}
