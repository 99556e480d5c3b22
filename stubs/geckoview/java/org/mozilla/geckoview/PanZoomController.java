// Plain stand-in for GeckoView's PanZoomController (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Takes the touch events of one session; their actions collect in `actions`. */
public final class PanZoomController {
    public final List<Integer> actions = Collections.synchronizedList(new ArrayList<>());

    PanZoomController() {
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        // Copied, because the caller may recycle its event as soon as this returns.
        MotionEvent copy = MotionEvent.obtain(event);
        actions.add(copy.getActionMasked());
        copy.recycle();
        return true;
    }
}
