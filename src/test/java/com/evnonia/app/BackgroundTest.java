/*
 * Drives the real MainActivity under Robolectric through AppHarness. Each test starts a fresh app,
 * and requests enter as Node lines via onLine. Replies are read back from messages captured by
 * tapNode on Node's stdin. The After hook ends the process, so each test gets its own core and
 * Node.
 */
package com.evnonia.app;

import static com.evnonia.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
  private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
  private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(BackgroundPreference.PREFS, 0);
  /**
   * Set by each test through tapNode before it sends any request.
   */
  private List<JSONObject> toNode;

  @After
  public void end() throws Exception {
    // Joins Node's threads and clears the core, so the next test's start builds a new one.
    AppHarness.end();
  }

  @Test
  public void toggleStartsAndStopsTheServiceAndRemembersTheChoice() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    click(activity, "Background: off");
    // Robolectric records the start but does not create the service, so the test builds it on the
    // next line.
    assertEquals(EvnoniaService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    ServiceController<EvnoniaService> service = Robolectric.buildService(EvnoniaService.class).create();
    // Lets posted main-thread work run before the button label is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertNotNull(button(activity, "Background: ON"));
    assertTrue(prefs.getBoolean(BackgroundPreference.KEY_ON, false));
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // The battery settings screen is requested because the app is not exempt from battery
    // optimisation here, which the log line also reports.
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(log(activity).contains("BG: mode | on; battery OPTIMISED"));

    click(activity, "Background: ON");
    assertEquals(EvnoniaService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    service.destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertNotNull(button(activity, "Background: off"));
    assertFalse(prefs.getBoolean(BackgroundPreference.KEY_ON, true));
    assertTrue(log(activity).contains("BG: mode | off"));
  }

  @Test
  public void rememberedModeIsRestoredOnlyWithoutOutstandingPrompts() throws Exception {
    // Remembers background mode as on, with the battery prompt already shown, so only the
    // notification permission can block the restore.
    prefs.edit().putBoolean(BackgroundPreference.KEY_ON, true).putBoolean(BackgroundPreference.KEY_BATTERY_PROMPT_SHOWN, true).commit();
    MainActivity activity = AppHarness.start().get();
    assertTrue(log(activity).contains("BG: mode | not restored (permission needed)"));
    assertNull(app.getNextStartedService());
    app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // A second start ends the first process, so the restore check runs again now that the
    // permission is granted.
    activity = AppHarness.start().get();
    assertTrue(log(activity).contains("BG: mode | restored on (remembered)"));
    assertNotNull(app.getNextStartedService());
  }

  @Test
  public void hiddenPageRunsOffscreenWhileTheServiceRuns() throws Exception {
    ActivityController<MainActivity> controller = AppHarness.startReady();
    MainActivity activity = controller.get();
    GeckoView view = child(activity, GeckoView.class);
    // Captured while visible, because the offscreen display is expected to take the same size.
    String size = view.getWidth() + "x" + view.getHeight();
    click(activity, "Background: off");
    Robolectric.buildService(EvnoniaService.class).create();
    toNode = tapNode(EvnoniaCore.get(activity));
    // Hiding the Activity while the service runs is expected to move the page onto the offscreen
    // display and prove a frame.
    controller.pause().stop();
    waitFor(() -> log(activity).contains("BG: paint | offscreen frame ok " + size + " after attach"));
    Notification ongoing = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
    assertEquals("hidden, page running, offscreen " + size, shadowOf(ongoing).getContentText().toString());
    assertTrue(sent(toNode, "event", "name", "background").getJSONObject("state").getBoolean("hidden"));
    // Idle is applied, so touch is then refused, until a resume reports its paint time and touch
    // works again.
    assertTrue(request("{'id':1,'cmd':'bg-idle'}").getBoolean("applied"));
    assertEquals("bg-page-idle", request(touch(2, "down")).getString("code"));
    assertTrue(request("{'id':3,'cmd':'bg-resume'}").has("paintMs"));
    assertTrue(request(touch(4, "down")).getBoolean("ok"));
  }

  @Test
  public void hiddenPageWithoutBackgroundModeIsPausedAndRefusesInput() throws Exception {
    ActivityController<MainActivity> controller = AppHarness.startReady();
    toNode = tapNode(EvnoniaCore.get(controller.get()));
    controller.pause().stop();
    // Without the service, hiding pauses the page, so touch is refused with bg-page-hidden.
    assertTrue(log(controller.get()).contains("app hidden; background mode off, page paused"));
    assertEquals("bg-page-hidden", request(touch(1, "down")).getString("code"));
  }

  @Test
  public void pageCommandsFromNodeEachGetOneReply() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    toNode = tapNode(EvnoniaCore.get(activity));
    WebExtension.Port port = new WebExtension.Port();
    GeckoRuntime.getDefault(activity).getWebExtensionController()
        .ensureBuiltIn(GeckoPageHost.EXTENSION_URI, GeckoPageHost.EXTENSION_ID)
        .accept(extension -> extension.messageDelegate.onConnect(port), null);
    port.delegate.onPortMessage(new JSONObject("{'hello':true,'url':'https://game.example/'}"), port);
    assertEquals("https://game.example/", sent(toNode, "event", "name", "domcontentloaded").getString("url"));
    EvnoniaCore.get(activity).node().onLine("{'type':'req','id':10,'cmd':'eval','spec':{'expression':'1+1'}}");
    waitFor(() -> !port.posted.isEmpty());
    // The page answers under the id it was sent on the port; the host must map that back to Node's
    // id 10.
    port.delegate.onPortMessage(new JSONObject("{'id':" + port.posted.get(0).getInt("id") + ",'json':'2','world':'content'}"), port);
    assertEquals("2", reply(10).getString("json"));
    port.delegate.onDisconnect(port);
    // Disconnecting the port is reported to Node as a bridge event with connected false.
    assertFalse(sent(toNode, "event", "name", "bridge").getBoolean("connected"));

    assertTrue(request("{'id':11,'cmd':'navigate','url':'https://game.example/a'}").getBoolean("ok"));
    waitFor(() -> sent(toNode, "event", "name", "load") != null);
    assertNotNull(sent(toNode, "event", "name", "pagestart"));
    assertEquals("https://game.example/a", sent(toNode, "event", "name", "location").getString("url"));
    // A plain http URL is refused as a bad request, while the https URL above is accepted.
    assertEquals("bad-request", request("{'id':12,'cmd':'navigate','url':'http://game.example/'}").getString("code"));
    String[] ok = {"{'id':13,'cmd':'reload'}", "{'id':14,'cmd':'open-probe'}", touch(15, "down"), touch(16, "move"),
      touch(17, "up"), touch(18, "cancel"), "{'id':19,'cmd':'scroll','x':200,'y':200,'dx':0,'dy':50,'viewport':{'width':400,'height':400}}",
      "{'id':20,'cmd':'key','key':'a','modifiers':['Control'],'holdMs':50}", "{'id':21,'cmd':'text','text':'b'}"};
    for (String frame : ok) {
      assertTrue(frame, request(frame).getBoolean("ok"));
    }
    // The Control+a key request reaches the session's text input as "down:29".
    assertTrue(child(activity, GeckoView.class).getSession().getTextInput().received.contains("down:29"));
    waitFor(() -> toNode.toString().contains("probe.html"));
    assertTrue(request("{'id':22,'cmd':'bg-state'}").getJSONObject("state").getBoolean("visible"));
    assertEquals("page-visible", request("{'id':23,'cmd':'bg-idle'}").getString("reason"));
    assertEquals("page-visible", request("{'id':24,'cmd':'bg-resume'}").getString("reason"));
    assertFalse(request("{'id':25,'cmd':'touch','action':'tap'}").getBoolean("ok"));
    // A tap without coordinates fails, but still gets exactly one reply.
    assertEquals(1, toNode.stream().filter(m -> m.optInt("id") == 25).count());
  }

  @Test
  public void attackAlertsPostBoundedBilingualNotificationsWithoutAnActivity() throws Exception {
    ActivityController<MainActivity> controller = AppHarness.startReady();
    NodeHost node = EvnoniaCore.get(controller.get()).node();
    // Destroying the Activity shows that alerts are posted by the core alone.
    controller.pause().stop().destroy();
    node.onLine("{'type':'alert','kind':'new-attack','count':1,'villageName':'North\\nHill\\u200f','arrival':'7:05'}");
    node.onLine("{'type':'alert','kind':'new-attack','count':3,'villageName':'https://x.example','arrival':'later'}");
    // A count of 0 posts nothing, so only two notifications are expected.
    node.onLine("{'type':'alert','kind':'new-attack','count':0}");
    List<String> texts = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
        .getAllNotifications().stream().map(n -> shadowOf(n).getContentText().toString()).collect(Collectors.toList());
    // The newline and the U+200F mark are removed from the village name, and an arrival of "later"
    // is shown as "?".
    assertEquals(List.of("Атака на North Hill, прибуття о 7:05 / Attack on North Hill, arrives at 7:05",
        "Нових атак: 3; перша: ? / New attacks: 3; first: ?"), texts);
  }

  private static String touch(int id, String action) {
    // A fixed point at 100,100 in a 400x400 viewport.
    return "{'id':" + id + ",'cmd':'touch','action':'" + action + "','x':100,'y':100,'viewport':{'width':400,'height':400}}";
  }

  /** Hands a request to the app as a line from Node and waits for its reply. */
  private JSONObject request(String frame) throws Exception {
    JSONObject request = new JSONObject(frame).put("type", "req");
    // The application context resolves to the same core as the Activity's.
    EvnoniaCore.get(RuntimeEnvironment.getApplication()).node().onLine(request.toString());
    return reply(request.getInt("id"));
  }

  private JSONObject reply(int id) throws Exception {
    // Waits, within AppHarness.waitFor's 15 s limit, for the reply with this id to be written to
    // Node.
    waitFor(() -> sent(toNode, "res", "id", id) != null);
    return sent(toNode, "res", "id", id);
  }
}
