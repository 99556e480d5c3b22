package com.evnonia.app;

import static com.evnonia.app.AppHarness.click;
import static com.evnonia.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.evnonia.stubs.ShadowWebViewCompat;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UiScreenTest {
    /** The page's side of the bridge: what the app posts to it. */
    private static final class Page extends JavaScriptReplyProxy {
        final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());

        @Override public void postMessage(String message) {
            try {
                received.add(new JSONObject(message));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override public void postMessage(byte[] message) {
            throw new UnsupportedOperationException();
        }

        JSONObject find(String kind, String key, Object value) {
            synchronized (received) {
                for (JSONObject message : received) {
                    if (kind.equals(message.optString("kind")) && value.equals(message.opt(key))) {
                        return message;
                    }
                }
            }
            return null;
        }
    }

    @Test
    public void pageCallsReachNodeAndRepliesReturnToThePage() throws Exception {
        MainActivity activity = AppHarness.startReady().get();
        WebView web = AppHarness.child(activity, WebView.class);
        assertEquals(UiPolicy.ENTRY_URL, shadowOf(web).getLastLoadedUrl());
        try (InputStream shim = activity.getAssets().open(UiPolicy.SHIM_ASSET)) {
            assertEquals(List.of(new String(shim.readAllBytes(), StandardCharsets.UTF_8)),
                    ShadowWebViewCompat.scripts(web));
        }
        List<JSONObject> toNode = AppHarness.tapNode(EvnoniaCore.get(activity));
        Page page = new Page();
        post(web, page, "{\"kind\":\"hello\"}", UiPolicy.ASSET_ORIGIN, true);
        post(web, page, "{\"kind\":\"call\",\"id\":1,\"method\":\"appStatus\",\"args\":[]}", UiPolicy.ASSET_ORIGIN, true);
        waitFor(() -> page.find("reply", "id", 1) != null);
        JSONObject command = toNode.stream().filter(m -> "ui-call".equals(m.optString("name"))).findFirst().get();
        assertEquals("appStatus", command.getString("method"));
        assertTrue(UiPolicy.isRequestId(command.getString("requestId")));
        JSONObject status = page.find("reply", "id", 1);
        assertTrue(status.getBoolean("ok"));
        assertEquals("licence-not-activated", status.getJSONObject("value").getJSONObject("licence").getString("code"));

        post(web, page, "{\"kind\":\"call\",\"id\":2,\"method\":\"deleteEverything\",\"args\":[]}", UiPolicy.ASSET_ORIGIN, true);
        waitFor(() -> page.find("reply", "id", 2) != null);
        assertEquals("ui-method-unknown", page.find("reply", "id", 2).getString("code"));

        post(web, page, "{\"kind\":\"call\",\"id\":3,\"method\":\"appStatus\",\"args\":[]}", "https://evil.example", true);
        post(web, page, "{\"kind\":\"call\",\"id\":4,\"method\":\"appStatus\",\"args\":[]}", UiPolicy.ASSET_ORIGIN, false);
        Thread.sleep(500);
        AppHarness.idle();
        assertEquals(2, toNode.stream().filter(m -> "ui-call".equals(m.optString("name"))).count());

        web.loadUrl("about:blank");
        click(activity, "Device");
        click(activity, LicenceRecoveryPanel.RESET_LABEL);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> UiPolicy.ENTRY_URL.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void nodeLogEventsReachTheShownPageAndWaitWhileHidden() throws Exception {
        MainActivity activity = AppHarness.startReady().get();
        WebView web = AppHarness.child(activity, WebView.class);
        NodeHost node = EvnoniaCore.get(activity).node();
        Page page = new Page();
        post(web, page, "{\"kind\":\"hello\"}", UiPolicy.ASSET_ORIGIN, true);
        node.command("runtime-stop");
        waitFor(() -> logLine(page, "command runtime-stop"));

        click(activity, "Device");
        node.command("game-login-clear");
        Thread.sleep(500);
        AppHarness.idle();
        assertFalse(logLine(page, "command game-login-clear"));
        click(activity, "EVNONIA");
        assertTrue(logLine(page, "command game-login-clear"));
    }

    @Test
    public void onlyTheBundledUiIsServedAndNavigationIsRefused() throws Exception {
        MainActivity activity = AppHarness.startReady().get();
        WebViewClient client = shadowOf(AppHarness.child(activity, WebView.class)).getWebViewClient();
        WebView web = AppHarness.child(activity, WebView.class);
        WebResourceResponse entry = client.shouldInterceptRequest(web, request(UiPolicy.ENTRY_URL));
        assertEquals("text/html", entry.getMimeType());
        try (InputStream html = entry.getData()) {
            assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8).contains("EVNONIA"));
        }
        assertEquals("text/javascript", client.shouldInterceptRequest(web,
                request(UiPolicy.ASSET_ORIGIN + "/" + UiPolicy.SHIM_ASSET)).getMimeType());
        assertEquals("text/javascript", client.shouldInterceptRequest(web,
                request(UiPolicy.ASSET_ORIGIN + "/evnonia_ui/app.js")).getMimeType());
        for (String url : new String[] {UiPolicy.ASSET_ORIGIN + "/nodejs-project/main.js",
                "https://example.com/"}) {
            assertEquals(url, 403, client.shouldInterceptRequest(web, request(url)).getStatusCode());
        }
        assertTrue(client.shouldOverrideUrlLoading(web, request(UiPolicy.ENTRY_URL)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")));
    }

    private static void post(WebView web, Page page, String data, String origin, boolean mainFrame) {
        WebViewCompat.WebMessageListener listener = ShadowWebViewCompat.listener(web);
        assertNotNull(listener);
        listener.onPostMessage(web, new WebMessageCompat(data), Uri.parse(origin), mainFrame, page);
    }

    private static boolean logLine(Page page, String text) {
        synchronized (page.received) {
            return page.received.stream().anyMatch(m -> "bot:log".equals(m.optString("channel"))
                    && m.optJSONObject("payload").optString("line").endsWith(text));
        }
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override public boolean isForMainFrame() {
                return true;
            }

            @Override public boolean isRedirect() {
                return false;
            }

            @Override public boolean hasGesture() {
                return false;
            }

            @Override public String getMethod() {
                return "GET";
            }

            @Override public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
