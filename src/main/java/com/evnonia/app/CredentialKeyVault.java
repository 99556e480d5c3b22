package com.evnonia.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Keeps the credential data key only in a stored blob, encrypted by a wrapping key.
 *
 * <p>The blob layout is {@code [version:1][iv:12][wrapped-key:48]} (the wrapped key is a 32-byte key plus its 16-byte GCM tag). Version and layout are
 * verified before any decryption attempt, callers receive only a closed unavailability {@linkplain Result#code code}, the plaintext buffer is
 * owned by the caller, and {@link #open} never returns without either a key or that code.
 */
final class CredentialKeyVault {
    /** Format marker; a different value is unreadable, never guessed at. */
    static final byte BLOB_VERSION = 1;

    static final String CODE_AVAILABLE = "secure-storage-available";
    static final String CODE_KEYSTORE_UNAVAILABLE = "android-keystore-unavailable";
    static final String CODE_KEY_UNREADABLE = "android-data-key-unreadable";
    static final String CODE_KEY_NOT_SAVED = "android-data-key-not-saved";

    static final int DATA_KEY_BYTES = 32;
    static final int IV_BYTES = 12;
    static final int TAG_BYTES = 16;
    /**
     * 1 + 12 + 32 + 16 = 61 bytes; unwrap and encode accept exactly this length.
     */
    static final int BLOB_BYTES = 1 + IV_BYTES + DATA_KEY_BYTES + TAG_BYTES;

    private CredentialKeyVault() {}

    /** An iv-plus-ciphertext pair as the wrapper produces it. */
    static final class Sealed {
        final byte[] iv;
        final byte[] body;

        Sealed(byte[] iv, byte[] body) {
            this.iv = iv;
            this.body = body;
        }
    }

    /** A vault-side key wrapper. */
    interface Wrapper {
        Sealed seal(byte[] plaintextKey) throws GeneralSecurityException;

        /** A null result is treated as unreadable key material. */
        byte[] open(byte[] iv, byte[] body) throws GeneralSecurityException;

        /** Remove the wrapping key itself. */
        void destroy() throws GeneralSecurityException;
    }

    /** Durable storage for the single wrapped-key blob. */
    interface BlobStore {
        byte[] read() throws IOException;

        void write(byte[] blob) throws IOException;

        void delete() throws IOException;
    }

    /**
     * The data key, or the closed code explaining why there is none. {@link #key} is the decrypted plaintext buffer; the holder wipes it with
     * {@link #wipe}.
     */
    static final class Result {
        private final byte[] key;
        final String code;

        private Result(byte[] key, String code) {
            this.key = key;
            this.code = code;
        }

        boolean available() {
            return key != null;
        }

        byte[] key() {
            return key;
        }

        /**
         * Zeroes the shared buffer in place, so every holder of key() sees it wiped.
         */
        void wipe() {
            if (key != null) {
                java.util.Arrays.fill(key, (byte) 0);
            }
        }
    }

    static Result unavailable(String code) {
        return new Result(null, code);
    }

    /**
     * Return the saved key, or create/store one when no blob exists yet. Existing-but-unreadable material is not replaced: generating a
     * replacement would make data encrypted under the old key unreadable.
     */
    static Result open(Wrapper wrapper, BlobStore blobs, SecureRandom random) {
        final byte[] blob;
        try {
            blob = blobs.read();
        } catch (IOException error) {
            // A failed read is treated as unreadable, not absent, so no replacement key is
            // generated over material that may still exist.
            return unavailable(CODE_KEY_UNREADABLE);
        }
        // Only an absent blob leads to generation; a present blob, even a malformed one, goes
        // through unwrap and is never overwritten.
        if (blob != null) {
            return unwrap(wrapper, blob);
        }
        final byte[] key = new byte[DATA_KEY_BYTES];
        random.nextBytes(key);
        try {
            blobs.write(encode(wrapper.seal(key)));
        } catch (GeneralSecurityException | RuntimeException error) {
            Arrays.fill(key, (byte) 0);
            return unavailable(CODE_KEYSTORE_UNAVAILABLE);
        } catch (IOException error) {
            Arrays.fill(key, (byte) 0);
            return unavailable(CODE_KEY_NOT_SAVED);
        }
        // Read the stored blob back and check it yields the same key before handing the key out.
        Result verified;
        try {
            // The round trip proves the stored blob can be opened before any data is encrypted
            // under this key.
            verified = unwrap(wrapper, blobs.read());
        } catch (IOException error) {
            verified = unavailable(CODE_KEY_NOT_SAVED);
        }
        // isEqual compares the whole array without stopping at the first differing byte. The
        // verification buffer is wiped either way; the original key is the one handed out.
        final boolean usable = verified.available() && MessageDigest.isEqual(verified.key, key);
        verified.wipe();
        if (!usable) {
            Arrays.fill(key, (byte) 0);
            return unavailable(CODE_KEY_NOT_SAVED);
        }
        // The caller now owns this buffer and is responsible for wiping it.
        return new Result(key, CODE_AVAILABLE);
    }

    /**
     * Delete the stored ciphertext and then destroy the wrapping key. Both steps are attempted; the result is false if either failed.
     */
    static boolean reset(Wrapper wrapper, BlobStore blobs) {
        boolean ok = true;
        try {
            // The blob is deleted before the wrapping key is destroyed, and a failure in one step
            // does not skip the other.
            blobs.delete();
        } catch (IOException | RuntimeException error) {
            ok = false;
        }
        try {
            wrapper.destroy();
        } catch (GeneralSecurityException | RuntimeException error) {
            ok = false;
        }
        return ok;
    }

    private static Result unwrap(Wrapper wrapper, byte[] blob) {
        // The length and version are checked first, so the copies below never read outside the
        // array and an unknown version is never decrypted.
        if (blob == null || blob.length != BLOB_BYTES || blob[0] != BLOB_VERSION) {
            return unavailable(CODE_KEY_UNREADABLE);
        }
        final byte[] iv = Arrays.copyOfRange(blob, 1, 1 + IV_BYTES);
        final byte[] body = Arrays.copyOfRange(blob, 1 + IV_BYTES, BLOB_BYTES);
        try {
            final byte[] key = wrapper.open(iv, body);
            // Plaintext of the wrong length is zeroed before being refused.
            if (key == null || key.length != DATA_KEY_BYTES) {
                if (key != null) {
                    Arrays.fill(key, (byte) 0);
                }
                return unavailable(CODE_KEY_UNREADABLE);
            }
            return new Result(key, CODE_AVAILABLE);
        } catch (GeneralSecurityException | RuntimeException error) {
            return unavailable(CODE_KEY_UNREADABLE);
        }
    }

    static byte[] encode(Sealed sealed) throws GeneralSecurityException {
        if (sealed == null || sealed.iv == null || sealed.iv.length != IV_BYTES
                || sealed.body == null || sealed.body.length != DATA_KEY_BYTES + TAG_BYTES) {
            throw new GeneralSecurityException("unexpected sealed key shape");
        }
        final byte[] blob = new byte[BLOB_BYTES];
        blob[0] = BLOB_VERSION;
        System.arraycopy(sealed.iv, 0, blob, 1, IV_BYTES);
        // encode has already checked that the body is exactly 48 bytes, so it fills the blob to
        // the end.
        System.arraycopy(sealed.body, 0, blob, 1 + IV_BYTES, sealed.body.length);
        return blob;
    }

    /** The single at-rest blob in a file. Corrupt or oversized material is an error, never treated as absent. */
    static final class FileBlobStore implements BlobStore {
        private final File file;

        FileBlobStore(File file) {
            this.file = file;
        }

        @Override
        public byte[] read() throws IOException {
            if (!file.exists()) {
                return null;
            }
            // Files up to 122 bytes (twice the blob size) are read; a wrong size in that range is
            // then refused by unwrap. A directory at the path is an error.
            if (!file.isFile() || file.length() > BLOB_BYTES + 61) {
                throw new IOException("unexpected key file");
            }
            try (InputStream input = new FileInputStream(file)) {
                final byte[] blob = new byte[(int) file.length()];
                // read may return fewer bytes than asked, hence the loop; end of stream before the
                // array is full means the file shrank.
                for (int offset = 0; offset < blob.length; ) {
                    final int read = input.read(blob, offset, blob.length - offset);
                    if (read < 0) {
                        throw new IOException("short key file");
                    }
                    offset += read;
                }
                return blob;
            }
        }

        @Override
        public void write(byte[] blob) throws IOException {
            final File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create the key directory");
            }
            // Write to a temporary file, sync it, then rename it over the target.
            final File pending = new File(file.getPath() + ".tmp");
            try (OutputStream output = new FileOutputStream(pending)) {
                output.write(blob);
                output.flush();
                if (output instanceof FileOutputStream) {
                    ((FileOutputStream) output).getFD().sync();
                }
            }
            if (!pending.renameTo(file)) {
                pending.delete();
                throw new IOException("cannot store the key file");
            }
        }

        @Override
        public void delete() throws IOException {
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot delete the key file");
            }
            // Also removes a temporary file left by an interrupted write.
            final File pending = new File(file.getPath() + ".tmp");
            if (pending.exists() && !pending.delete()) {
                throw new IOException("cannot delete the temporary key file");
            }
        }
    }
}
