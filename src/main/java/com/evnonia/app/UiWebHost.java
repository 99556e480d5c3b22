/*
 * Hosts one WebView that serves a page from bundled assets through a WebViewAssetLoader and relays
 * messages between that page and a Sender. Page messages arrive through a web message listener and
 * are checked and parsed by UiPolicy. Accepted calls are recorded in a bounded pending map and
 * forwarded. In onNodeMessage, replies are matched by request id and posted back through the proxy
 * that asked, while events go to the latest page or wait in a UiEventBuffer. Flags for loading,
 * visibility and activity start or stop decide when the WebView is paused, resumed or reloaded,
 * and losing the renderer rebuilds it.
 */
package com.evnonia.app;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The EVNONIA screen. A single system WebView serves the UI from a WebViewAssetLoader https origin,
 * with the shim injected at document start. What the page may load or navigate to is governed by
 * UiPolicy, and the only way out is the postMessage bridge, whose calls are relayed to the Node core.
 */
final class UiWebHost {
    /**
     * Receives every call that onPageMessage accepts, already converted by UiPolicy.toNodeCommand.
     */
    interface Sender {
        void send(JSONObject message);
    }

    // Cap the reply bookkeeping so a core that never answers can't grow it without limit.
    private static final int MAX_PENDING = 256;

    private final Activity activity;
    private final EvnoniaCore.Logger log;
    private final Sender toNode;
    private final ViewGroup container;
    /**
     * Bound to the main looper so that the rebuild after a renderer loss runs as a separate task,
     * not inside the client callback.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds events that arrive while the screen is not awake or before any page has sent a
     * message; flushEvents empties it.
     */
    private final UiEventBuffer buffered = new UiEventBuffer();
    /**
     * Kept in insertion order, so adding a 257th entry makes removeEldestEntry drop the oldest
     * unanswered request; a late reply for it then finds nothing and is ignored.
     */
    private final Map<String, Pending> pending = new LinkedHashMap<String, Pending>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Pending> eldest) {
            return size() > MAX_PENDING;
        }
    };
    /**
     * Fixed at construction: when false, no WebView is ever created, so the methods guarded by a
     * null webView do nothing and rebuild returns early.
     */
    private final boolean supported;

    private WebView webView;
    private WebViewAssetLoader assetLoader;
    /**
     * Proxy from the most recent accepted page message; events are sent here, and load and destroy
     * clear it because it belongs to the old page.
     */
    private JavaScriptReplyProxy latestProxy;
    /**
     * Counter passed to UiPolicy.requestId; it starts at 1 and grows by one for each forwarded
     * call.
     */
    private long nextRequest = 1;
    private boolean loaded;
    private boolean shown;
    private boolean started;
    private boolean compositionReady;
    /**
     * Set by load when composition had not yet succeeded, so that a later successful
     * onLicensingInit knows it must reload.
     */
    private boolean loadedBeforeComposition;

    UiWebHost(Activity activity, EvnoniaCore.Logger log, Sender toNode) {
        this.activity = activity;
        this.log = log;
        this.toNode = toNode;
        // Both features are required: the listener carries page messages and the start script
        // injects the shim; if either is missing, a text notice takes the WebView's place.
        this.supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        container = new FrameLayout(activity);
        // Hidden until show() is called.
        container.setVisibility(View.GONE);
        if (supported) {
            createWebView();
        } else {
            TextView message = new TextView(activity);
            message.setPadding(32, 32, 32, 32);
            message.setText("Android System WebView is too old for the EVNONIA screen. "
                    + "Update \"Android System WebView\" in Google Play.");
            container.addView(message);
            log.add("UI", "WebView lacks web message listener or document-start script; EVNONIA screen disabled");
        }
    }

    View view() {
        return container;
    }

    @SuppressWarnings("deprecation") // the file URL access settings are deprecated
    private void createWebView() {
        // Remote debugging is on only when the application is built debuggable; the setting is
        // static, so it covers every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(
                0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        WebView web = new WebView(activity);
        WebSettings settings = web.getSettings();
        // Scripts and DOM storage are enabled; the settings below turn off file and content
        // access, geolocation, databases, extra windows and mixed content.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setGeolocationEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Pins text zoom at 100 percent and turns off viewport and zoom handling, so the page
        // controls its own layout.
        settings.setTextZoom(100);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        WebViewAssetLoader.AssetsPathHandler assets = new WebViewAssetLoader.AssetsPathHandler(activity);
        // Answers only for ASSET_HOST; the path handler returns null for paths UiPolicy does not
        // serve, which makes shouldInterceptRequest answer 403.
        assetLoader = new WebViewAssetLoader.Builder()
                .setDomain(UiPolicy.ASSET_HOST)
                .addPathHandler("/", path -> UiPolicy.isServedAssetPath(path) ? assets.handle(path) : null)
                .build();
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        // The listener and the start script share the same origin rules, so the bridge object and
        // the shim appear only on pages from those origins.
        WebViewCompat.addWebMessageListener(web, UiPolicy.BRIDGE_OBJECT,
                UiPolicy.ALLOWED_ORIGIN_RULES, this::onPageMessage);
        // If the asset cannot be read, readShim logs it, and the script added here is then empty.
        WebViewCompat.addDocumentStartJavaScript(web, readShim(), UiPolicy.ALLOWED_ORIGIN_RULES);
        // Starts paused; wake() resumes it once it is shown and the activity is started.
        web.onPause();
        container.addView(web, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView = web;
    }

    private String readShim() {
        try (InputStream input = activity.getAssets().open(UiPolicy.SHIM_ASSET)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            // Copies in 16 KiB chunks until read reports the end of the stream.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            // Decoded only after all bytes are collected, so a multi-byte UTF-8 character split
            // across two chunks stays intact.
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            log.add("UI", "the travianApp shim asset is missing");
            return "";
        }
    }

    /**
     * Ties a forwarded request to the page's own call id and to the reply proxy of the page that
     * sent it.
     */
    private static final class Pending {
        final int pageId;
        final JavaScriptReplyProxy proxy;

        Pending(int pageId, JavaScriptReplyProxy proxy) {
            this.pageId = pageId;
            this.proxy = proxy;
        }
    }

    /**
     * An empty 403 response, used for every request that assets do not serve.
     */
    private static WebResourceResponse forbidden() {
        return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private final class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation, so this WebView proceeds only to URLs that
            // UiPolicy allows.
            return !UiPolicy.allowNavigation(String.valueOf(request.getUrl()));
        }

        @SuppressWarnings("deprecation") // pre-API-24 override; the policy stays the only gate
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return !UiPolicy.allowNavigation(url);
        }

        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // A URL that passes UiPolicy can still get 403 when the asset loader returns null, for
            // example for a path the handler filters out.
            if (UiPolicy.isServedRequest(String.valueOf(url))) {
                WebResourceResponse assetOrNull = assetLoader.shouldInterceptRequest(url);
                if (null != assetOrNull) {
                    return assetOrNull;
                }
            }
            return forbidden();
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling rejects the certificate error, so the load fails instead of going ahead.
            handler.cancel();
        }

        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            log.add("UI", "EVNONIA screen renderer " + (detail.didCrash() ? "crashed" : "was killed")
                    + "; rebuilding it");
            // rebuild runs later on the main looper, after this callback has returned.
            main.post(UiWebHost.this::rebuild);
            // true: never take down the whole app over the rendering process
            return true;
        }
    }

    /**
     * Swallows console output and refuses every permission request and geolocation prompt.
     */
    private static final class Chrome extends WebChromeClient {
        @Override public boolean onConsoleMessage(ConsoleMessage message) {
            return true;
        }

        @Override public void onPermissionRequest(PermissionRequest request) {
            request.deny();
        }

        @Override public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Passes false for both allow and retain, so the origin is refused and the answer is
            // not remembered.
            callback.invoke(origin, false, false);
        }
    }

    private void onPageMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // Messages from sources UiPolicy rejects, and messages that fail to parse, are dropped
        // silently and leave latestProxy unchanged.
        if (!UiPolicy.isTrustedSource(String.valueOf(sourceOrigin), isMainFrame)) {
            return;
        }
        JSONObject data = UiPolicy.parseMessage(message.getData());
        if (null == data) {
            return;
        }
        latestProxy = replyProxy;
        // A hello only updates latestProxy and flushes buffered events; it is never forwarded.
        if ("hello".equals(data.optString("kind"))) {
            flushEvents();
            return;
        }
        UiPolicy.Call call = UiPolicy.parseCall(data);
        if (null == call) {
            return;
        }
        // For example, the first forwarded call gets requestId(1) and the next gets requestId(2).
        String requestId = UiPolicy.requestId(nextRequest++);
        // Remembered with the page's own id and the proxy that asked, so the reply goes back to it.
        pending.put(requestId, new Pending(call.id, replyProxy));
        toNode.send(UiPolicy.toNodeCommand(call, requestId));
    }

    void onNodeMessage(JSONObject message) {
        String kind = message.optString("kind");
        if ("reply".equals(kind)) {
            // With a null default, a missing requestId arrives as null, which isRequestId then
            // checks.
            String requestId = message.optString("requestId", null);
            if (!UiPolicy.isRequestId(requestId)) {
                return;
            }
            // Removing the entry makes each reply single-use: a duplicate reply, or one for a
            // request that was evicted or cleared by load, finds nothing.
            Pending waiting = pending.remove(requestId);
            if (null != waiting) {
                post(waiting.proxy, UiPolicy.toPageReply(message, waiting.pageId));
            }
        } else if ("event".equals(kind)) {
            JSONObject event = UiPolicy.toPageEvent(message);
            if (null == event) {
                return;
            }
            // Events reach only the latest page and only while awake; otherwise they wait until
            // wake or a hello flushes them.
            if (isAwake() && null != latestProxy) {
                post(latestProxy, event);
            } else {
                buffered.add(event);
            }
        }
    }

    private void post(JavaScriptReplyProxy proxy, JSONObject message) {
        try {
            proxy.postMessage(message.toString());
        } catch (RuntimeException e) {
            // A page that went away between the pause check and here must not take IPC down with it.
            log.add("UI", "message to the EVNONIA screen dropped");
        }
    }

    private boolean isAwake() {
        // Needs all three: a WebView exists, show was called and the activity is started.
        return null != webView && shown && started;
    }

    private void flushEvents() {
        if (!isAwake() || null == latestProxy) {
            return;
        }
        // Sends buffered events to the current page in the order drain returns them.
        for (JSONObject event : buffered.drain()) {
            post(latestProxy, event);
        }
    }

    // The first call loads the screen; if that load happened before composition succeeded, a later
    // successful call loads it again.
    void onLicensingInit(boolean composed) {
        // compositionReady latches, so a later call with false never resets it.
        if (composed) {
            compositionReady = true;
        }
        // Example: call(false) loads with loadedBeforeComposition true; call(true) then reloads
        // and clears that flag; a further call(true) does nothing.
        if (!loaded) {
            load();
            return;
        }
        if (composed && loadedBeforeComposition) {
            reload();
        }
    }

    void reload() {
        if (null == webView) {
            return;
        }
        load();
    }

    private void load() {
        if (null == webView) {
            return;
        }
        loaded = true;
        loadedBeforeComposition = !compositionReady;
        // The page that owned the old bridging is gone; the replies pointing at it are moot.
        latestProxy = null;
        pending.clear();
        webView.loadUrl(UiPolicy.ENTRY_URL);
    }

    void show() {
        shown = true;
        container.setVisibility(View.VISIBLE);
        wake();
    }

    void hide() {
        shown = false;
        container.setVisibility(View.GONE);
        sleep();
    }

    void onActivityStart() {
        started = true;
        wake();
    }

    void onActivityStop() {
        started = false;
        sleep();
    }

    /**
     * pauseTimers affects all WebViews in the process, not only this one.
     */
    private void sleep() {
        if (null == webView) {
            return;
        }
        webView.onPause();
        webView.pauseTimers();
    }

    private void wake() {
        // Resumes only when every wake condition holds, so whichever of show and onActivityStart
        // comes first waits for the other.
        if (!isAwake()) {
            return;
        }
        webView.onResume();
        webView.resumeTimers();
        flushEvents();
    }

    /**
     * The new view starts paused; it reloads the entry page if a load had happened, and it resumes
     * if the host is awake.
     */
    private void rebuild() {
        if (!supported) {
            return;
        }
        if (null != webView) {
            container.removeView(webView);
            webView.destroy();
            webView = null;
        }
        createWebView();
        // load clears latestProxy and pending, so replies meant for the dead page are dropped.
        if (loaded) {
            load();
        }
        if (isAwake()) {
            wake();
        }
    }

    /**
     * After this, webView is null, so load, reload, sleep and wake all return early.
     */
    void destroy() {
        if (null == webView) {
            return;
        }
        container.removeView(webView);
        webView.destroy();
        webView = null;
        latestProxy = null;
        pending.clear();
    }
}
