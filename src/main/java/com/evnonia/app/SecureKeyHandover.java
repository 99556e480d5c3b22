package com.evnonia.app;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Opens the Keystore-protected data key and hands it to Node in the
 * licensing-init message, together with the device model.
 */
final class SecureKeyHandover {
    /** Bridge command that carries the key. */
    static final String COMMAND = "licensing-init";
    /** Device model is bounded before it reaches Node. */
    static final int MODEL_MAX_LENGTH = 80;

    /**
     * The key blob lives at filesDir/evnonia-keys/credential-data-key.bin. Renaming either part
     * points open at a different file than the one already stored.
     */
    static final String KEY_DIR = "evnonia-keys";
    static final String KEY_FILE = "credential-data-key.bin";

    private SecureKeyHandover() {
    }

    /** The message to send plus the vault's outcome code. */
    static final class Handover {
        final JSONObject message;
        final String code;

        Handover(JSONObject message, String code) {
            this.message = message;
            this.code = code;
        }
    }

    /**
     * Opens (or, when {@code rotate} is set, first resets) the Keystore-protected
     * key and builds the licensing-init message. A failed reset resolves to
     * `android-data-key-unreadable`, a runtime failure to
     * `android-keystore-unavailable`. The key buffer is wiped once the message
     * (which holds its own encoded copy) is built.
     */
    static Handover build(Context context, boolean rotate) {
        // Every path below assigns result, so the finally block always has something to wipe.
        CredentialKeyVault.Result result;
        try {
            File file = new File(new File(context.getFilesDir(), KEY_DIR), KEY_FILE);
            KeystoreKeyWrapper wrapper = new KeystoreKeyWrapper();
            CredentialKeyVault.FileBlobStore blobStore = new CredentialKeyVault.FileBlobStore(file);
            // With rotate set, the key is reset before opening. If the reset fails, open is not
            // attempted.
            if (rotate && !CredentialKeyVault.reset(wrapper, blobStore)) {
                result = CredentialKeyVault.unavailable("android-data-key-unreadable");
            } else {
                result = CredentialKeyVault.open(wrapper, blobStore, new SecureRandom());
            }
        } catch (RuntimeException error) {
            result = CredentialKeyVault.unavailable("android-keystore-unavailable");
        }
        // The finally block wipes the key even if building the message throws. The returned
        // message keeps only its Base64 text.
        try {
            return new Handover(message(result, Build.MODEL), result.code);
        } finally {
            result.wipe();
        }
    }

    /**
     * Builds the licensing-init message that carries the key (or the reason it
     * is unavailable) and the trimmed phone model to Node.
     */
    static JSONObject message(CredentialKeyVault.Result result, String model) {
        JSONObject secureStorage = new JSONObject();
        // An unavailable result sends its code and no key field.
        if (result.available()) {
            BridgeProtocol.put(secureStorage, "available", true);
            BridgeProtocol.put(secureStorage, "key",
                    Base64.getEncoder().encodeToString(result.key()));
        } else {
            BridgeProtocol.put(secureStorage, "available", false);
            BridgeProtocol.put(secureStorage, "code", result.code);
        }

        JSONObject device = new JSONObject();
        // A null model becomes empty. Trimming comes before the cut, so a 100-character model
        // keeps its first 80 characters after surrounding spaces are dropped.
        String name = model == null ? "" : model.trim();
        BridgeProtocol.put(device, "model", name.length() > MODEL_MAX_LENGTH
                ? name.substring(0, MODEL_MAX_LENGTH) : name);

        JSONObject message = BridgeProtocol.command(COMMAND);
        BridgeProtocol.put(message, "secureStorage", secureStorage);
        BridgeProtocol.put(message, "device", device);
        return message;
    }
}
