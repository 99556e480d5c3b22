// Plain stand-in for GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import java.util.List;

/**
 * One page. A load asks the navigation delegate first; an allowed load of a supported scheme
 * reports start, location and a successful stop, any other scheme a load error and a failed
 * stop. Nothing is fetched.
 */
public class GeckoSession {
    private final PanZoomController panZoom = new PanZoomController();
    private final SessionTextInput textInput = new SessionTextInput();
    private final WebExtension.SessionController extensions = new WebExtension.SessionController();
    private volatile ProgressDelegate progress = new ProgressDelegate() { };
    private volatile NavigationDelegate navigation = new NavigationDelegate() { };
    private volatile String currentUri;
    private GeckoDisplay display;

    /**
     * The settings are ignored here, unlike GeckoView, which applies them to the session.
     */
    public GeckoSession(GeckoSessionSettings settings) {
    }

    /**
     * Empty body: no runtime is attached, unlike GeckoView, which opens the session on the runtime
     * before it can load.
     */
    public void open(GeckoRuntime runtime) {
    }

    /**
     * Empty body: the active flag changes nothing here, while GeckoView uses it to pause or resume
     * the session.
     */
    public void setActive(boolean active) {
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progress = delegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigation = delegate;
    }

    /**
     * The delegate is dropped, so crash, kill and paint-reset callbacks never arrive, unlike
     * GeckoView, which keeps it and calls it.
     */
    public void setContentDelegate(ContentDelegate delegate) {
    }

    public void loadUri(String uri) {
        GeckoResult<AllowOrDeny> decision = navigation.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
        if (decision == null) {
            runLoad(uri);
        } else {
            decision.accept(answer -> {
                if (answer == AllowOrDeny.ALLOW) {
                    runLoad(uri);
                }
            }, null);
        }
    }

    public void reload() {
        if (currentUri != null) {
            loadUri(currentUri);
        }
    }

    private void runLoad(String uri) {
        if (!uri.matches("(?i)(https?|about|moz-extension|resource):.*")) {
            navigation.onLoadError(this, uri, new WebRequestError(5, 69)); // URI category, unknown protocol
            progress.onPageStop(this, false);
            return;
        }
        currentUri = uri;
        progress.onPageStart(this, uri);
        navigation.onLocationChange(this, uri, List.of(), Boolean.FALSE);
        progress.onPageStop(this, true);
    }

    public WebExtension.SessionController getWebExtensionController() {
        return extensions;
    }

    /** The session's one display; IllegalStateException while it is out. */
    public synchronized GeckoDisplay acquireDisplay() {
        if (display != null) {
            throw new IllegalStateException("a display is already acquired");
        }
        display = new GeckoDisplay();
        return display;
    }

    public synchronized void releaseDisplay(GeckoDisplay released) {
        if (released != display) {
            throw new IllegalArgumentException("not the acquired display");
        }
        display = null;
        released.surfaceDestroyed();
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
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default void onLocationChange(GeckoSession session, String url,
                                      List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {
        }

        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }

        class LoadRequest {
            public final String uri;

            LoadRequest(String uri) {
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
