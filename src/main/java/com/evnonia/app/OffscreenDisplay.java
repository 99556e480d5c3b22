package com.evnonia.app;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoSession;

/**
 * The hidden-mode display: a GeckoDisplay acquired from the session and drawn into an offscreen
 * SurfaceTexture of the given size, so the page keeps painting while no view shows it. Main thread
 * only.
 */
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

    /** A short name of the surface used. */
    String surfaceKind() {
        return "SurfaceTexture";
    }

    /** Replaces any display already attached. */
    void attach(GeckoSession session, int width, int height) {
        release(session);
        texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(width, height);
        surface = new Surface(texture);
        display = session.acquireDisplay();
        display.surfaceChanged(new GeckoDisplay.SurfaceInfo.Builder(surface).size(width, height).build());
    }

    /** Gives the display back to the session and frees the surface; safe when none is attached. */
    void release(GeckoSession session) {
        GeckoDisplay old = display;
        display = null;
        try {
            if (old != null) {
                old.surfaceDestroyed();
                session.releaseDisplay(old);
            }
        } finally {
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (texture != null) {
                texture.release();
                texture = null;
            }
        }
    }
}
