// Plain stand-in for GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** An installed extension; a run hands a port to its message delegate. */
public final class WebExtension {
    public final MetaData metaData;
    public volatile MessageDelegate messageDelegate;

    WebExtension(String baseUrl) {
        this.metaData = new MetaData(baseUrl);
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        messageDelegate = delegate;
    }

    public static class MetaData {
        public final String baseUrl;

        MetaData(String baseUrl) {
            this.baseUrl = baseUrl;
        }
    }

    public interface MessageDelegate {
        default void onConnect(Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    /** One message channel; what the app posts collects in `posted`. */
    public static class Port {
        public final List<JSONObject> posted = new CopyOnWriteArrayList<>();
        public volatile PortDelegate delegate;

        public void setDelegate(PortDelegate value) {
            delegate = value;
        }

        public void postMessage(JSONObject message) {
            posted.add(message);
        }
    }

    public static final class SessionController {
        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            extension.setMessageDelegate(delegate, nativeApp);
        }
    }
}
