/*
 * Unit-checks the static rule helpers that sit between the page bridge and device input. It covers
 * request parsing and refusal messages in BridgeProtocol, mapping page coordinates to view pixels
 * in TouchMapper, key and modifier mapping in KeyMapper, deadline handling in MainThreadGate, and
 * error code naming in LoadErrorDetail. Each test calls these helpers directly, with plain JUnit
 * and no Robolectric runner.
 */
package com.evnonia.app;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;

public class BridgeRulesTest {
  /**
   * Appended to touch and scroll requests, because a touch that has no viewport is refused with
   * "touch without viewport".
   */
  private static final String VIEWPORT = ",'viewport':{'width':400,'height':800}";

  /**
   * Every request gets id 5 and is written as single-quoted JSON, which org.json accepts. The
   * fields string must begin with a comma, since it is spliced in straight after the cmd value.
   */
  private static BridgeProtocol.Request parse(String cmd, String fields) throws Exception {
    return BridgeProtocol.parseRequest(new JSONObject("{'type':'req','id':5,'cmd':'" + cmd + "'" + fields + "}"));
  }

  /**
   * Requires a refusal that carries id 5 and this exact message, so each error stays tied to the
   * request that caused it.
   */
  private static void refused(String cmd, String fields, String message) {
    BridgeProtocol.InvalidRequest error = assertThrows(BridgeProtocol.InvalidRequest.class, () -> parse(cmd, fields));
    assertEquals(5, error.id);
    assertEquals(message, error.getMessage());
  }

  @Test
  public void requestShapes() throws Exception {
    // A message whose type is not 'req' gives null rather than an error. An id of 0 is refused,
    // and the error reports id -1 instead of 0.
    assertNull(BridgeProtocol.parseRequest(new JSONObject("{'type':'res','id':5,'cmd':'reload'}")));
    assertEquals(-1, assertThrows(BridgeProtocol.InvalidRequest.class,
        () -> BridgeProtocol.parseRequest(new JSONObject("{'type':'req','id':0,'cmd':'reload'}"))).id);
    refused("hack", "", "unknown command hack");
    // An https URL is still refused when it carries user info before the host.
    refused("navigate", ",'url':'https://u:p@example.com/'", "navigate needs an https URL");
    // The string 'Infinity' is refused as a non-finite x.
    refused("touch", ",'action':'down','x':'Infinity','y':2" + VIEWPORT, "x must be a finite number");
    refused("touch", ",'action':'down','x':1,'y':2", "touch without viewport");
    refused("key", ",'key':'a','holdMs':5001", "key hold out of range");
    // One unsupported modifier refuses the whole key, and the message names the key rather than
    // the modifier.
    refused("key", ",'key':'a','modifiers':['Hyper']", "unsupported key a");
    refused("text", ",'text':'ab'", "text must be one character");
    // A surrogate-pair escape is a single code point, so it passes the one-character rule that
    // 'ab' fails.
    assertNotNull(parse("text", ",'text':'\\ud83d\\ude00'"));
    assertNotNull(parse("scroll", ",'x':1,'y':2,'dx':0,'dy':3" + VIEWPORT));
    assertFalse(BridgeProtocol.failure(3, "boom", null).has("code"));
    // The URL is cut at '#', so the fragment and the '?q=1' that comes after it are both dropped.
    assertEquals("https://a/b", BridgeProtocol.safeUrl("https://a/b#f?q=1"));
  }

  @Test
  public void touchMapperAreaEdgesAndScrollDrag() throws Exception {
    // The visual block is not used because its height is zero, so the width stays at the layout
    // width of 400.
    assertEquals(400, TouchMapper.visibleArea(new JSONObject(
        "{'width':400,'height':800,'visual':{'width':200,'height':0}}")).width, 0);
    TouchMapper.Viewport area = new TouchMapper.Viewport(0, 100, 400, 800);
    // Mapping (200, 500) with a y offset of 100 over 400x800: x is 200/400*1080 = 540 and y is
    // (500-100)/800*2160 = 1080.
    assertArrayEquals(new float[] {540, 1080}, TouchMapper.toView(200, 500, area, 1080, 2160), 0.01f);
    // The far corner maps one pixel inside the view (1079, 2159) rather than onto its edge. A y of
    // 99 lies above the area's top, so it gives null.
    assertArrayEquals(new float[] {1079, 2159}, TouchMapper.toView(400, 900, area, 1080, 2160), 0);
    assertNull(TouchMapper.toView(200, 99, area, 1080, 2160));
    // A scroll with dy 100 becomes a drag in the opposite direction. The start is (540, 1080) and
    // the end is 1080 - 100/800*2160 = 810.
    assertArrayEquals(new float[] {540, 1080, 540, 810}, TouchMapper.scrollDrag(200, 500, 0, 100, area, 1080, 2160), 0.01f);
    assertNull(TouchMapper.scrollDrag(200, 500, 198, 0, area, 1080, 2160)); // ends at x 5.4, too near the edge
  }

  @Test
  public void keyMapperCaseAndModifiers() {
    // Lower-case letters carry no meta state. Upper case adds the left-shift flags, but with
    // Control held the result has only the Control flags.
    assertEquals(0, KeyMapper.map("c", null).metaState);
    assertEquals(KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON, KeyMapper.map("C", null).metaState);
    assertEquals(KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON, KeyMapper.map("C", new String[] {"Control"}).metaState);
    // Key names are case-sensitive, so "enter" has no mapping. One unknown modifier makes the
    // whole mapping null.
    assertNull(KeyMapper.map("enter", null));
    assertNull(KeyMapper.map("Enter", new String[] {"Shift", "Hyper"}));
  }

  @Test
  public void mainThreadGateCancelsUnstartedStepAndRefusesLatePauses() {
    // The executor only stores posted steps, so nothing runs until the test runs them by hand.
    List<Runnable> held = new ArrayList<>();
    AtomicBoolean ran = new AtomicBoolean();
    MainThreadGate gate = new MainThreadGate(held::add);
    // The step is still held when the 50 ms deadline passes, so run throws. Running the held step
    // afterwards does nothing because it was cancelled.
    assertThrows(MainThreadGate.DeadlinePassed.class, () -> gate.run(() -> ran.set(true), MainThreadGate.deadlineAfter(50)));
    held.get(0).run();
    assertFalse("cancelled step never runs", ran.get());
    // A 200 ms sleep cannot fit inside a 150 ms deadline, so it throws DeadlinePassed.
    assertThrows(MainThreadGate.DeadlinePassed.class, () -> MainThreadGate.sleepWithin(200, MainThreadGate.deadlineAfter(150)));
  }

  @Test
  public void loadErrorCodes() {
    // Category 3 with code 37 has a named form. An unknown category falls back to a generic form
    // that keeps both numbers, and a null stop reason gives load-stopped.
    assertEquals("net-UNKNOWN_HOST", LoadErrorDetail.errorCode(3, 37));
    assertEquals("load-error-CATEGORY_9-CODE_1", LoadErrorDetail.errorCode(9, 1));
    assertEquals("load-stopped", LoadErrorDetail.stopCode(null));
  }
}
