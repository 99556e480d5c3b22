// Plain stand-in for GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import android.view.KeyEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes the key events of one session; each leaves a short line in `received`. */
public final class SessionTextInput {
    public final List<String> received = new CopyOnWriteArrayList<>();

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return received.add("down:" + keyCode);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return received.add("up:" + keyCode);
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return received.add("text:" + event.getCharacters());
    }
}
