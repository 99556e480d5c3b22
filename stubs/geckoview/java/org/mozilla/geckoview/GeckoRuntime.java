// Plain stand-in for GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import android.content.Context;

/** The one engine runtime of the process. */
public final class GeckoRuntime {
    private static GeckoRuntime instance;
    private final WebExtensionController extensions = new WebExtensionController();

    public static synchronized GeckoRuntime getDefault(Context context) {
        if (instance == null) {
            instance = new GeckoRuntime();
        }
        return instance;
    }

    public WebExtensionController getWebExtensionController() {
        return extensions;
    }
}
