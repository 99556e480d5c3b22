// Plain stand-in for GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

/** The stand-in renders nothing, so the modes are only taken. */
public final class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_DESKTOP = 1;

    public static final class Builder {
        public Builder userAgentMode(int mode) {
            return this;
        }

        public Builder viewportMode(int mode) {
            return this;
        }

        public GeckoSessionSettings build() {
            return new GeckoSessionSettings();
        }
    }
}
