// Plain stand-in for GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Installs built-in extensions, one per id, each under a fresh base URL. */
public final class WebExtensionController {
    private final Map<String, WebExtension> installed = new ConcurrentHashMap<>();

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        return GeckoResult.fromValue(installed.computeIfAbsent(id,
                key -> new WebExtension("moz-extension://" + UUID.randomUUID() + "/")));
    }
}
