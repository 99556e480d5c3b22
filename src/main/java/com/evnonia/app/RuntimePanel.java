package com.evnonia.app;

import android.content.Context;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runtime status and the Travian login. The password field is cleared as soon
 * as the login is sent.
 */
final class RuntimePanel {
    private final LinearLayout root;
    private final TextView stateLine;
    private final TextView loginLine;
    private final EditText usernameField;
    private final EditText passwordField;
    private final Consumer<JSONObject> sender;

    /**
     * Every button and status request sends its command through send. Replies come back through
     * render.
     */
    RuntimePanel(Context context, Consumer<JSONObject> send) {
        sender = send;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        stateLine = new TextView(context);
        stateLine.setText("Bot: waiting for Node");
        loginLine = new TextView(context);
        loginLine.setText("Travian login: unknown");

        usernameField = new EditText(context);
        usernameField.setHint("Travian login");
        usernameField.setSingleLine(true);
        // Suggestions are turned off so the keyboard does not offer candidates for the login name.
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordField = new EditText(context);
        passwordField.setHint("Travian password");
        passwordField.setSingleLine(true);
        // The password variation masks the typed characters.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Button saveButton = new Button(context);
        saveButton.setText("Save login");
        saveButton.setOnClickListener(view -> saveLogin());
        Button clearButton = new Button(context);
        clearButton.setText("Clear login");
        clearButton.setOnClickListener(view -> sender.accept(BridgeProtocol.command("game-login-clear")));

        LinearLayout credentialsRow = new LinearLayout(context);
        credentialsRow.setOrientation(LinearLayout.HORIZONTAL);
        // A width of 0 with weight 1 makes the two fields split equally whatever width the buttons
        // leave.
        credentialsRow.addView(usernameField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        credentialsRow.addView(passwordField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        credentialsRow.addView(saveButton);
        credentialsRow.addView(clearButton);

        root.addView(stateLine);
        root.addView(loginLine);
        root.addView(credentialsRow);
    }

    LinearLayout view() {
        return root;
    }

    /**
     * Both lines are refreshed only when the replies arrive in render. Nothing changes on screen
     * here.
     */
    void requestStatus() {
        sender.accept(BridgeProtocol.command("runtime-status"));
        sender.accept(BridgeProtocol.command("game-login-status"));
    }

    /**
     * Empty fields are still sent as empty strings. Only the password field is cleared; the
     * username stays for the next save.
     */
    private void saveLogin() {
        JSONObject payload = new JSONObject();
        BridgeProtocol.put(payload, "username", usernameField.getText().toString());
        BridgeProtocol.put(payload, "password", passwordField.getText().toString());
        // The password has already been copied into the payload, so clearing the field here does
        // not affect what is sent.
        passwordField.setText("");

        JSONObject command = BridgeProtocol.command("game-login-set");
        BridgeProtocol.put(command, "payload", payload);
        sender.accept(command);
    }

    /**
     * payload must be non-null. game-login replies update the login line; every other runtime kind
     * updates the bot line.
     */
    void render(JSONObject payload, String line) {
        if ("game-login".equals(payload.optString("kind"))) {
            loginLine.setText(line);
        } else {
            stateLine.setText(line);
        }
    }

    /**
     * Returns null for non-runtime messages and unknown kinds, so the caller has nothing to
     * render.
     */
    static String describe(JSONObject payload) {
        if (payload == null || !"runtime".equals(payload.optString("type"))) {
            return null;
        }

        switch (payload.optString("kind")) {
            case "status":
                JSONObject status = payload.optJSONObject("status");
                if (status == null) {
                    return "Bot: status unavailable";
                }
                // Example: state "running", armed true, allowlist ["a b","x-1"], idledByPolicy
                // false gives "Bot: running (armed); module workers: ab, x-1; page awake".
                return "Bot: " + status.optString("state", "unknown")
                    + (status.optBoolean("armed") ? " (armed)" : "")
                    + "; module workers: " + moduleWorkers(status.optJSONArray("moduleWorkerAllowlist"))
                    + "; page " + pagePower(status.optJSONObject("pagePower"));
            case "start":
                return payload.optBoolean("ok") ? "Bot: started"
                    : "Bot: start refused (" + payload.optString("code") + ")";
            case "stop":
                return payload.optBoolean("ok") ? "Bot: stopped, control released"
                    : "Bot: stop " + payload.optString("code");
            case "attention":
                return AttentionNotifier.text(payload.optString("code"));
            case "game-login":
                JSONObject gameLogin = payload.optJSONObject("status");
                // A missing status object counts as not saved.
                boolean saved = gameLogin != null && gameLogin.optBoolean("saved");
                // A saved login Node cannot read is shown separately so the
                // user knows to enter it again.
                boolean unreadable = gameLogin != null && gameLogin.optBoolean("savedUnreadable");
                // The unreadable flag only matters once saved is true; "not saved" takes
                // precedence.
                String stored = !saved ? "not saved"
                    : unreadable ? "saved but unreadable, enter it again"
                    : "saved (sealed)";
                // The code is appended only on failure, e.g. ok false, code "x" gives "Travian
                // login: not saved (x)".
                return "Travian login: " + stored
                    + (payload.optBoolean("ok") ? "" : " (" + payload.optString("code") + ")");
            default:
                return null;
        }
    }

    /**
     * Each id is stripped to letters, digits, '_' and '-'. Ids left empty are skipped, so
     * ["w1","!!"] gives "w1" and ["!!"] gives "none".
     */
    private static String moduleWorkers(JSONArray ids) {
        if (ids == null || ids.length() == 0) {
            return "none";
        }
        StringBuilder value = new StringBuilder();
        for (int index = 0; index < ids.length(); index += 1) {
            String id = ids.optString(index).replaceAll("[^A-Za-z0-9_-]", "");
            if (id.isEmpty()) {
                continue;
            }
            if (value.length() > 0) {
                value.append(", ");
            }
            value.append(id);
        }
        return value.length() == 0 ? "none" : value.toString();
    }

    private static String pagePower(JSONObject value) {
        if (value == null) {
            return "power unknown";
        }
        // A missing idledByPolicy flag reads as awake.
        return value.optBoolean("idledByPolicy") ? "idle" : "awake";
    }
}
