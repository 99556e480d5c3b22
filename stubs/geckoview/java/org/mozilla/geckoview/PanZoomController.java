// Plain stand-in for GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import android.view.MotionEvent;

/** Takes the touch events of one session. */
public final class PanZoomController {
    public boolean onTouchEvent(MotionEvent event) {
        return event != null;
    }
}
