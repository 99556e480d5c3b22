// Plain stand-in for GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A view that holds one session and passes touch to it. */
public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public void setSession(GeckoSession newSession) {
        if (session != null && session != newSession) {
            throw new IllegalStateException("view already holds a different session");
        }
        session = newSession;
    }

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
        return session != null ? session.getPanZoomController().onTouchEvent(event) : super.dispatchTouchEvent(event);
    }
}
