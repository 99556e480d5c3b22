package com.evnonia.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The WebView's security boundary, free of any Android framework types. */
final class UiPolicy {
    /**
     * ENTRY_URL, isTrustedSource and isServedRequest all derive from this host, so changing it
     * moves the trusted origin too.
     */
    static final String ASSET_HOST = "appassets.androidplatform.net";
    static final String ASSET_ORIGIN = "https://" + ASSET_HOST;
    static final String ENTRY_URL = ASSET_ORIGIN + "/evnonia_ui/index.html";
    static final String UI_DIR = "evnonia_ui/";
    static final String ANDROID_DIR = "evnonia_ui_android/";
    static final String SHIM_ASSET = ANDROID_DIR + "travianAppShim.js";
    static final String BRIDGE_OBJECT = "evnoniaUiBridge";

    static final Set<String> ALLOWED_ORIGIN_RULES = Collections.unmodifiableSet(
        new HashSet<>(Collections.singletonList(ASSET_ORIGIN)));

    /** Largest page message accepted, in characters. */
    static final int MAX_MESSAGE_CHARS = 262144;
    static final int MAX_ARGS = 4;

    /**
     * "u" plus 1–18 digits, the form requestId produces for sequences up to 18 digits.
     */
    private static final Pattern REQUEST_ID = Pattern.compile("^u[0-9]{1,18}$");
    private static final Pattern METHOD = Pattern.compile("^[A-Za-z]{1,64}$");
    /** The only UI event channels forwarded to the page. */
    static final List<String> EVENT_CHANNELS = Collections.unmodifiableList(Arrays.asList(
        "bot:log", "activity:changed", "attackProtection:newAttack"));

    private UiPolicy() {
    }

    /** Navigation requests are never allowed. */
    static boolean allowNavigation(String targetUrl) {
        return false;
    }

    /** A message is honoured only from the main frame at the asset origin. */
    static boolean isTrustedSource(String origin, boolean isMainFrame) {
        return isMainFrame && ASSET_ORIGIN.equals(origin);
    }

    /** A request path is served only when it stays inside the bundled UI. */
    static boolean isServedAssetPath(String relativePath) {
        // The path has no leading slash. "..", "//" or a backslash anywhere is refused, even
        // inside a name such as "a..b.js".
        if (relativePath == null || relativePath.isEmpty() || relativePath.contains("..")
                || relativePath.contains("//") || relativePath.contains("\\")) {
            return false;
        }
        // UI_DIR ends in a slash, so it does not cover ANDROID_DIR; each needs its own prefix
        // test.
        return relativePath.startsWith(UI_DIR) || relativePath.startsWith(ANDROID_DIR);
    }

    /**
     * Only HTTPS requests to the asset host, without port or user info and
     * inside the bundled UI, are served locally.
     */
    static boolean isServedRequest(String requestUrl) {
        if (requestUrl == null) {
            return false;
        }
        try {
            URI uri = new URI(requestUrl);
            // getPort is -1 only when no port is written, so even an explicit ":443" is refused.
            if (!"https".equals(uri.getScheme()) || !ASSET_HOST.equals(uri.getHost())
                || uri.getPort() != -1 || uri.getRawUserInfo() != null) {
                return false;
            }
            // getPath returns the decoded path, so "%2e%2e" is checked as "..".
            String path = uri.getPath();
            return path != null && path.startsWith("/")
                && isServedAssetPath(path.substring(1));
        } catch (URISyntaxException error) {
            return false;
        }
    }

    /** Parses a raw message from the page, or null if it is malformed/too large. */
    static JSONObject parseMessage(String raw) {
        // The size limit applies before parsing, so oversized input is never parsed.
        if (raw == null || raw.isEmpty() || raw.length() > MAX_MESSAGE_CHARS) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (JSONException error) {
            return null;
        }
    }

    /** A validated page call. */
    static final class Call {
        final int id;
        final String method;
        final JSONArray args;

        Call(int id, String method, JSONArray args) {
            this.id = id;
            this.method = method;
            this.args = args;
        }
    }

    /** Validates a call, or returns null if any part is out of policy. */
    static Call parseCall(JSONObject message) {
        if (message == null || !"call".equals(message.optString("kind"))) {
            return null;
        }
        Object id = message.opt("id");
        // Only a positive Integer value passes. A number org.json reads as Long or Double is
        // refused.
        if (!(id instanceof Integer) || (Integer) id <= 0) {
            return null;
        }
        String method = message.optString("method", "");
        if (!METHOD.matcher(method).matches()) {
            return null;
        }
        // args must be a JSON array with 0 to MAX_ARGS entries; a missing or non-array value is
        // refused.
        JSONArray args = message.optJSONArray("args");
        if (args == null || args.length() > MAX_ARGS) {
            return null;
        }
        return new Call((Integer) id, method, args);
    }

    /** The request id sent to Node with a page call. */
    static String requestId(long sequence) {
        // Example: sequence 42 gives "u42".
        return "u" + sequence;
    }

    static boolean isRequestId(String id) {
        return id != null && REQUEST_ID.matcher(id).matches();
    }

    /** Builds the Node `ui-call` command for a page call. */
    static JSONObject toNodeCommand(Call call, String requestId) {
        JSONObject command = BridgeProtocol.command("ui-call");
        BridgeProtocol.put(command, "requestId", requestId);
        BridgeProtocol.put(command, "method", call.method);
        BridgeProtocol.put(command, "args", call.args);
        return command;
    }

    /** Converts a Node result into the reply the page call is waiting on. */
    static JSONObject toPageReply(JSONObject nodeResult, int callId) {
        JSONObject reply = new JSONObject();
        BridgeProtocol.put(reply, "kind", "reply");
        BridgeProtocol.put(reply, "id", callId);
        // A missing ok counts as failure.
        boolean ok = nodeResult.optBoolean("ok", false);
        BridgeProtocol.put(reply, "ok", ok);
        if (ok) {
            // A missing value is sent as JSON null.
            BridgeProtocol.put(reply, "value",
                nodeResult.has("value") ? nodeResult.opt("value") : JSONObject.NULL);
        } else {
            // If Node gives no code, the page still receives a failure code.
            BridgeProtocol.put(reply, "code", nodeResult.optString("code", "android-ui-command-failed"));
        }
        return reply;
    }

    /** Converts a pushed Node event into a page event, or null for other channels. */
    static JSONObject toPageEvent(JSONObject nodeEvent) {
        String channel = nodeEvent.optString("channel", "");
        if (!EVENT_CHANNELS.contains(channel)) {
            return null;
        }
        JSONObject event = new JSONObject();
        BridgeProtocol.put(event, "kind", "event");
        BridgeProtocol.put(event, "channel", channel);
        // A missing payload reaches the page as JSON null, so the key is always present.
        BridgeProtocol.put(event, "payload",
            nodeEvent.has("payload") ? nodeEvent.opt("payload") : JSONObject.NULL);
        return event;
    }
}
