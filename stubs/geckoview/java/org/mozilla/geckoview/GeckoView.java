// Plain stand-in for GeckoView's GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A view that holds at most one session and passes touch to it. */
public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    /** Takes the session; throws IllegalStateException while a different one is held. */
    public void setSession(GeckoSession newSession) {
        if (session != null && session != newSession) {
            throw new IllegalStateException("view already holds a different session");
        }
        session = newSession;
    }

    /** Gives the held session up and returns it, or null when none is held. */
    public GeckoSession releaseSession() {
        GeckoSession held = session;
        session = null;
        return held;
    }

    public GeckoSession getSession() {
        return session;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        GeckoSession held = session;
        if (held != null) {
            held.getPanZoomController().onTouchEvent(event);
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
