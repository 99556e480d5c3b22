/*
 * Unit-checks the open and reset rules of CredentialKeyVault, the file-backed blob store, the path
 * rules of the log share provider, and the text lines that the runtime and licence panels build
 * from Node messages. GcmWrapper and MemoryStore implement the vault's Wrapper and BlobStore
 * interfaces, each with switches that make a single step throw, so each failure path can be
 * checked for its closed result code. Tests pass these doubles and one shared SecureRandom to the
 * static open and reset methods.
 */
package com.evnonia.app;

import static com.evnonia.app.CredentialKeyVault.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceRulesTest {
  /**
   * Gives each test a fresh folder that is deleted afterwards.
   */
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private static final SecureRandom RANDOM = new SecureRandom();

  /** AES/GCM under an in-memory key, as the keystore wrapper does. */
  static final class GcmWrapper implements Wrapper {
    /**
     * Tests set failSeal or failDestroy to make that step throw. destroyed records that destroy
     * was called even when it then fails.
     */
    boolean failSeal, failDestroy, destroyed;

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Every cipher uses the same fixed key, so a later open can decrypt what an earlier seal
      // wrote. Passing null parameters when encrypting lets the cipher choose the IV, while
      // decryption uses the stored IV with a 128-bit tag.
      cipher.init(mode, new SecretKeySpec(new byte[32], "AES"), iv == null ? null : new GCMParameterSpec(128, iv));
      return cipher;
    }

    @Override public Sealed seal(byte[] plain) throws GeneralSecurityException {
      if (failSeal) throw new GeneralSecurityException("keystore gone");
      Cipher cipher = cipher(Cipher.ENCRYPT_MODE, null);
      // Returns the cipher's IV together with the ciphertext, which includes the GCM tag.
      return new Sealed(cipher.getIV(), cipher.doFinal(plain));
    }

    @Override public byte[] open(byte[] iv, byte[] body) throws GeneralSecurityException {
      return cipher(Cipher.DECRYPT_MODE, iv).doFinal(body);
    }

    @Override public void destroy() throws GeneralSecurityException {
      destroyed = true;
      // destroyed is set before the throw, so a reset test can see that destroy was tried.
      if (failDestroy) throw new GeneralSecurityException("destroy failed");
    }
  }

  static final class MemoryStore implements BlobStore {
    /**
     * read returns this exact array, which lets a test check with assertSame that a bad blob was
     * left in place. write stores a copy.
     */
    byte[] blob;
    boolean failRead, failWrite, failDelete;

    @Override public byte[] read() throws IOException {
      if (failRead) throw new IOException("read");
      return blob;
    }

    @Override public void write(byte[] value) throws IOException {
      if (failWrite) throw new IOException("write");
      blob = value.clone();
    }

    @Override public void delete() throws IOException {
      if (failDelete) throw new IOException("delete");
      blob = null;
    }
  }

  @Test
  public void vaultKeepsOneKeyAndNeverOverwritesAnUnreadableBlob() {
    GcmWrapper wrapper = new GcmWrapper();
    MemoryStore store = new MemoryStore();
    Result first = open(wrapper, store, RANDOM);
    assertEquals(CODE_AVAILABLE, first.code);
    assertEquals(32, first.key().length);
    // 61 bytes is 1 version byte plus a 12-byte GCM IV, 32 bytes of sealed key and a 16-byte tag.
    // The first byte is version 1.
    assertEquals(61, store.blob.length);
    assertEquals(1, store.blob[0]);
    // A second open reads back the same key instead of creating a new one.
    assertArrayEquals(first.key(), open(wrapper, store, RANDOM).key());
    byte[] good = store.blob;
    byte[] tampered = good.clone();
    // Three ways a blob can be bad: a flipped bit fails the tag check, version byte 2 is unknown,
    // and a 60-byte copy is too short.
    tampered[40] ^= 1;
    byte[] version = good.clone();
    version[0] = 2;
    for (byte[] bad : new byte[][] {version, tampered, Arrays.copyOf(good, 60)}) {
      store.blob = bad;
      // Each bad blob is reported as unreadable and stays as the same array, so the vault never
      // replaces it with a new key.
      assertEquals(CODE_KEY_UNREADABLE, open(wrapper, store, RANDOM).code);
      assertSame(bad, store.blob);
    }
  }

  @Test
  public void vaultFailuresGiveClosedCodesAndResetTriesBothSteps() {
    GcmWrapper wrapper = new GcmWrapper();
    MemoryStore store = new MemoryStore();
    store.failRead = true;
    // The failure codes for each step: a read failure gives unreadable, a seal failure gives
    // keystore unavailable, and a write failure gives not saved.
    assertEquals(CODE_KEY_UNREADABLE, open(wrapper, store, RANDOM).code);
    store.failRead = false;
    wrapper.failSeal = true;
    assertEquals(CODE_KEYSTORE_UNAVAILABLE, open(wrapper, store, RANDOM).code);
    wrapper.failSeal = false;
    store.failWrite = true;
    assertEquals(CODE_KEY_NOT_SAVED, open(wrapper, store, RANDOM).code);
    store.failWrite = false;
    // A successful open leaves a blob and a key for the reset steps below to remove.
    open(wrapper, store, RANDOM);
    store.failDelete = true;
    // Reset reports false when either step fails but still runs the other one. Destroy runs
    // despite the delete failure, and delete runs despite the destroy failure.
    assertFalse(reset(wrapper, store));
    assertTrue("destroy still attempted", wrapper.destroyed);
    store.failDelete = false;
    wrapper.failDestroy = true;
    assertFalse(reset(wrapper, store));
    assertNull("blob still deleted", store.blob);
  }

  @Test
  public void fileBlobStoreRefusesAWrongSizeAndResetDeletes() throws Exception {
    File file = new File(temp.getRoot(), "keys/credential-data-key.bin");
    // The keys folder does not exist yet. The second open returns the same key, which shows that
    // the first open wrote it to the file.
    FileBlobStore store = new FileBlobStore(file);
    GcmWrapper wrapper = new GcmWrapper();
    Result first = open(wrapper, store, RANDOM);
    assertArrayEquals(first.key(), open(wrapper, store, RANDOM).key());
    assertTrue(reset(wrapper, store));
    assertFalse(file.exists());
    // A 123-byte file is not the blob size, so read throws. Open reports unreadable and leaves the
    // file at 123 bytes.
    Files.write(file.toPath(), new byte[123]);
    assertThrows(IOException.class, store::read);
    assertEquals(CODE_KEY_UNREADABLE, open(wrapper, store, RANDOM).code);
    assertEquals(123, file.length());
  }

  @Test
  public void logShareServesOnlyTheBundleForReading() throws Exception {
    File cache = temp.newFolder("cache");
    // Only the bundle name, and only in mode "r", resolves to shared-logs/evnonia-log.txt under
    // the cache. Mode "rw" and a path containing ".." give null.
    assertEquals(new File(cache, "shared-logs/evnonia-log.txt"), LogShareProvider.resolve(cache, "/evnonia-log.txt", "r"));
    assertNull(LogShareProvider.resolve(cache, "/evnonia-log.txt", "rw"));
    assertNull(LogShareProvider.resolve(cache, "/../evnonia-log.txt", "r"));
    // Text one character over MAX_BUNDLE_CHARS gives no bundle, and a code containing characters
    // outside the allowed set is replaced by the generic failure code.
    assertNull(LogShare.bundleText(new JSONObject("{'type':'log-bundle','ok':true,'text':'" + "x".repeat(LogShare.MAX_BUNDLE_CHARS + 1) + "'}")));
    assertEquals("android-log-bundle-failed", LogShare.failureCode(new JSONObject("{'code':'bad code!'}")));
  }

  private static String line(String json) throws Exception {
    JSONObject message = new JSONObject(json);
    // Runtime messages go to RuntimePanel and all other types go to LicenceRecoveryPanel.
    return "runtime".equals(message.optString("type")) ? RuntimePanel.describe(message) : LicenceRecoveryPanel.describe(message);
  }

  @Test
  public void panelLines() throws Exception {
    // Allowlist names are cleaned: "a b" loses its space, "!!" cleans to nothing and is dropped,
    // and "x-1" is kept as it is.
    assertEquals("Bot: running (armed); module workers: ab, x-1; page awake", line("{'type':'runtime','kind':'status','status':"
        + "{'state':'running','armed':true,'moduleWorkerAllowlist':['a b','!!','x-1'],'pagePower':{'idledByPolicy':false}}}"));
    // An empty status gives an unknown placeholder for each part.
    assertEquals("Bot: unknown; module workers: none; page power unknown", line("{'type':'runtime','kind':'status','status':{}}"));
    // savedUnreadable without any saved flag reads as not saved.
    assertEquals("Travian login: not saved", line("{'type':'runtime','kind':'game-login','ok':true,'status':{'savedUnreadable':true}}"));
    // The key-unreadable storage code produces the lost-key line, which points to the reset
    // action.
    assertEquals("Licence: the device key was lost. " + LicenceRecoveryPanel.RESET_LABEL + ".", line("{'type':'licensing','kind':'init',"
        + "'ok':true,'secureStorageAvailable':true,'secureStorageCode':'" + CODE_KEY_UNREADABLE + "'}"));
    // A missing secureStorageAvailable flag counts as unavailable, so activation is reported as
    // refused.
    assertEquals("Licence: secure storage unavailable, activation is refused", line("{'type':'licensing','kind':'init','ok':true}"));
    assertEquals("Gameplay blocked: unknown", line("{'type':'licensing','kind':'gate'}"));
    // An unknown licensing kind gives null, meaning no line is shown.
    assertNull(line("{'type':'licensing','kind':'other'}"));
  }
}
