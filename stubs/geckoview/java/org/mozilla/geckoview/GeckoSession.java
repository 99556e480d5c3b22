// Plain stand-in for GeckoView's GeckoSession (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import java.util.List;
import java.util.Locale;

/**
 * One page. A load asks the navigation delegate first; an allowed load of a
 * supported scheme reports start, location and a successful stop, any other
 * scheme reports a load error and a failed stop. Nothing is fetched.
 */
public class GeckoSession {
    // Error category and code reported for a scheme this session does not load.
    private static final int ERROR_CATEGORY_URI = 5;
    private static final int ERROR_UNKNOWN_PROTOCOL = 69;
    private static final String[] SUPPORTED_PREFIXES = {
        "http:", "https:", "about:", "moz-extension:", "resource:"
    };

    private final GeckoSessionSettings settings;
    private final PanZoomController panZoom = new PanZoomController();
    private final SessionTextInput textInput = new SessionTextInput();
    private final WebExtension.SessionController extensions = new WebExtension.SessionController();

    private volatile GeckoRuntime runtime;
    private volatile boolean active = true;
    private volatile ProgressDelegate progressDelegate;
    private volatile NavigationDelegate navigationDelegate;
    private volatile ContentDelegate contentDelegate;
    private volatile String currentUri;
    private GeckoDisplay display;

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings;
    }

    /** Opens the session on a runtime; throws IllegalStateException when already open. */
    public synchronized void open(GeckoRuntime runtime) {
        if (runtime == null) {
            throw new IllegalArgumentException("runtime must not be null");
        }
        if (this.runtime != null) {
            throw new IllegalStateException("session already open");
        }
        this.runtime = runtime;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    /** Asks the navigation delegate, then runs the load when it is allowed. */
    public void loadUri(String uri) {
        NavigationDelegate navigation = navigationDelegate;
        GeckoResult<AllowOrDeny> decision = navigation == null
                ? null : navigation.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
        if (decision == null) {
            runLoad(uri);
            return;
        }
        // A denied or failed decision drops the load without any report.
        decision.accept(answer -> {
            if (answer == AllowOrDeny.ALLOW) {
                runLoad(uri);
            }
        });
    }

    /** Loads the last successfully loaded uri again; does nothing before the first load. */
    public void reload() {
        String uri = currentUri;
        if (uri != null) {
            loadUri(uri);
        }
    }

    private void runLoad(String uri) {
        NavigationDelegate navigation = navigationDelegate;
        if (!supported(uri)) {
            if (navigation != null) {
                navigation.onLoadError(this, uri,
                        new WebRequestError(ERROR_CATEGORY_URI, ERROR_UNKNOWN_PROTOCOL));
            }
            ProgressDelegate progress = progressDelegate;
            if (progress != null) {
                progress.onPageStop(this, false);
            }
            return;
        }
        currentUri = uri;
        ProgressDelegate progress = progressDelegate;
        if (progress != null) {
            progress.onPageStart(this, uri);
        }
        navigation = navigationDelegate;
        if (navigation != null) {
            navigation.onLocationChange(this, uri, List.of(), Boolean.FALSE);
        }
        progress = progressDelegate;
        if (progress != null) {
            progress.onPageStop(this, true);
        }
    }

    private static boolean supported(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.ROOT);
        for (String prefix : SUPPORTED_PREFIXES) {
            if (lower.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return extensions;
    }

    /** Hands out the session's one display; throws IllegalStateException while one is out. */
    public synchronized GeckoDisplay acquireDisplay() {
        if (display != null) {
            throw new IllegalStateException("a display is already acquired");
        }
        display = new GeckoDisplay();
        return display;
    }

    /** Takes back the acquired display; throws IllegalArgumentException for any other. */
    public synchronized void releaseDisplay(GeckoDisplay released) {
        if (released == null || released != display) {
            throw new IllegalArgumentException("not the acquired display");
        }
        display = null;
        released.release();
    }

    public PanZoomController getPanZoomController() {
        return panZoom;
    }

    public SessionTextInput getTextInput() {
        return textInput;
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {
        }

        default void onPageStop(GeckoSession session, boolean success) {
        }
    }

    public interface NavigationDelegate {
        /** Returning null allows the load. */
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default void onLocationChange(GeckoSession session, String url,
                                      List<PermissionDelegate.ContentPermission> perms,
                                      Boolean hasUserGesture) {
        }

        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }

        class LoadRequest {
            public final String uri;

            public LoadRequest(String uri) {
                this.uri = uri;
            }
        }
    }

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) {
        }

        default void onKill(GeckoSession session) {
        }

        default void onPaintStatusReset(GeckoSession session) {
        }
    }

    public interface PermissionDelegate {
        class ContentPermission {
        }
    }
}
