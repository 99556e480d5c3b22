/*
 * Exercises the WebView side of the app under Robolectric. It checks the bundled UI entry page and
 * its injected shim, messages the page posts through the listener captured by ShadowWebViewCompat,
 * calls forwarded to Node with their replies returned, Node log events held back while the page is
 * hidden, and the request interception and navigation rules of the WebViewClient. The page list
 * collects every message the app posts back through pageProxy, and the helpers filter it for
 * replies and log lines.
 */
package com.evnonia.app;

import static com.evnonia.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import com.evnonia.stubs.ShadowWebViewCompat;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UiScreenTest {
  /** The page's side of the bridge: what the app posts to it. */
  private final List<JSONObject> page = new CopyOnWriteArrayList<>();
  /**
   * Each string the app posts is parsed into the page list, and a non-JSON post fails the test.
   * Byte messages are ignored.
   */
  private final JavaScriptReplyProxy pageProxy = new JavaScriptReplyProxy() {
    @Override public void postMessage(String message) {
      try {
        page.add(new JSONObject(message));
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Override public void postMessage(byte[] message) {
    }
  };

  @After
  public void end() throws Exception {
    AppHarness.end();
  }

  @Test
  public void pageCallsReachNodeAndRepliesReturnToThePage() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    WebView web = child(activity, WebView.class);
    // The entry URL is loaded, and the only script registered is the exact text of the shim asset.
    assertEquals(UiPolicy.ENTRY_URL, shadowOf(web).getLastLoadedUrl());
    try (InputStream shim = activity.getAssets().open(UiPolicy.SHIM_ASSET)) {
      assertEquals(List.of(new String(shim.readAllBytes())), ShadowWebViewCompat.scripts(web));
    }
    // Records the messages the app sends to Node, so the forwarded calls can be counted.
    List<JSONObject> toNode = tapNode(EvnoniaCore.get(activity));
    // A hello is posted before the calls. The calls are then posted from the asset origin, from a
    // foreign origin and from a sub-frame.
    post(web, "{'kind':'hello'}", UiPolicy.ASSET_ORIGIN, true);
    post(web, "{'kind':'call','id':1,'method':'appStatus','args':[]}", UiPolicy.ASSET_ORIGIN, true);
    post(web, "{'kind':'call','id':2,'method':'deleteEverything','args':[]}", UiPolicy.ASSET_ORIGIN, true);
    post(web, "{'kind':'call','id':3,'method':'appStatus','args':[]}", "https://evil.example", true);
    post(web, "{'kind':'call','id':4,'method':'appStatus','args':[]}", UiPolicy.ASSET_ORIGIN, false);
    waitFor(() -> reply(2) != null && reply(1) != null);
    // The command carrying appStatus has a requestId in UiPolicy's format.
    assertTrue(UiPolicy.isRequestId(sent(toNode, "command", "method", "appStatus").getString("requestId")));
    // The reply to call 1 carries the licence state, which is not activated. The unknown method in
    // call 2 is answered with ui-method-unknown.
    assertEquals("licence-not-activated", reply(1).getJSONObject("value").getJSONObject("licence").getString("code"));
    assertEquals("ui-method-unknown", reply(2).getString("code"));
    // After a pause for any late sends, only two of the four posted calls have gone to Node as
    // ui-call messages.
    Thread.sleep(300);
    idle();
    assertEquals(2, toNode.stream().filter(m -> "ui-call".equals(m.optString("name"))).count());

    // Moves the WebView away from the entry page. Once the confirmed reset finishes, the entry URL
    // is loaded again.
    web.loadUrl("about:blank");
    click(activity, "Device");
    click(activity, LicenceRecoveryPanel.RESET_LABEL);
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> UiPolicy.ENTRY_URL.equals(shadowOf(web).getLastLoadedUrl()));
  }

  @Test
  public void nodeLogEventsReachTheShownPageAndWaitWhileHidden() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    NodeHost node = EvnoniaCore.get(activity).node();
    // The hello lets the page receive events. The runtime-stop log line reaches the page while the
    // app tab is shown.
    post(child(activity, WebView.class), "{'kind':'hello'}", UiPolicy.ASSET_ORIGIN, true);
    node.command("runtime-stop");
    waitFor(() -> logLine("command runtime-stop"));
    click(activity, "Device");
    node.command("game-login-clear");
    // Two "Travian login: not saved" rows show that the command was handled. Its log event still
    // has not reached the page while the Device tab hides it.
    waitFor(() -> log(activity).split("RUNTIME Travian login: not saved", -1).length == 3);
    idle();
    assertFalse(logLine("command game-login-clear"));
    click(activity, "EVNONIA");
    // Returning to the app tab delivers the event that was held back.
    assertTrue(logLine("command game-login-clear"));
  }

  @Test
  public void onlyTheBundledUiIsServedAndNavigationIsRefused() throws Exception {
    WebView web = child(AppHarness.start().get(), WebView.class);
    WebViewClient client = shadowOf(web).getWebViewClient();
    for (String path : new String[] {"evnonia_ui/index.html", UiPolicy.SHIM_ASSET, "evnonia_ui/app.js"}) {
      // The entry page and scripts in the UI folder are served with HTML or JavaScript MIME types.
      // Other bundled files and other hosts get 403.
      assertEquals(path.endsWith("html") ? "text/html" : "text/javascript",
          client.shouldInterceptRequest(web, request(UiPolicy.ASSET_ORIGIN + "/" + path)).getMimeType());
    }
    assertEquals(403, client.shouldInterceptRequest(web, request(UiPolicy.ASSET_ORIGIN + "/nodejs-project/main.js")).getStatusCode());
    assertEquals(403, client.shouldInterceptRequest(web, request("https://example.com/")).getStatusCode());
    // Even navigation to the entry URL is overridden, so the WebView never follows a link itself.
    assertTrue(client.shouldOverrideUrlLoading(web, request(UiPolicy.ENTRY_URL)));
  }

  private void post(WebView web, String data, String origin, boolean mainFrame) {
    // Calls the captured listener directly, as if the page posted data with the given origin and
    // main-frame flag.
    ShadowWebViewCompat.listener(web).onPostMessage(web, new WebMessageCompat(data), Uri.parse(origin), mainFrame, pageProxy);
  }

  private JSONObject reply(int id) {
    return page.stream().filter(m -> "reply".equals(m.optString("kind")) && m.optInt("id") == id).findFirst().orElse(null);
  }

  private boolean logLine(String text) {
    // Matches bot:log events whose payload line ends with the given text.
    return page.stream().anyMatch(m -> "bot:log".equals(m.optString("channel"))
        && m.optJSONObject("payload").optString("line").endsWith(text));
  }

  /** A main-frame request; the app reads only its URL. */
  private static WebResourceRequest request(String url) {
    // Every method of the proxy returns the parsed Uri, so only getUrl gives a usable answer.
    return (WebResourceRequest) Proxy.newProxyInstance(UiScreenTest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
  }
}
