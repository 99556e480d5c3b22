package com.evnonia.app;

import static com.evnonia.app.AppHarness.click;
import static com.evnonia.app.AppHarness.log;
import static com.evnonia.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private List<JSONObject> toNode;

    @Test
    public void toggleStartsAndStopsTheServiceAndRemembersTheChoice() throws Exception {
        MainActivity activity = AppHarness.startReady().get();
        click(activity, "Background: off");
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EvnoniaService.class.getName(), started.getComponent().getClassName());
        ServiceController<EvnoniaService> service = Robolectric.buildService(EvnoniaService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(AppHarness.button(activity, "Background: ON"));
        assertTrue(prefs().getBoolean(BackgroundPreference.KEY_ON, false));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission()
                .requestedPermissions[0]);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(log(activity).contains("BG: battery | asking once to ignore battery optimisation"));
        assertTrue(log(activity).contains("BG: mode | on; battery OPTIMISED"));

        click(activity, "Background: ON");
        assertEquals(EvnoniaService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(AppHarness.button(activity, "Background: off"));
        assertFalse(prefs().getBoolean(BackgroundPreference.KEY_ON, true));
        assertTrue(log(activity).contains("BG: mode | off"));
    }

    @Test
    public void rememberedModeIsRestoredOnlyWithoutOutstandingPrompts() throws Exception {
        prefs().edit().putBoolean(BackgroundPreference.KEY_ON, true)
                .putBoolean(BackgroundPreference.KEY_BATTERY_PROMPT_SHOWN, true).commit();
        MainActivity activity = AppHarness.start().get();
        AppHarness.idle();
        assertTrue(log(activity).contains("BG: mode | not restored (permission needed)"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = AppHarness.start().get();
        AppHarness.idle();
        assertTrue(log(activity).contains("BG: mode | restored on (remembered)"));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void hiddenPageRunsOffscreenWhileTheServiceRunsAndIdlesAndResumes() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.startReady();
        MainActivity activity = controller.get();
        GeckoView view = AppHarness.child(activity, GeckoView.class);
        String size = view.getWidth() + "x" + view.getHeight();
        click(activity, "Background: off");
        Robolectric.buildService(EvnoniaService.class).create();
        EvnoniaCore core = EvnoniaCore.get(activity);
        toNode = AppHarness.tapNode(core);

        controller.pause().stop();
        waitFor(() -> log(activity).contains("BG: paint | offscreen frame ok " + size + " after attach"));
        assertTrue(log(activity).contains("offscreen display attached " + size + " (SurfaceTexture)"));
        Notification ongoing = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("hidden, page running, offscreen " + size, shadowOf(ongoing).getContentText().toString());
        assertTrue(event("background").getJSONObject("state").getBoolean("hidden"));

        assertTrue(request(core, "{\"id\":1,\"cmd\":\"bg-idle\"}").getBoolean("applied"));
        assertEquals("bg-page-idle", request(core, touch(2, "down")).getString("code"));
        JSONObject resumed = request(core, "{\"id\":3,\"cmd\":\"bg-resume\"}");
        assertTrue(resumed.toString(), resumed.getBoolean("applied") && resumed.has("paintMs"));
        assertTrue(request(core, touch(4, "down")).getBoolean("ok"));
        assertTrue(request(core, touch(5, "up")).getBoolean("ok"));
        assertEquals("bg-keyboard-hidden", request(core, "{\"id\":6,\"cmd\":\"key\",\"key\":\"a\"}").getString("code"));
    }

    @Test
    public void hiddenPageWithoutBackgroundModeIsPausedAndRefusesInput() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.startReady();
        EvnoniaCore core = EvnoniaCore.get(controller.get());
        toNode = AppHarness.tapNode(core);
        controller.pause().stop();
        assertTrue(log(controller.get()).contains("app hidden; background mode off, page paused"));
        assertEquals("bg-page-hidden", request(core, touch(1, "down")).getString("code"));
        JSONObject resume = request(core, "{\"id\":2,\"cmd\":\"bg-resume\"}");
        assertEquals("bg-background-off", resume.getString("code"));
    }

    @Test
    public void pageCommandsFromNodeEachGetOneReply() throws Throwable {
        MainActivity activity = AppHarness.startReady().get();
        EvnoniaCore core = EvnoniaCore.get(activity);
        toNode = AppHarness.tapNode(core);
        GeckoView view = AppHarness.child(activity, GeckoView.class);

        WebExtension extension = GeckoRuntime.getDefault(activity).getWebExtensionController()
                .list().poll(1000).get(0);
        WebExtension.Port port = new WebExtension.Port("evnonia");
        extension.messageDelegate.onConnect(port);
        port.delegate.onPortMessage(new JSONObject("{\"hello\":true,\"url\":\"https://game.example/\"}"), port);
        assertEquals("https://game.example/", event("domcontentloaded").getString("url"));
        core.node().onLine("{\"type\":\"req\",\"id\":10,\"cmd\":\"eval\",\"spec\":{\"expression\":\"1+1\"}}");
        waitFor(() -> !port.posted.isEmpty());
        assertEquals(10, port.posted.get(0).getInt("id"));
        port.delegate.onPortMessage(new JSONObject("{\"id\":10,\"json\":\"2\",\"world\":\"content\"}"), port);
        assertEquals("2", reply(10).getString("json"));
        port.disconnect();
        assertFalse(event("bridge").getBoolean("connected"));

        assertTrue(request(core, "{\"id\":11,\"cmd\":\"navigate\",\"url\":\"https://game.example/a\"}").getBoolean("ok"));
        waitFor(() -> hasEvent("load"));
        assertEquals("https://game.example/a", event("location").getString("url"));
        assertTrue(hasEvent("pagestart"));
        assertEquals("bad-request", request(core,
                "{\"id\":12,\"cmd\":\"navigate\",\"url\":\"http://game.example/\"}").getString("code"));
        assertTrue(request(core, "{\"id\":13,\"cmd\":\"reload\"}").getBoolean("ok"));
        assertTrue(request(core, "{\"id\":14,\"cmd\":\"open-probe\"}").getBoolean("ok"));
        waitFor(() -> toNode.toString().contains("probe.html"));
        String[] actions = {"down", "move", "up", "cancel"};
        for (int i = 0; i < actions.length; i++) {
            assertTrue(actions[i], request(core, touch(20 + i, actions[i])).getBoolean("ok"));
        }
        assertTrue(request(core, "{\"id\":30,\"cmd\":\"scroll\",\"x\":200,\"y\":200,\"dx\":0,\"dy\":50,"
                + "\"viewport\":{\"width\":400,\"height\":400}}").getBoolean("ok"));
        assertTrue(request(core, "{\"id\":31,\"cmd\":\"key\",\"key\":\"a\",\"modifiers\":[\"Control\"],"
                + "\"holdMs\":50}").getBoolean("ok"));
        assertTrue(request(core, "{\"id\":32,\"cmd\":\"text\",\"text\":\"b\"}").getBoolean("ok"));
        assertTrue(view.getSession().getTextInput().received.contains("down:29"));
        assertTrue(request(core, "{\"id\":33,\"cmd\":\"bg-state\"}").getJSONObject("state").getBoolean("visible"));
        assertEquals("page-visible", request(core, "{\"id\":34,\"cmd\":\"bg-idle\"}").getString("reason"));
        assertEquals("page-visible", request(core, "{\"id\":35,\"cmd\":\"bg-resume\"}").getString("reason"));
        JSONObject malformed = request(core, "{\"id\":36,\"cmd\":\"touch\",\"action\":\"tap\"}");
        assertFalse(malformed.getBoolean("ok"));
        assertEquals(1, toNode.stream().filter(m -> m.optInt("id") == 36).count());
    }

    @Test
    public void attackAlertsPostBoundedBilingualNotificationsWithoutAnActivity() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.startReady();
        EvnoniaCore core = EvnoniaCore.get(controller.get());
        controller.pause().stop().destroy();
        core.node().onLine("{\"type\":\"alert\",\"kind\":\"new-attack\",\"count\":1,"
                + "\"villageName\":\"North\\nHill\",\"arrival\":\"7:05\"}");
        core.node().onLine("{\"type\":\"alert\",\"kind\":\"new-attack\",\"count\":3,"
                + "\"villageName\":\"https://x.example\",\"arrival\":\"later\"}");
        core.node().onLine("{\"type\":\"alert\",\"kind\":\"new-attack\",\"count\":0}");
        List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, posted.size());
        List<String> texts = new ArrayList<>();
        for (Notification notification : posted) {
            texts.add(shadowOf(notification).getContentText().toString());
        }
        assertTrue(texts.toString(), texts.contains(
                "Атака на North Hill, прибуття о 7:05 / Attack on North Hill, arrives at 7:05"));
        assertTrue(texts.toString(), texts.contains("Нових атак: 3; перша: ? / New attacks: 3; first: ?"));
    }

    private static String touch(int id, String action) {
        return "{\"id\":" + id + ",\"cmd\":\"touch\",\"action\":\"" + action
                + "\",\"x\":100,\"y\":100,\"viewport\":{\"width\":400,\"height\":400}}";
    }

    /** Hands a request to the app as a line from Node and waits for its reply. */
    private JSONObject request(EvnoniaCore core, String frame) throws Exception {
        JSONObject request = new JSONObject(frame).put("type", "req");
        core.node().onLine(request.toString());
        return reply(request.getInt("id"));
    }

    private JSONObject reply(int id) throws Exception {
        waitFor(() -> find("res", id) != null);
        return find("res", id);
    }

    private boolean hasEvent(String name) {
        return event(name) != null;
    }

    private JSONObject event(String name) {
        synchronized (toNode) {
            for (JSONObject message : toNode) {
                if ("event".equals(message.optString("type")) && name.equals(message.optString("name"))) {
                    return message;
                }
            }
        }
        return null;
    }

    private JSONObject find(String type, int id) {
        synchronized (toNode) {
            for (JSONObject message : toNode) {
                if (type.equals(message.optString("type")) && message.optInt("id") == id) {
                    return message;
                }
            }
        }
        return null;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(BackgroundPreference.PREFS, 0);
    }
}
