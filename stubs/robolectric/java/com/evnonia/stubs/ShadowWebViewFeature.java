/*
 * Plain stand-in for the system WebView's feature report (the system WebView is not rebuilt):
 * this shadow reports the web message listener and document-start scripts, which Robolectric's
 * WebView lacks, and nothing else.
 */
package com.evnonia.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
    }
}
