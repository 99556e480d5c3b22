// Plain stand-in for GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.view.Surface;

/** A drawing target acquired from a session; pixels can be captured while it has a sized surface. */
public final class GeckoDisplay {
    private int width;
    private int height;

    public synchronized void surfaceChanged(SurfaceInfo info) {
        width = info.width;
        height = info.height;
    }

    public synchronized void surfaceDestroyed() {
        width = 0;
        height = 0;
    }

    /** A bitmap of the surface size, or IllegalStateException without a surface. */
    public synchronized GeckoResult<Bitmap> capturePixels() {
        return width > 0 && height > 0
                ? GeckoResult.fromValue(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
                : GeckoResult.fromException(new IllegalStateException("no surface"));
    }

    public static class SurfaceInfo {
        final int width;
        final int height;

        SurfaceInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public static class Builder {
            private int width;
            private int height;

            public Builder(Surface surface) {
            }

            public Builder size(int w, int h) {
                width = w;
                height = h;
                return this;
            }

            public SurfaceInfo build() {
                return new SurfaceInfo(width, height);
            }
        }
    }
}
