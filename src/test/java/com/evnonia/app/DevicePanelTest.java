/*
 * Drives the device panel of MainActivity under Robolectric using the AppHarness helpers. Each
 * test starts the activity with Node ready, clicks buttons found by their labels, and waits for
 * the status lines or log rows that Node's replies produce. The tests cover the self-check, the
 * bot start refused by the licence gate, sealing of the saved game login, the keystore-backed data
 * key and its confirmed reset, the licensing retry, log sharing through the content provider, the
 * input probe, and attention notifications. Node replies are sometimes injected as raw lines
 * through onLine to reach failure paths.
 */
package com.evnonia.app;

import static com.evnonia.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DevicePanelTest {
  @After
  public void end() throws Exception {
    AppHarness.end();
  }

  @Test
  public void selfCheckButtonShowsTheVerdictAndLogsReportRows() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    button(activity, "Self-check").performClick();
    // The "running" line is present straight after the click, before any reply from Node.
    assertNotNull(view(activity, "Running the Node self-check"));
    // The verdict begins with PASS and the Node version, and the line also reports the 32-byte
    // data key. Its background must be the pass colour rgb(200, 240, 200).
    waitFor(() -> view(activity, "selfcheck: PASS\nnode v") != null);
    assertTrue(view(activity, "selfcheck: ").getText().toString().contains("data key: 32 bytes, ok"));
    assertEquals(Color.rgb(200, 240, 200), ((ColorDrawable) view(activity, "selfcheck: ").getBackground()).getColor());
    // Splitting with limit -1 keeps trailing empty pieces, so a length of 3 means exactly two
    // "REPORT node " rows are in the log.
    waitFor(() -> log(activity).split("REPORT node ", -1).length == 3);
  }

  @Test
  public void startBotIsRefusedByTheGateAndStopReleasesControl() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    // The initial bot line lists the module workers and the page state before any command is sent.
    assertNotNull(view(activity, "Bot: stopped; module workers: farm, npc, attack-protection; page awake"));
    click(activity, "Start bot");
    // The start is refused with the licence code, because no licence is activated in this
    // environment.
    waitFor(() -> view(activity, "Bot: start refused (licence-not-activated)") != null);
    click(activity, "Stop bot");
    waitFor(() -> view(activity, "Bot: stopped, control released") != null);
  }

  @Test
  public void travianLoginIsSealedRefusedWhenEmptyAndCleared() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    saveLogin(activity);
    // After saving, the password field is emptied while the login name stays. The stored file must
    // not contain the plain password.
    assertEquals("", field(activity, "Travian password").getText().toString());
    assertEquals("player1", field(activity, "Travian login").getText().toString());
    assertFalse(Files.readString(new File(activity.getFilesDir(), "nodejs-project/data/game-login.json").toPath())
        .contains("s3cret"));
    // Saving again with an empty password is refused with game-login-field-empty, and the status
    // still reports the earlier sealed login.
    click(activity, "Save login");
    waitFor(() -> view(activity, "Travian login: saved (sealed) (game-login-field-empty)") != null);
    click(activity, "Clear login");
    waitFor(() -> view(activity, "Travian login: not saved") != null);
  }

  @Test
  public void licensingKeyComesFromTheKeystoreVaultAndTheGateRefuses() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    assertNotNull(view(activity, "Licence: ready; activate and manage it on the EVNONIA screen"));
    assertNotNull(view(activity, "Gameplay blocked: licence-not-activated"));
    // The sealed key file has exactly BLOB_BYTES bytes, and the wrapping key exists under the
    // vault's alias in the Android keystore.
    assertEquals(CredentialKeyVault.BLOB_BYTES, keyBlob(activity).length);
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    assertTrue(store.containsAlias(KeystoreKeyWrapper.ALIAS));
  }

  @Test
  public void resetAfterConfirmationRotatesTheKeySoAnOldLoginIsUnreadable() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    saveLogin(activity);
    byte[] before = keyBlob(activity);
    // The reset does not act on the click alone. It shows a dialog with RESET_EXPLANATION and only
    // proceeds on the positive button.
    click(activity, LicenceRecoveryPanel.RESET_LABEL);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals(LicenceRecoveryPanel.RESET_EXPLANATION, shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> log(activity).contains("licensing key rotated: secure-storage-available"));
    waitFor(() -> view(activity, "Licence: ready") != null);
    // The new blob differs from the old one, so a new data key was made and the login sealed under
    // the old key can no longer be opened.
    assertFalse(Arrays.equals(before, keyBlob(activity)));
    // Asks Node for the login status again so the panel shows how the old login reads under the
    // new key.
    EvnoniaCore.get(activity).node().command("game-login-status");
    waitFor(() -> view(activity, "Travian login: saved but unreadable, enter it again") != null);
  }

  @Test
  public void retrySendsTheKeyAgainAndHidesUntilAFailedInit() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    // The retry button stays hidden until licensing init reports a failure.
    assertEquals(View.GONE, button(activity, "Retry licensing start").getVisibility());
    // Injects a failed init line as if it came from Node. idle() then runs the main looper so the
    // panel applies it.
    EvnoniaCore.get(activity).node().onLine("{'type':'licensing','kind':'init','ok':false,'code':'licensing-key-invalid'}");
    idle();
    assertNotNull(view(activity, "Licence: not configured (licensing-key-invalid)"));
    click(activity, "Retry licensing start");
    // Clicking retry hides the button again at once. The log must then show the key sent twice:
    // once at start and once by the retry.
    assertEquals(View.GONE, button(activity, "Retry licensing start").getVisibility());
    waitFor(() -> log(activity).split("licensing key secure-storage-available", -1).length == 3);
    waitFor(() -> view(activity, "Licence: ready") != null);
  }

  @Test
  public void shareLogWritesTheBundleAndOffersItThroughTheProvider() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    click(activity, "Share log");
    waitFor(() -> view(activity, "Log bundle ready: choose where to send it") != null);
    // The bundle is written under the cache folder in shared-logs, and its text includes the
    // device SDK level.
    File bundle = new File(activity.getCacheDir(), "shared-logs/evnonia-log.txt");
    String text = Files.readString(bundle.toPath());
    assertTrue(text, text.contains("sdkInt: 35"));
    // The chooser wraps a send intent whose stream extra is the provider URI for the bundle.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://com.evnonia.app.logs/evnonia-log.txt", uri.toString());
    ContentResolver resolver = activity.getContentResolver();
    // Reading through the resolver returns the same text as the file. The query's first row gives
    // the display name in column 0 and the file size in column 1.
    try (InputStream in = resolver.openInputStream(uri); Cursor cursor = resolver.query(uri, null, null, null, null)) {
      assertEquals(text, new String(in.readAllBytes()));
      assertTrue(cursor.moveToFirst());
      assertEquals("evnonia-log.txt", cursor.getString(0));
      assertEquals(bundle.length(), cursor.getLong(1));
    }
    // Opening the URI for writing fails, so the provider serves the bundle only for reading.
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
    // A failed bundle reply from Node shows its code in the panel.
    EvnoniaCore.get(activity).node().onLine("{'type':'log-bundle','ok':false,'code':'log-bundle-empty'}");
    waitFor(() -> view(activity, "Log share failed (log-bundle-empty)") != null);
  }

  @Test
  public void inputProbeDrivesThePageAndReports() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    click(activity, "Input probe");
    waitFor(() -> view(activity, "input-probe: ") != null);
    String report = view(activity, "input-probe: ").getText().toString();
    // The report starts with PASS and then one line per probe step, in order.
    assertTrue(report, report.startsWith("input-probe: PASS\nopen-probe: ok\nbg-state: ok\ntouch down: ok"));
  }

  @Test
  public void attentionPostsItsNotificationAndSetsTheBotLine() throws Exception {
    MainActivity activity = AppHarness.startReady().get();
    EvnoniaCore.get(activity).node().onLine("{'type':'runtime','kind':'attention','code':'android-login-needs-visible-page'}");
    idle();
    // The attention code maps to a fixed text, which appears both as a panel line and as the
    // content of notification id 2.
    String text = AttentionNotifier.text(AttentionNotifier.LOGIN_NEEDS_VISIBLE_PAGE);
    assertNotNull(view(activity, text));
    assertEquals(text, shadowOf(shadowOf(activity.getSystemService(NotificationManager.class))
        .getNotification(2)).getContentText().toString());
  }

  /**
   * Fills both fields, saves, and waits for the sealed status. Two tests use this before checking
   * the file or rotating the key.
   */
  private static void saveLogin(MainActivity activity) throws InterruptedException {
    field(activity, "Travian login").setText("player1");
    field(activity, "Travian password").setText("s3cret");
    click(activity, "Save login");
    waitFor(() -> view(activity, "Travian login: saved (sealed)") != null);
  }

  private static EditText field(MainActivity activity, String hint) {
    // String.valueOf turns a missing hint into the text "null" instead of throwing.
    return (EditText) find(activity, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
  }

  private static byte[] keyBlob(MainActivity activity) throws Exception {
    // Reads the raw sealed key blob that the vault keeps in the app's files folder.
    return Files.readAllBytes(new File(activity.getFilesDir(), "evnonia-keys/credential-data-key.bin").toPath());
  }
}
