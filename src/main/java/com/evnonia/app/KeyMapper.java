package com.evnonia.app;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The W3C {@code KeyboardEvent.key} names a key press can carry, mapped to the Android key code to synthesise. The mapping is a closed table.
 */
final class KeyMapper {

    /** A resolved key: the code to synthesise and the modifier meta-state that accompanies it. */
    static final class Key {
        final int keyCode;
        final int metaState;

        Key(int keyCode, int metaState) {
            this.keyCode = keyCode;
            this.metaState = metaState;
        }
    }

    private static final Map<String, Integer> NAMED = new HashMap<>();
    private static final Map<String, Integer> MODIFIERS = new HashMap<>();

    static {
        NAMED.put("Escape", KeyEvent.KEYCODE_ESCAPE);
        NAMED.put("Backspace", KeyEvent.KEYCODE_DEL);
        NAMED.put("Delete", KeyEvent.KEYCODE_FORWARD_DEL);
        NAMED.put("Enter", KeyEvent.KEYCODE_ENTER);
        NAMED.put("Tab", KeyEvent.KEYCODE_TAB);
        NAMED.put("Space", KeyEvent.KEYCODE_SPACE);
        NAMED.put("ArrowUp", KeyEvent.KEYCODE_DPAD_UP);
        NAMED.put("ArrowDown", KeyEvent.KEYCODE_DPAD_DOWN);
        NAMED.put("ArrowLeft", KeyEvent.KEYCODE_DPAD_LEFT);
        NAMED.put("ArrowRight", KeyEvent.KEYCODE_DPAD_RIGHT);
        NAMED.put("Home", KeyEvent.KEYCODE_MOVE_HOME);
        NAMED.put("End", KeyEvent.KEYCODE_MOVE_END);
        NAMED.put("PageUp", KeyEvent.KEYCODE_PAGE_UP);
        NAMED.put("PageDown", KeyEvent.KEYCODE_PAGE_DOWN);
        NAMED.put("Insert", KeyEvent.KEYCODE_INSERT);

        MODIFIERS.put("Control", KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
        MODIFIERS.put("Shift", KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
        MODIFIERS.put("Alt", KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON);
        MODIFIERS.put("Meta", KeyEvent.META_META_ON | KeyEvent.META_META_LEFT_ON);
    }

    private KeyMapper() {}

    /** Returns null for an unsupported key or an unknown modifier. */
    static Key map(String key, String[] modifierNames) {
        if (key == null) {
            return null;
        }
        int meta = 0;
        // A null array means no modifiers. One unknown name refuses the whole key rather than
        // being dropped.
        if (modifierNames != null) {
            for (String name : modifierNames) {
                Integer bits = MODIFIERS.get(name);
                if (bits == null) {
                    return null;
                }
                // Bits are ORed, so a repeated modifier name is harmless.
                meta |= bits;
            }
        }
        // Named lookup is exact and case-sensitive and runs before the single-character path, so
        // "Space" maps but a literal single space character falls through to null.
        Integer named = NAMED.get(key);
        if (named != null) {
            return new Key(named, meta);
        }
        if (key.length() != 1) {
            return null; // an unnamed multi-character value is not a key this can represent
        }
        char c = key.charAt(0);
        if (c >= 'a' && c <= 'z') {
            // Android's letter key codes are consecutive, so 'c' maps to KEYCODE_A + 2; digits
            // below rely on the same layout.
            return new Key(KeyEvent.KEYCODE_A + (c - 'a'), meta);
        }
        if (c >= 'A' && c <= 'Z') {
            // An upper-case letter implies Shift unless Control, Meta or Alt is already held.
            final boolean combined = (meta & (KeyEvent.META_META_ON | KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON)) != 0;
            return new Key(KeyEvent.KEYCODE_A + (c - 'A'), combined ? meta : meta | MODIFIERS.get("Shift"));
        }
        if (c >= '0' && c <= '9') {
            return new Key(KeyEvent.KEYCODE_0 + (c - '0'), meta);
        }
        // Punctuation and any other single character have no mapping.
        return null;
    }
}
