// Plain stand-in for GeckoView's GeckoSessionSettings (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

/** The user agent and viewport modes of a session. */
public final class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_MOBILE = 0;
    public static final int VIEWPORT_MODE_DESKTOP = 1;

    private final int userAgentMode;
    private final int viewportMode;

    private GeckoSessionSettings(int userAgentMode, int viewportMode) {
        this.userAgentMode = userAgentMode;
        this.viewportMode = viewportMode;
    }

    public int getUserAgentMode() {
        return userAgentMode;
    }

    public int getViewportMode() {
        return viewportMode;
    }

    public static final class Builder {
        private int userAgentMode = USER_AGENT_MODE_MOBILE;
        private int viewportMode = VIEWPORT_MODE_MOBILE;

        public Builder() {
        }

        public Builder userAgentMode(int mode) {
            userAgentMode = mode;
            return this;
        }

        public Builder viewportMode(int mode) {
            viewportMode = mode;
            return this;
        }

        public GeckoSessionSettings build() {
            return new GeckoSessionSettings(userAgentMode, viewportMode);
        }
    }
}
