package com.evnonia.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The companion link's wire contract, pure and platform-free. Parsing and validation here reject malformed frames before they are dispatched.
 */
final class BridgeProtocol {

    /** The commands a companion may ask of its host. A closed vocabulary: anything else is refused by name. */
    static final List<String> COMMANDS =
            Arrays.asList("eval", "navigate", "reload", "open-probe", "touch", "scroll", "key", "text", "bg-state", "bg-idle", "bg-resume");

    /** The accepted touch phases. */
    static final List<String> TOUCH_ACTIONS = Arrays.asList("down", "move", "up", "cancel");

    /** Longest a held key may be. */
    static final long MAX_KEY_HOLD_MS = 5_000;

    private BridgeProtocol() {}

    /** A request that parsed cleanly, ready to dispatch. */
    static final class Request {
        final int id;
        final String cmd;
        final JSONObject body;

        Request(int id, String cmd, JSONObject body) {
            this.id = id;
            this.cmd = cmd;
            this.body = body;
        }
    }

    /** A request could not be made sense of. The id is -1 when the request carried no valid id. */
    static final class InvalidRequest extends Exception {
        final int id;

        InvalidRequest(int id, String message) {
            super(message);
            this.id = id;
        }
    }

    /**
     * Parse one inbound frame. Returns {@code null} for anything that is not a request. Throws {@link InvalidRequest} when a request is malformed,
     * carrying the request's id when it had one.
     */
    static Request parseRequest(JSONObject frame) throws InvalidRequest {
        // Anything without type "req", including a null frame, is not ours to answer and yields
        // null rather than an error.
        if (frame == null || !"req".equals(frame.optString("type"))) {
            return null;
        }
        // An absent or non-numeric id reads as -1; zero and negatives are refused too, and the
        // error carries -1 because there is no id to echo.
        int id = frame.optInt("id", -1);
        if (id <= 0) {
            throw new InvalidRequest(-1, "request without id");
        }
        // An absent cmd reads as the empty string, so it is refused by the allow-list as "unknown
        // command " with no name.
        String cmd = frame.optString("cmd", "");
        if (!COMMANDS.contains(cmd)) {
            throw new InvalidRequest(id, "unknown command " + cmd);
        }
        // Per-command shape checks.
        switch (cmd) {
            case "navigate":
                // Passing null as the default keeps an absent url absent, and isHttpsUrl rejects
                // null.
                if (!isHttpsUrl(frame.optString("url", null))) {
                    throw new InvalidRequest(id, "navigate needs an https URL");
                }
                break;
            case "eval":
                if (frame.optJSONObject("spec") == null) {
                    throw new InvalidRequest(id, "eval without spec");
                }
                break;
            case "touch":
                if (!TOUCH_ACTIONS.contains(frame.optString("action"))) {
                    throw new InvalidRequest(id, "unknown touch action");
                }
                requireFinite(frame, id, "x", "y");
                if (frame.optJSONObject("viewport") == null) {
                    throw new InvalidRequest(id, "touch without viewport");
                }
                break;
            case "scroll":
                requireFinite(frame, id, "x", "y", "dx", "dy");
                if (frame.optJSONObject("viewport") == null) {
                    throw new InvalidRequest(id, "scroll without viewport");
                }
                break;
            case "key":
                if (frame.optString("key", "").isEmpty()) {
                    throw new InvalidRequest(id, "key without a key name");
                }
                // An absent holdMs reads as 0, a plain press; accepted holds run from 0 to 5000
                // inclusive.
                long holdMs = frame.optLong("holdMs", 0);
                if (holdMs < 0 || holdMs > MAX_KEY_HOLD_MS) {
                    throw new InvalidRequest(id, "key hold out of range");
                }
                // Reject a key that has no Android key code mapping.
                if (KeyMapper.map(frame.optString("key"), modifiers(frame)) == null) {
                    throw new InvalidRequest(id, "unsupported key " + frame.optString("key"));
                }
                break;
            case "text":
                String text = frame.optString("text", "");
                // Counts code points, not chars, so a surrogate pair passes as one character while
                // "ab" does not.
                if (text.isEmpty() || text.codePointCount(0, text.length()) != 1) {
                    throw new InvalidRequest(id, "text must be one character");
                }
                break;
            default:
                break; // reload, open-probe, bg-*
        }
        // The whole frame is the body; per-command fields are read from it as validated above.
        return new Request(id, cmd, frame);
    }

    /** {@code key} payload modifiers as names; an absent or non-array field reads as none. */
    static String[] modifiers(JSONObject frame) {
        // Non-string elements are passed on as they read; KeyMapper refuses any name that is not
        // an exact modifier name.
        JSONArray array = frame.optJSONArray("modifiers");
        if (array == null) {
            return new String[0];
        }
        String[] names = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            names[i] = array.optString(i);
        }
        return names;
    }

    private static void requireFinite(JSONObject frame, int id, String... fields) throws InvalidRequest {
        for (String field : fields) {
            // An absent field reads as NaN and fails, as do infinities.
            double value = frame.optDouble(field, Double.NaN);
            if (!Double.isFinite(value)) {
                throw new InvalidRequest(id, field + " must be a finite number");
            }
        }
    }

    /** True for an https URL that names a host and carries no user info. */
    static boolean isHttpsUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null;
        } catch (URISyntaxException error) {
            return false;
        }
    }

    /** A successful response frame. */
    static JSONObject ok(int id) {
        // put returns its target, which lets frames be built in one expression.
        return put(put(put(new JSONObject(), "type", "res"), "id", id), "ok", true);
    }

    /** A failed response frame. {@code code}, when not null, is the machine-readable form of the error. */
    static JSONObject failure(int id, String message, String code) {
        JSONObject out = put(put(put(put(new JSONObject(), "type", "res"), "id", id), "ok", false), "error", message);
        return code == null ? out : put(out, "code", code);
    }

    /** An unsolicited event frame. */
    static JSONObject event(String name) {
        return put(put(new JSONObject(), "type", "event"), "name", name);
    }

    /** An unsolicited command frame from the host. */
    static JSONObject command(String name) {
        return put(put(new JSONObject(), "type", "command"), "name", name);
    }

    /** org.json's throwing put in expression form. */
    static JSONObject put(JSONObject target, String key, Object value) {
        try {
            return target.put(key, value);
        } catch (JSONException impossible) {
            // Rethrown unchecked so the frame builders need no throws clause.
            throw new IllegalArgumentException(key, impossible);
        }
    }

    /** An URL with its query and fragment removed, capped at 120 characters. */
    static String safeUrl(String url) {
        if (url == null) {
            return "";
        }
        int cut = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            cut = Math.min(cut, query);
        }
        if (fragment >= 0) {
            cut = Math.min(cut, fragment);
        }
        String bare = url.substring(0, cut);
        return bare.length() > 120 ? bare.substring(0, 120) : bare;
    }
}
