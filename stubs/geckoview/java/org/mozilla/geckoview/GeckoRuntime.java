// Plain stand-in for GeckoView's GeckoRuntime (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import android.content.Context;

/** The one engine runtime of the process. */
public final class GeckoRuntime {
    private static GeckoRuntime instance;

    private final Context context;
    private final WebExtensionController extensions = new WebExtensionController();

    private GeckoRuntime(Context context) {
        this.context = context;
    }

    /** Returns the process-wide runtime, creating it on the first call. */
    public static synchronized GeckoRuntime getDefault(Context context) {
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("context must not be null");
            }
            Context app = context.getApplicationContext();
            instance = new GeckoRuntime(app != null ? app : context);
        }
        return instance;
    }

    public WebExtensionController getWebExtensionController() {
        return extensions;
    }
}
