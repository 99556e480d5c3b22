// Plain stand-in for GeckoView's GeckoDisplay (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.view.Surface;

/**
 * A drawing target acquired from a session. Pixels can be captured while it
 * has a surface of a known size.
 */
public final class GeckoDisplay {
    private int width;
    private int height;
    private boolean hasSurface;
    private boolean released;

    GeckoDisplay() {
    }

    /** Records the size of the new surface. */
    public synchronized void surfaceChanged(SurfaceInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("surface info must not be null");
        }
        width = info.width;
        height = info.height;
        hasSurface = true;
    }

    public synchronized void surfaceDestroyed() {
        hasSurface = false;
        width = 0;
        height = 0;
    }

    /** Called by the session when it gives this display up; no capture works after that. */
    synchronized void release() {
        released = true;
        surfaceDestroyed();
    }

    /** Completes with a bitmap of the surface size, or with IllegalStateException without a surface. */
    public GeckoResult<Bitmap> capturePixels() {
        int w;
        int h;
        synchronized (this) {
            if (released) {
                return GeckoResult.fromException(new IllegalStateException("display released"));
            }
            if (!hasSurface || width <= 0 || height <= 0) {
                return GeckoResult.fromException(new IllegalStateException("no surface"));
            }
            w = width;
            h = height;
        }
        return GeckoResult.fromValue(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    /** A surface and its size. */
    public static class SurfaceInfo {
        final Surface surface;
        final int width;
        final int height;

        SurfaceInfo(Builder builder) {
            surface = builder.surface;
            width = builder.width;
            height = builder.height;
        }

        public static class Builder {
            private final Surface surface;
            private int width;
            private int height;

            public Builder(Surface surface) {
                this.surface = surface;
            }

            public Builder size(int width, int height) {
                this.width = width;
                this.height = height;
                return this;
            }

            public SurfaceInfo build() {
                return new SurfaceInfo(this);
            }
        }
    }
}
