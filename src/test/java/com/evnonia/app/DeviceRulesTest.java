package com.evnonia.app;

import static com.evnonia.app.CredentialKeyVault.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceRulesTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private static final SecureRandom RANDOM = new SecureRandom();

  /** AES/GCM under an in-memory key. */
  static final class GcmWrapper implements Wrapper {
    final SecretKeySpec key = new SecretKeySpec(new byte[32], "AES");
    boolean failSeal, failDestroy, destroyed;

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, key, iv == null ? null : new GCMParameterSpec(128, iv));
      return cipher;
    }

    @Override public Sealed seal(byte[] plain) throws GeneralSecurityException {
      if (failSeal) throw new GeneralSecurityException("keystore gone");
      Cipher cipher = cipher(Cipher.ENCRYPT_MODE, null);
      return new Sealed(cipher.getIV(), cipher.doFinal(plain));
    }

    @Override public byte[] open(byte[] iv, byte[] body) throws GeneralSecurityException {
      return cipher(Cipher.DECRYPT_MODE, iv).doFinal(body);
    }

    @Override public void destroy() throws GeneralSecurityException {
      if (failDestroy) throw new GeneralSecurityException("destroy failed");
      destroyed = true;
    }
  }

  static final class MemoryStore implements BlobStore {
    byte[] blob;
    boolean failRead, failWrite, failDelete;
    int writes;

    @Override public byte[] read() throws IOException {
      if (failRead) throw new IOException("read");
      return blob == null ? null : blob.clone();
    }

    @Override public void write(byte[] value) throws IOException {
      if (failWrite) throw new IOException("write");
      writes++;
      blob = value.clone();
    }

    @Override public void delete() throws IOException {
      if (failDelete) throw new IOException("delete");
      blob = null;
    }
  }

  @Test
  public void openCreatesStoresAndReturnsTheSameKey() {
    GcmWrapper wrapper = new GcmWrapper();
    MemoryStore store = new MemoryStore();
    Result first = open(wrapper, store, RANDOM);
    assertTrue(first.available());
    assertEquals(CODE_AVAILABLE, first.code);
    assertEquals(32, first.key().length);
    assertEquals(61, store.blob.length);
    assertEquals(1, store.blob[0]);
    Result second = open(wrapper, store, RANDOM);
    assertArrayEquals(first.key(), second.key());
    assertEquals(1, store.writes);
  }

  @Test
  public void unreadableBlobIsReportedAndNeverOverwritten() {
    GcmWrapper wrapper = new GcmWrapper();
    MemoryStore store = new MemoryStore();
    open(wrapper, store, RANDOM);
    byte[] good = store.blob.clone();
    byte[] version = good.clone();
    version[0] = 2;
    byte[] tampered = good.clone();
    tampered[40] ^= 1;
    for (byte[] bad : new byte[][] {version, tampered, Arrays.copyOf(good, 60), Arrays.copyOf(good, 62)}) {
      store.blob = bad.clone();
      Result result = open(wrapper, store, RANDOM);
      assertFalse(result.available());
      assertEquals(CODE_KEY_UNREADABLE, result.code);
      assertArrayEquals(bad, store.blob);
    }
    assertEquals(1, store.writes);
  }

  @Test
  public void storageFailuresGiveClosedCodes() {
    GcmWrapper wrapper = new GcmWrapper();
    MemoryStore store = new MemoryStore();
    store.failRead = true;
    assertEquals(CODE_KEY_UNREADABLE, open(wrapper, store, RANDOM).code);
    assertEquals("a failed read never generates", 0, store.writes);
    store.failRead = false;
    wrapper.failSeal = true;
    assertEquals(CODE_KEYSTORE_UNAVAILABLE, open(wrapper, store, RANDOM).code);
    assertNull(store.blob);
    wrapper.failSeal = false;
    store.failWrite = true;
    assertEquals(CODE_KEY_NOT_SAVED, open(wrapper, store, RANDOM).code);
  }

  @Test
  public void resetAttemptsBothStepsAndReportsFailure() {
    GcmWrapper wrapper = new GcmWrapper();
    MemoryStore store = new MemoryStore();
    open(wrapper, store, RANDOM);
    assertTrue(reset(wrapper, store));
    assertNull(store.blob);
    assertTrue(wrapper.destroyed);

    open(wrapper, store, RANDOM);
    wrapper.destroyed = false;
    store.failDelete = true;
    assertFalse(reset(wrapper, store));
    assertTrue("destroy still attempted", wrapper.destroyed);

    store.failDelete = false;
    wrapper.failDestroy = true;
    assertFalse(reset(wrapper, store));
    assertNull("blob still deleted", store.blob);
  }

  @Test
  public void fileBlobStoreRoundTripAndRefusals() throws Exception {
    File file = new File(temp.getRoot(), "keys/credential-data-key.bin");
    FileBlobStore store = new FileBlobStore(file);
    assertNull(store.read());
    GcmWrapper wrapper = new GcmWrapper();
    Result first = open(wrapper, store, RANDOM);
    assertTrue(first.available());
    assertEquals(61, file.length());
    assertFalse(new File(file.getPath() + ".tmp").exists());
    assertArrayEquals(first.key(), open(wrapper, store, RANDOM).key());
    assertTrue(reset(wrapper, store));
    assertFalse(file.exists());

    Files.write(file.toPath(), new byte[123]);
    assertThrows(IOException.class, store::read);
    assertEquals("never overwritten", CODE_KEY_UNREADABLE, open(wrapper, store, RANDOM).code);
    assertEquals(123, file.length());
    Files.write(file.toPath(), new byte[122]);
    assertEquals(122, store.read().length);

    File folder = temp.newFolder("as-dir");
    assertThrows(IOException.class, new FileBlobStore(folder)::read);
  }

  @Test
  public void logShareResolveOnlyTheBundleForReading() throws Exception {
    File cache = temp.newFolder("cache");
    File bundle = new File(new File(cache, "shared-logs"), "evnonia-log.txt");
    assertEquals(bundle, LogShareProvider.resolve(cache, "/evnonia-log.txt", null));
    assertEquals(bundle, LogShareProvider.resolve(cache, "/evnonia-log.txt", "r"));
    assertNull(LogShareProvider.resolve(cache, "/evnonia-log.txt", "w"));
    assertNull(LogShareProvider.resolve(cache, "/evnonia-log.txt", "rw"));
    assertNull(LogShareProvider.resolve(cache, "evnonia-log.txt", "r"));
    assertNull(LogShareProvider.resolve(cache, "/../evnonia-log.txt", "r"));
    assertNull(LogShareProvider.resolve(null, "/evnonia-log.txt", "r"));
  }

  private static String bundle(String fields) throws Exception {
    return LogShare.bundleText(new JSONObject("{'type':'log-bundle'," + fields + "}"));
  }

  @Test
  public void logShareBundleTextAndFailureCode() throws Exception {
    assertEquals("abc", bundle("'ok':true,'text':'abc'"));
    assertNull(bundle("'ok':false,'text':'abc'"));
    assertNull(bundle("'ok':true,'text':5"));
    assertNull(bundle("'ok':true,'text':''"));
    assertTrue("over the limit", bundle("'ok':true,'text':'" + "x".repeat(LogShare.MAX_BUNDLE_CHARS + 1) + "'") == null);
    assertNull(LogShare.bundleText(new JSONObject("{'type':'other','ok':true,'text':'abc'}")));
    assertNull(LogShare.bundleText(null));
    String fallback = "android-log-bundle-failed";
    assertEquals("net-X_1", LogShare.failureCode(new JSONObject("{'code':'net-X_1'}")));
    assertEquals(fallback, LogShare.failureCode(new JSONObject("{'code':'bad code!'}")));
    assertEquals(fallback, LogShare.failureCode(new JSONObject().put("code", "x".repeat(65))));
    assertEquals(fallback, LogShare.failureCode(null));
  }

  private static String runtime(String json) throws Exception {
    return RuntimePanel.describe(new JSONObject("{'type':'runtime'," + json + "}"));
  }

  @Test
  public void runtimePanelStatusAndCommands() throws Exception {
    assertEquals("Bot: running (armed); module workers: ab, x-1; page awake", runtime("'kind':'status',"
        + "'status':{'state':'running','armed':true,'moduleWorkerAllowlist':['a b','!!','x-1'],"
        + "'pagePower':{'idledByPolicy':false}}"));
    assertEquals("Bot: paused; module workers: none; page idle", runtime("'kind':'status',"
        + "'status':{'state':'paused','moduleWorkerAllowlist':['!!'],'pagePower':{'idledByPolicy':true}}"));
    assertEquals("Bot: unknown; module workers: none; page power unknown", runtime("'kind':'status','status':{}"));
    assertEquals("Bot: status unavailable", runtime("'kind':'status'"));
    assertEquals("Bot: started", runtime("'kind':'start','ok':true"));
    assertEquals("Bot: start refused (x)", runtime("'kind':'start','ok':false,'code':'x'"));
    assertEquals("Bot: stopped, control released", runtime("'kind':'stop','ok':true"));
    assertEquals("Bot: stop x", runtime("'kind':'stop','code':'x'"));
    assertNull(runtime("'kind':'other'"));
    assertNull(RuntimePanel.describe(new JSONObject("{'type':'licensing','kind':'start'}")));
  }

  @Test
  public void runtimePanelGameLogin() throws Exception {
    assertEquals("Travian login: saved (sealed)",
        runtime("'kind':'game-login','ok':true,'status':{'saved':true}"));
    assertEquals("Travian login: saved but unreadable, enter it again",
        runtime("'kind':'game-login','ok':true,'status':{'saved':true,'savedUnreadable':true}"));
    assertEquals("Travian login: not saved",
        runtime("'kind':'game-login','ok':true,'status':{'savedUnreadable':true}"));
    assertEquals("Travian login: not saved (x)", runtime("'kind':'game-login','ok':false,'code':'x'"));
  }

  private static String licence(String json) throws Exception {
    return LicenceRecoveryPanel.describe(new JSONObject("{'type':'licensing'," + json + "}"));
  }

  @Test
  public void licencePanelLines() throws Exception {
    assertEquals("Licence: not configured (c)",
        licence("'kind':'init','ok':false,'code':'c','secureStorageCode':'" + CODE_KEY_UNREADABLE + "'"));
    assertEquals("Licence: the device key was lost. " + LicenceRecoveryPanel.RESET_LABEL + ".",
        licence("'kind':'init','ok':true,'secureStorageAvailable':true,'secureStorageCode':'" + CODE_KEY_UNREADABLE + "'"));
    assertEquals("Licence: ready; activate and manage it on the EVNONIA screen",
        licence("'kind':'init','ok':true,'secureStorageAvailable':true"));
    assertEquals("Licence: secure storage unavailable, activation is refused", licence("'kind':'init','ok':true"));
    assertEquals("Gameplay allowed", licence("'kind':'gate','gate':{'allowed':true}"));
    assertEquals("Gameplay blocked: g", licence("'kind':'gate','gate':{'allowed':false,'code':'g'}"));
    assertEquals("Gameplay blocked: unknown", licence("'kind':'gate'"));
    assertTrue(licence("'kind':'reset','ok':true").startsWith("Licence: reset done."));
    assertEquals("Licence: reset failed (r)", licence("'kind':'reset','ok':false,'code':'r'"));
    assertNull(licence("'kind':'other'"));
    assertNull(LicenceRecoveryPanel.describe(new JSONObject("{'type':'runtime','kind':'init','ok':true}")));
  }

  @Test
  public void secureKeyHandoverMessage() throws Exception {
    Result key = open(new GcmWrapper(), new MemoryStore(), RANDOM);
    JSONObject available = SecureKeyHandover.message(key, "  Pixel 9  ");
    assertEquals("licensing-init", available.getString("name"));
    JSONObject storage = available.getJSONObject("secureStorage");
    assertTrue(storage.getBoolean("available"));
    assertArrayEquals(key.key(), Base64.getDecoder().decode(storage.getString("key")));
    assertFalse(storage.has("code"));
    assertEquals("Pixel 9", available.getJSONObject("device").getString("model"));

    JSONObject missing = SecureKeyHandover.message(unavailable(CODE_KEYSTORE_UNAVAILABLE), " " + "m".repeat(100));
    storage = missing.getJSONObject("secureStorage");
    assertFalse(storage.getBoolean("available"));
    assertEquals(CODE_KEYSTORE_UNAVAILABLE, storage.getString("code"));
    assertFalse(storage.has("key"));
    assertEquals("m".repeat(80), missing.getJSONObject("device").getString("model"));
    assertEquals("", SecureKeyHandover.message(key, null).getJSONObject("device").getString("model"));
  }
}
