/*
 * Wraps and unwraps the credential data key with a 256-bit AES/GCM key kept under one fixed alias
 * in the Android keystore. seal creates that wrapping key on first use and returns the cipher's
 * own IV with the ciphertext. open never creates a key, so a missing key fails instead of
 * producing a fresh key that could not decrypt the stored blob. Each call loads the keystore anew,
 * and load failures are rethrown as GeneralSecurityException.
 */
package com.evnonia.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AndroidKeyStore provider for {@link CredentialKeyVault}: an AES/GCM key held in the keystore, using a randomized IV for the authenticated
 * wrapping operation. Failures surface as exceptions that the vault turns into a closed unavailability code.
 */
final class KeystoreKeyWrapper implements CredentialKeyVault.Wrapper {
    static final String ALIAS = "evnonia-credential-data-key-wrap";

    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static KeyStore keyStore() throws GeneralSecurityException {
        final KeyStore store = KeyStore.getInstance(PROVIDER);
        try {
            // A null parameter loads the keystore with no password; an IOException here is
            // rethrown as GeneralSecurityException so the vault handles a single exception type.
            store.load(null);
        } catch (IOException error) {
            throw new GeneralSecurityException("Android Keystore unavailable", error);
        }
        return store;
    }

    private static SecretKey wrappingKey(boolean create) throws GeneralSecurityException {
        final Key existing = keyStore().getKey(ALIAS, null);
        // An entry under the alias that is not a SecretKey is treated as absent.
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        if (!create) {
            throw new GeneralSecurityException("wrapping key missing");
        }
        final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        // Randomized encryption forbids a caller-chosen IV when encrypting, which is why seal
        // reads the IV back with getIV.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    @Override
    public CredentialKeyVault.Sealed seal(byte[] plaintextKey) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey(true));
        // The cipher generates its own random IV; it is stored alongside the ciphertext.
        return new CredentialKeyVault.Sealed(cipher.getIV(), cipher.doFinal(plaintextKey));
    }

    @Override
    public byte[] open(byte[] iv, byte[] body) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The tag length is 16 × 8 = 128 bits, matching the 48-byte body of 32 key bytes plus a
        // 16-byte tag.
        cipher.init(Cipher.DECRYPT_MODE, wrappingKey(false), new GCMParameterSpec(CredentialKeyVault.TAG_BYTES * 8, iv));
        return cipher.doFinal(body);
    }

    @Override
    public void destroy() throws GeneralSecurityException {
        final KeyStore store = keyStore();
        // The alias check lets destroy succeed when no wrapping key was ever created.
        if (store.containsAlias(ALIAS)) {
            store.deleteEntry(ALIAS);
        }
    }
}
