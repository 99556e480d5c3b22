/*
 * Shows licensing status and offers a confirmed reset when this device's secure-storage key can no
 * longer be read. The constructor builds a vertical view holding a state line, a reason line, and
 * a row with a reset button and a normally hidden retry button. Outgoing commands go through the
 * sender consumer. Incoming licensing events pass through render, which turns them into text with
 * describe and picks the line they update. The reset command is sent only after the user confirms
 * the dialog.
 */
package com.evnonia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Licensing status and the recovery path for an unreadable secure-storage key.
 *
 * The recovery reset deletes only this device's own licence/activation state
 * and asks for confirmation first.
 */
final class LicenceRecoveryPanel {
    /** Exact bridge code of the lost-secure-storage condition. */
    static final String KEY_UNREADABLE = "android-data-key-unreadable";

    /** The consequences of a reset, shown in the confirmation dialog. */
    static final String RESET_EXPLANATION =
        "Ключ захищеного сховища цього пристрою втрачено, тому збережену активацію "
        + "неможливо прочитати. Скидання видаляє лише ліцензію та активацію цього "
        + "пристрою (ключ пристрою, оренду, ідентичність встановлення й робочого "
        + "простору). Налаштування FARM, NPC, захисту від атак, села й журнали "
        + "залишаються. Потім введіть код активації: пристрій буде зареєстровано як новий. "
        + "Збережений токен Telegram-бота теж стане нечитабельним, його треба ввести знову. "
        + "Старий запис пристрою власник може відкликати.\n\n"
        + "This device's secure storage key was lost, so its saved activation cannot "
        + "be read. Resetting deletes only this device's licence and activation (device "
        + "key, lease, installation and workspace identity). FARM, NPC and attack "
        + "protection settings, villages and logs are kept. Then enter an activation "
        + "code: the device registers as a new one. A saved Telegram bot token also "
        + "becomes unreadable and has to be entered again. The OWNER can revoke the "
        + "old device record.";

    static final String RESET_LABEL = "Скинути й активувати знову / Reset and activate again";

    private final LinearLayout root;
    private final TextView stateLine;
    private final TextView reasonLine;
    private final Button resetButton;
    private final Button retryButton;
    private final Context context;
    /**
     * Carries every outgoing bridge command: the gate request and the confirmed reset.
     */
    private final Consumer<JSONObject> sender;
    private final Runnable retryInit;

    LicenceRecoveryPanel(Context context, Consumer<JSONObject> sender, Runnable retryInit) {
        this.context = context;
        this.sender = sender;
        this.retryInit = retryInit;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        stateLine = new TextView(context);
        stateLine.setText("Licence: waiting for Node");
        reasonLine = new TextView(context);
        LinearLayout recovery = new LinearLayout(context);
        recovery.setOrientation(LinearLayout.HORIZONTAL);
        resetButton = new Button(context);
        resetButton.setText(RESET_LABEL);
        resetButton.setOnClickListener(v -> confirmReset());
        retryButton = new Button(context);
        retryButton.setText("Retry licensing start");
        // Stays hidden until an init event reports a failure or unavailable storage.
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(v -> {
            // Hides itself before retrying, so it comes back only if the next init event calls for
            // it again.
            retryButton.setVisibility(View.GONE);
            retryInit.run();
        });
        recovery.addView(resetButton);
        recovery.addView(retryButton);
        root.addView(stateLine);
        root.addView(reasonLine);
        root.addView(recovery);
    }

    LinearLayout view() {
        return root;
    }

    static boolean handles(JSONObject message) {
        // describe relies on this check, so it returns null for non-licensing or null messages.
        return message != null && "licensing".equals(message.optString("type"));
    }

    void requestGate() {
        sender.accept(BridgeProtocol.command("licensing-gate"));
    }

    private void confirmReset() {
        new AlertDialog.Builder(context)
            .setTitle(RESET_LABEL)
            .setMessage(RESET_EXPLANATION)
            .setPositiveButton(RESET_LABEL, (d, w) -> {
                // This text stays until a later event with a describable kind, such as "reset",
                // replaces it through render.
                stateLine.setText("Licence: resetting...");
                sender.accept(BridgeProtocol.command("licensing-reset"));
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /** Render a licensing bridge event. */
    void render(JSONObject message) {
        // The message must be non-null here, because optString is called on it directly.
        String line = describe(message);
        String kind = message.optString("kind");
        if ("gate".equals(kind)) {
            // Gate results go only to the reason line, and the early return keeps the licence
            // status on the state line.
            reasonLine.setText(line);
            return;
        } else if ("init".equals(kind)) {
            boolean unreadable = KEY_UNREADABLE.equals(message.optString("secureStorageCode"));
            boolean failed = !message.optBoolean("ok");
            // Red text draws attention to the reset when the key is unreadable; otherwise the text
            // is black.
            resetButton.setTextColor(unreadable ? 0xFFB00020 : 0xFF000000);
            // Example: with ok=true, retry hides if the key is unreadable or storage is available.
            // It shows if ok=true and neither holds, and it always shows when ok=false.
            retryButton.setVisibility(!failed && (unreadable || message.optBoolean("secureStorageAvailable"))
                ? View.GONE : View.VISIBLE);
        }
        // A null description, for an unknown kind, leaves the current state text in place.
        if (line != null) {
            stateLine.setText(line);
        }
    }

    static String describe(JSONObject message) {
        if (!handles(message)) {
            return null;
        }
        String kind = message.optString("kind");
        switch (kind) {
            case "init":
                // Failure is checked first, so the failure code wins even when secureStorageCode
                // also reports an unreadable key.
                if (!message.optBoolean("ok")) {
                    return "Licence: not configured (" + message.optString("code") + ")";
                }
                if (KEY_UNREADABLE.equals(message.optString("secureStorageCode"))) {
                    return "Licence: the device key was lost. " + RESET_LABEL + '.';
                }
                return message.optBoolean("secureStorageAvailable")
                    ? "Licence: ready; activate and manage it on the EVNONIA screen"
                    : "Licence: secure storage unavailable, activation is refused";
            case "gate":
                JSONObject gate = message.optJSONObject("gate");
                // A missing gate object counts as blocked and is shown with the code "unknown".
                boolean allowed = gate != null && gate.optBoolean("allowed");
                return allowed ? "Gameplay allowed"
                    : "Gameplay blocked: " + (gate == null ? "unknown" : gate.optString("code"));
            case "reset":
                return message.optBoolean("ok")
                    ? "Licence: reset done. Enter an activation code on the EVNONIA screen to register this device as new."
                    : "Licence: reset failed (" + message.optString("code") + ")";
            // Any other kind yields null, which render treats as nothing to show.
            default:
                return null;
        }
    }
}
