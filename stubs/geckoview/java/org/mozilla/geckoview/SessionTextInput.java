// Plain stand-in for GeckoView's SessionTextInput (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Takes the key events of one session; each leaves a short line in `received`. */
public final class SessionTextInput {
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    SessionTextInput() {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        received.add("down:" + keyCode);
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        received.add("up:" + keyCode);
        return true;
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        received.add("text:" + (event == null ? null : event.getCharacters()));
        return true;
    }
}
