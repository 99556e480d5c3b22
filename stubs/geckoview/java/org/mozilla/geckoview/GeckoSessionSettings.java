// Plain stand-in for GeckoView's GeckoSessionSettings (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

/** The user agent and viewport modes of a session; the stand-in renders nothing, so they are kept only. */
public final class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_DESKTOP = 1;

    final int userAgentMode;
    final int viewportMode;

    private GeckoSessionSettings(int userAgentMode, int viewportMode) {
        this.userAgentMode = userAgentMode;
        this.viewportMode = viewportMode;
    }

    public static final class Builder {
        private int userAgentMode;
        private int viewportMode;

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
