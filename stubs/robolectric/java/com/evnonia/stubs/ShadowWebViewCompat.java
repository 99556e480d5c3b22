/*
 * Plain stand-in for the system WebView's message listener and document-start script (the system
 * WebView is not rebuilt): this shadow keeps, per WebView, the listener and the injected scripts,
 * so a run can play the page by handing messages to the listener.
 */
package com.evnonia.stubs;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, WebViewCompat.WebMessageListener> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, List<String>> SCRIPTS = new WeakHashMap<>();

    @Implementation
    public static synchronized void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        LISTENERS.put(webView, listener);
    }

    @Implementation
    public static synchronized ScriptHandler addDocumentStartJavaScript(WebView webView, String script,
            Set<String> allowedOriginRules) {
        SCRIPTS.computeIfAbsent(webView, view -> new ArrayList<>()).add(script);
        return () -> SCRIPTS.get(webView).remove(script);
    }

    /** The page side: the listener the app added to this WebView, or null. */
    public static synchronized WebViewCompat.WebMessageListener listener(WebView webView) {
        return LISTENERS.get(webView);
    }

    /** The scripts injected at document start into this WebView. */
    public static synchronized List<String> scripts(WebView webView) {
        return SCRIPTS.getOrDefault(webView, List.of());
    }
}
