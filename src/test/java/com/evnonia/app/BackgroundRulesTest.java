/*
 * Exercises the pure rules of BackgroundState and the static BackgroundPreference helpers, using
 * explicit millisecond clocks instead of real time.
 */
package com.evnonia.app;

import static com.evnonia.app.BackgroundPreference.*;
import static com.evnonia.app.BackgroundState.*;
import static org.junit.Assert.*;

import com.evnonia.app.BackgroundPreference.Restore;
import com.evnonia.app.BackgroundState.IdleDecision;
import com.evnonia.app.BackgroundState.Input;
import com.evnonia.app.BackgroundState.ResumeDecision;

import org.junit.Test;

public class BackgroundRulesTest {
  @Test
  public void inputBlockReportsRefusalsInOrder() {
    BackgroundState s = new BackgroundState();
    assertEquals(PAGE_HIDDEN, s.inputBlock(Input.TOUCH, 1000));
    s.setKeepAlive(true);
    assertEquals(KEYBOARD_HIDDEN, s.inputBlock(Input.KEYBOARD, 1000));
    assertEquals(DISPLAY_MISSING, s.inputBlock(Input.TOUCH, 1000));
    // With no display there is nothing to probe, so needsPaintProbe is false.
    assertFalse("display missing first", s.needsPaintProbe(Input.TOUCH, 1000, false));
    s.displayAttached(1080, 2340, "virtual");
    assertTrue(s.needsPaintProbe(Input.TOUCH, 1000, false));
    s.paintProven(1000, "ok");
    s.setIdle(true);
    assertEquals(PAGE_IDLE, s.inputBlock(Input.TOUCH, 1000));
    s.setIdle(false);
    // Going idle clears an earlier paint proof, even after idle is switched off again.
    assertEquals("going idle voids the proof", PAINT_UNVERIFIED, s.inputBlock(Input.TOUCH, 1000));
    s.paintProven(10_000, "ok");
    // A proof made at 10_000 is still accepted at 30_000 but not at 30_001.
    assertNull(s.inputBlock(Input.TOUCH, 30_000));
    assertEquals(PAINT_UNVERIFIED, s.inputBlock(Input.TOUCH, 30_001));
    // FRESH_PROOF_REQUIRED refuses input even when the proof has zero age.
    assertEquals(PAINT_UNVERIFIED, s.inputBlock(Input.TOUCH, 10_000, FRESH_PROOF_REQUIRED));
    assertFalse("clock before the proof", paintProofFresh(10_000, 9_999));
    s.displayAttached(720, 1280, "virtual");
    // Attaching a new display clears the proof, so paintProofAgeMs becomes JSON null.
    assertTrue("a new display voids the proof", s.toJson(10_500, true).isNull("paintProofAgeMs"));
  }

  @Test
  public void idleAndResumeDecisions() {
    BackgroundState s = new BackgroundState();
    s.setVisible(true);
    assertEquals(IdleDecision.SKIP_VISIBLE, s.idleDecision(false));
    s.setVisible(false);
    assertEquals(ResumeDecision.REFUSE_BACKGROUND_OFF, s.resumeDecision());
    s.setKeepAlive(true);
    assertEquals(ResumeDecision.REFUSE_DISPLAY_MISSING, s.resumeDecision());
    s.displayAttached(100, 100, "virtual");
    assertEquals(ResumeDecision.PROBE, s.resumeDecision());
    s.setIdle(true);
    assertEquals(IdleDecision.REFUSE_GESTURE_OPEN, s.idleDecision(true));
    assertEquals(IdleDecision.ALREADY_IDLE, s.idleDecision(false));
  }

  @Test
  public void probeTimeoutSizeAndSummary() {
    // Pins probeTimeout at three points: 10_000 gives 3000, 750 gives 250 and 749 gives 0.
    assertEquals(3000, probeTimeout(10_000));
    assertEquals(250, probeTimeout(750));
    assertEquals(0, probeTimeout(749));
    // A zero in the first size pair leads to the second pair being used; when both pairs have a
    // zero, the result is null.
    assertArrayEquals(new int[] {1080, 2340}, offscreenSize(0, 1280, 1080, 2340));
    assertNull(offscreenSize(0, 0, 0, 2340));
    BackgroundState s = new BackgroundState();
    s.setKeepAlive(true);
    assertEquals("hidden, NO offscreen display (input refused)", s.summary());
    s.displayAttached(1080, 2340, "virtual");
    s.setIdle(true);
    s.paintProven(1000, "ok");
    // A proof made at 1000 and read at 2500 is 1.5 s old. The false argument adds the "screen off"
    // prefix.
    assertEquals("screen off; hidden, page idle, offscreen 1080x2340; paint ok 1.5 s ago", s.describe(2500, false));
  }

  @Test
  public void restoreAndBatteryPrompt() {
    assertEquals(Restore.ALREADY_ON, restoreDecision(true, true, true, true));
    assertEquals(Restore.PERMISSION_NEEDED, restoreDecision(true, false, false, true));
    assertEquals(Restore.RESTORE, restoreDecision(true, false, false, false));
    // NOTHING_REMEMBERED produces no log line.
    assertNull(restoreLog(Restore.NOTHING_REMEMBERED));
    assertTrue(batteryPromptPending(false, false));
    assertFalse(batteryPromptPending(false, true));
  }
}
