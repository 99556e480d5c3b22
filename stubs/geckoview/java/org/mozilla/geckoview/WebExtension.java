// Plain stand-in for GeckoView's WebExtension (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** An installed extension. Tests read messageDelegate to hand a port in. */
public final class WebExtension {
    public final String id;
    public final String location;
    public final MetaData metaData;

    public volatile MessageDelegate messageDelegate;
    public volatile String nativeApp;

    WebExtension(String location, String id, String baseUrl) {
        this.location = location;
        this.id = id;
        this.metaData = new MetaData(baseUrl);
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        this.nativeApp = nativeApp;
        this.messageDelegate = delegate;
    }

    public static class MetaData {
        public final String baseUrl;

        MetaData(String baseUrl) {
            this.baseUrl = baseUrl;
        }
    }

    /** Told when the extension opens a port to the app. */
    public interface MessageDelegate {
        default void onConnect(Port port) {
        }
    }

    /** Told about messages on a port and about its end. */
    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    /** One message channel; messages the app posts collect in `posted`. */
    public static class Port {
        public final String name;
        public final List<JSONObject> posted = Collections.synchronizedList(new ArrayList<>());
        public volatile PortDelegate delegate;
        private final AtomicBoolean disconnected = new AtomicBoolean();

        public Port(String name) {
            this.name = name;
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        public void postMessage(JSONObject message) {
            posted.add(message);
        }

        /** Ends the port; the delegate hears of it once, however often this is called. */
        public void disconnect() {
            if (!disconnected.compareAndSet(false, true)) {
                return;
            }
            PortDelegate current = delegate;
            if (current != null) {
                current.onDisconnect(this);
            }
        }
    }

    /** Per-session message delegates, stored into the extension itself. */
    public static final class SessionController {
        SessionController() {
        }

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            extension.setMessageDelegate(delegate, nativeApp);
        }
    }
}
