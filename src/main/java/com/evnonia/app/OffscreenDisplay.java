/*
 * Gives a GeckoSession a display backed by an offscreen SurfaceTexture, so the page can keep
 * rendering while it is hidden. attach always releases first, so it can be called again with a new
 * size. release undoes attach in reverse order.
 */
package com.evnonia.app;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoSession;

/** The hidden-mode display: the session's GeckoDisplay on an offscreen SurfaceTexture. Main thread only. */
final class OffscreenDisplay {
    private GeckoDisplay display;
    private SurfaceTexture texture;
    private Surface surface;

    boolean isAttached() {
        return display != null;
    }

    GeckoDisplay display() {
        return display;
    }

    String surfaceKind() {
        return "SurfaceTexture";
    }

    void attach(GeckoSession session, int width, int height) {
        release(session);
        texture = new SurfaceTexture(false);
        // The buffer size matches the size given to Gecko below, so frames fill the texture
        // exactly.
        texture.setDefaultBufferSize(width, height);
        surface = new Surface(texture);
        display = session.acquireDisplay();
        display.surfaceChanged(new GeckoDisplay.SurfaceInfo.Builder(surface).size(width, height).build());
    }

    void release(GeckoSession session) {
        if (display != null) {
            display.surfaceDestroyed();
            session.releaseDisplay(display);
            display = null;
        }
        // surface and texture are set and cleared together, so one check covers both.
        if (surface != null) {
            surface.release();
            texture.release();
            surface = null;
            texture = null;
        }
    }
}
