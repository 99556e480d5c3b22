package com.evnonia.app;

import static com.evnonia.app.BackgroundPreference.*;
import static com.evnonia.app.BackgroundState.*;
import static org.junit.Assert.*;

import com.evnonia.app.BackgroundPreference.Restore;
import com.evnonia.app.BackgroundState.IdleDecision;
import com.evnonia.app.BackgroundState.Input;
import com.evnonia.app.BackgroundState.ResumeDecision;

import org.json.JSONObject;
import org.junit.Test;

public class BackgroundRulesTest {
  /** Hidden, background on, display attached, running, paint proven at provenAt. */
  private static BackgroundState ready(long provenAt) {
    BackgroundState s = new BackgroundState();
    s.setKeepAlive(true);
    s.displayAttached(1080, 2340, "virtual");
    s.paintProven(provenAt, "ok");
    return s;
  }

  @Test
  public void inputBlockReportsRefusalsInOrder() {
    BackgroundState s = new BackgroundState();
    assertEquals(PAGE_HIDDEN, s.inputBlock(Input.TOUCH, 1000));
    s.setKeepAlive(true);
    assertEquals(KEYBOARD_HIDDEN, s.inputBlock(Input.KEYBOARD, 1000));
    assertEquals(DISPLAY_MISSING, s.inputBlock(Input.TOUCH, 1000));
    s.displayAttached(1080, 2340, "virtual");
    s.paintProven(1000, "ok");
    s.setIdle(true);
    assertEquals(PAGE_IDLE, s.inputBlock(Input.TOUCH, 1000));
    s.setIdle(false);
    assertEquals("going idle voids the proof", PAINT_UNVERIFIED, s.inputBlock(Input.TOUCH, 1000));
    s.paintProven(1000, "ok");
    assertNull(s.inputBlock(Input.TOUCH, 1000));
    assertEquals(PAINT_UNVERIFIED, s.inputBlock(Input.TOUCH, 1000, FRESH_PROOF_REQUIRED));
    assertEquals(PAINT_UNVERIFIED, s.inputBlock(Input.TOUCH, 1000, 1001));
    s.setVisible(true);
    assertNull(s.inputBlock(Input.KEYBOARD, 1000));
  }

  @Test
  public void paintProofFreshnessWindowEdges() {
    assertTrue(paintProofFresh(10_000, 30_000));
    assertFalse(paintProofFresh(10_000, 30_001));
    assertFalse("clock before the proof", paintProofFresh(10_000, 9_999));
    assertFalse("no proof", paintProofFresh(0, 5));
    assertNull(ready(10_000).inputBlock(Input.TOUCH, 30_000));
    assertEquals(PAINT_UNVERIFIED, ready(10_000).inputBlock(Input.TOUCH, 30_001));
  }

  @Test
  public void needsPaintProbeOnlyWhenPaintIsTheSoleObstacle() {
    BackgroundState s = new BackgroundState();
    s.setKeepAlive(true);
    assertFalse("display missing", s.needsPaintProbe(Input.TOUCH, 1000, false));
    s.displayAttached(100, 100, "virtual");
    assertTrue(s.needsPaintProbe(Input.TOUCH, 1000, false));
    assertFalse("keyboard refused first", s.needsPaintProbe(Input.KEYBOARD, 1000, false));
    s.paintProven(1000, "ok");
    assertFalse(s.needsPaintProbe(Input.TOUCH, 1000, false));
    assertTrue("fresh proof required after resume", s.needsPaintProbe(Input.TOUCH, 1000, true));
  }

  @Test
  public void idleAndResumeDecisions() {
    BackgroundState s = new BackgroundState();
    s.setVisible(true);
    assertEquals(IdleDecision.SKIP_VISIBLE, s.idleDecision(false));
    assertEquals(ResumeDecision.SKIP_VISIBLE, s.resumeDecision());
    s.setVisible(false);
    assertEquals(IdleDecision.SKIP_BACKGROUND_OFF, s.idleDecision(true));
    assertEquals(ResumeDecision.REFUSE_BACKGROUND_OFF, s.resumeDecision());
    s.setKeepAlive(true);
    assertEquals(ResumeDecision.REFUSE_DISPLAY_MISSING, s.resumeDecision());
    s.displayAttached(100, 100, "virtual");
    assertEquals("running page still probes", ResumeDecision.PROBE, s.resumeDecision());
    assertEquals(IdleDecision.APPLY, s.idleDecision(false));
    s.setIdle(true);
    assertEquals(IdleDecision.ALREADY_IDLE, s.idleDecision(false));
    assertEquals(IdleDecision.REFUSE_GESTURE_OPEN, s.idleDecision(true));
  }

  @Test
  public void probeTimeoutKeepsMarginAndFloor() {
    assertEquals(3000, probeTimeout(10_000));
    assertEquals(700, probeTimeout(1_200));
    assertEquals(250, probeTimeout(750));
    assertEquals(0, probeTimeout(749));
    assertEquals(0, probeTimeout(-5));
  }

  @Test
  public void offscreenSizeFallsBackToLastRealSize() {
    assertArrayEquals(new int[] {720, 1280}, offscreenSize(720, 1280, 1080, 2340));
    assertArrayEquals(new int[] {1080, 2340}, offscreenSize(0, 1280, 1080, 2340));
    assertNull(offscreenSize(0, 0, 0, 2340));
    BackgroundState s = new BackgroundState();
    s.recordViewSize(1080, 2340);
    s.recordViewSize(0, 0);
    assertArrayEquals(new int[] {1080, 2340}, s.offscreenSizeFor(0, 0));
  }

  @Test
  public void summaryLines() {
    BackgroundState s = new BackgroundState();
    assertEquals("hidden, page paused (background mode off)", s.summary());
    s.setKeepAlive(true);
    assertEquals("hidden, NO offscreen display (input refused)", s.summary());
    s.displayAttached(1080, 2340, "virtual");
    assertEquals("hidden, page running, offscreen 1080x2340", s.summary());
    s.setIdle(true);
    assertEquals("hidden, page idle, offscreen 1080x2340", s.summary());
    s.paintProven(1000, "ok");
    assertEquals("screen off; hidden, page idle, offscreen 1080x2340; paint ok 1.5 s ago",
        s.describe(2500, false));
    s.setVisible(true);
    assertEquals("visible", s.summary());
  }

  @Test
  public void toJsonReportsProofAgeAndAttachResetsIt() throws Exception {
    BackgroundState s = ready(1000);
    JSONObject json = s.toJson(1500, true);
    assertEquals(500, json.getLong("paintProofAgeMs"));
    assertTrue(json.getBoolean("paintFresh"));
    assertEquals(1080, json.getJSONObject("display").getInt("width"));
    assertTrue(s.toJson(999, true).isNull("paintProofAgeMs"));
    s.displayAttached(720, 1280, "virtual");
    json = s.toJson(1500, true);
    assertTrue(json.has("paintProofAgeMs") && json.isNull("paintProofAgeMs"));
    assertFalse(json.getBoolean("paintFresh"));
    assertEquals(PAINT_UNVERIFIED, s.inputBlock(Input.TOUCH, 1500));
    s.displayReleased();
    assertEquals(0, s.toJson(1500, true).getJSONObject("display").getInt("width"));
  }

  @Test
  public void restoreDecisionTable() {
    assertEquals(Restore.NOTHING_REMEMBERED, restoreDecision(false, true, true, true));
    assertEquals(Restore.ALREADY_ON, restoreDecision(true, true, true, true));
    assertEquals(Restore.PERMISSION_NEEDED, restoreDecision(true, false, true, false));
    assertEquals(Restore.PERMISSION_NEEDED, restoreDecision(true, false, false, true));
    assertEquals(Restore.RESTORE, restoreDecision(true, false, false, false));
  }

  @Test
  public void batteryPromptAndRestoreLog() {
    assertTrue(batteryPromptPending(false, false));
    assertFalse(batteryPromptPending(true, false));
    assertFalse(batteryPromptPending(false, true));
    assertEquals("mode | restored on (remembered)", restoreLog(Restore.RESTORE));
    assertEquals("mode | not restored (permission needed)",
        restoreLog(Restore.PERMISSION_NEEDED));
    assertNull(restoreLog(Restore.ALREADY_ON));
    assertNull(restoreLog(Restore.NOTHING_REMEMBERED));
  }
}
