// Plain stand-in for GeckoView's WebExtensionController (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Installs built-in extensions, one per id, and lists them. */
public final class WebExtensionController {
    private final Map<String, WebExtension> installed = new LinkedHashMap<>();

    WebExtensionController() {
    }

    /**
     * Completes with the extension of that id, installing it on the first call
     * with a fresh random base URL. A later call with the same id returns the
     * extension already installed.
     */
    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        if (uri == null || id == null) {
            return GeckoResult.fromException(new IllegalArgumentException("uri and id are required"));
        }
        WebExtension extension;
        synchronized (installed) {
            extension = installed.get(id);
            if (extension == null) {
                extension = new WebExtension(uri, id, "moz-extension://" + UUID.randomUUID() + "/");
                installed.put(id, extension);
            }
        }
        return GeckoResult.fromValue(extension);
    }

    /** Completes with the installed extensions, in install order. */
    public GeckoResult<List<WebExtension>> list() {
        List<WebExtension> copy;
        synchronized (installed) {
            copy = new ArrayList<>(installed.values());
        }
        return GeckoResult.fromValue(copy);
    }
}
