package com.evnonia.app;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.Test;

public class BridgeRulesTest {
  private static BridgeProtocol.Request parse(String json) throws Exception {
    return BridgeProtocol.parseRequest(json == null ? null : new JSONObject(json));
  }

  /** A req frame with id 5 and the given extra fields. */
  private static String req(String cmd, String fields) {
    return "{'type':'req','id':5,'cmd':'" + cmd + "'" + (fields.isEmpty() ? "" : "," + fields) + "}";
  }

  private static BridgeProtocol.InvalidRequest refusal(String json) throws Exception {
    try {
      parse(json);
    } catch (BridgeProtocol.InvalidRequest expected) {
      return expected;
    }
    throw new AssertionError("accepted: " + json);
  }

  private static void refused(String json, String message) throws Exception {
    BridgeProtocol.InvalidRequest error = refusal(json);
    assertEquals(5, error.id);
    assertEquals(message, error.getMessage());
  }

  private static final String VIEWPORT = "'viewport':{'width':400,'height':800}";

  @Test
  public void parseRequestFramingAndIds() throws Exception {
    assertNull(parse(null));
    assertNull(parse("{'type':'res','id':5,'cmd':'reload'}"));
    assertEquals(-1, refusal("{'type':'req','cmd':'reload'}").id);
    assertEquals(-1, refusal("{'type':'req','id':0,'cmd':'reload'}").id);
    refused(req("hack", ""), "unknown command hack");
    BridgeProtocol.Request ok = parse(req("reload", ""));
    assertEquals(5, ok.id);
    assertEquals("reload", ok.cmd);
  }

  @Test
  public void navigateAndEvalShapes() throws Exception {
    refused(req("navigate", "'url':'http://example.com/'"), "navigate needs an https URL");
    refused(req("navigate", "'url':'https://u:p@example.com/'"), "navigate needs an https URL");
    refused(req("navigate", ""), "navigate needs an https URL");
    assertNotNull(parse(req("navigate", "'url':'https://example.com/a'")));
    refused(req("eval", ""), "eval without spec");
    assertNotNull(parse(req("eval", "'spec':{}")));
  }

  @Test
  public void touchAndScrollShapes() throws Exception {
    refused(req("touch", "'action':'tap','x':1,'y':2," + VIEWPORT), "unknown touch action");
    refused(req("touch", "'action':'down','x':1," + VIEWPORT), "y must be a finite number");
    refused(req("touch", "'action':'down','x':'Infinity','y':2," + VIEWPORT), "x must be a finite number");
    refused(req("touch", "'action':'down','x':1,'y':2"), "touch without viewport");
    assertNotNull(parse(req("touch", "'action':'up','x':1,'y':2," + VIEWPORT)));
    refused(req("scroll", "'x':1,'y':2,'dx':0," + VIEWPORT), "dy must be a finite number");
    assertNotNull(parse(req("scroll", "'x':1,'y':2,'dx':0,'dy':3," + VIEWPORT)));
  }

  @Test
  public void keyAndTextShapes() throws Exception {
    refused(req("key", ""), "key without a key name");
    refused(req("key", "'key':'a','holdMs':5001"), "key hold out of range");
    refused(req("key", "'key':'a','holdMs':-1"), "key hold out of range");
    assertNotNull(parse(req("key", "'key':'a','holdMs':5000")));
    refused(req("key", "'key':'F13'"), "unsupported key F13");
    refused(req("key", "'key':'a','modifiers':['Hyper']"), "unsupported key a");
    refused(req("text", "'text':'ab'"), "text must be one character");
    refused(req("text", "'text':''"), "text must be one character");
    assertNotNull(parse(req("text", "'text':'\\ud83d\\ude00'")));
  }

  @Test
  public void responseFramesAndSafeUrl() throws Exception {
    JSONObject ok = BridgeProtocol.ok(3);
    assertEquals("res", ok.getString("type"));
    assertEquals(3, ok.getInt("id"));
    assertTrue(ok.getBoolean("ok"));
    JSONObject bare = BridgeProtocol.failure(3, "boom", null);
    assertFalse(bare.getBoolean("ok"));
    assertEquals("boom", bare.getString("error"));
    assertFalse(bare.has("code"));
    assertEquals("c", BridgeProtocol.failure(3, "boom", "c").getString("code"));
    assertEquals("", BridgeProtocol.safeUrl(null));
    assertEquals("https://a/b", BridgeProtocol.safeUrl("https://a/b?q=1#f"));
    assertEquals("https://a/b", BridgeProtocol.safeUrl("https://a/b#f?q=1"));
    assertEquals(120, BridgeProtocol.safeUrl("https://a/" + "x".repeat(200)).length());
  }

  @Test
  public void touchMapperAreaAndEdges() throws Exception {
    TouchMapper.Viewport visual = TouchMapper.visibleArea(new JSONObject(
        "{'width':400,'height':800,'visual':{'x':10,'y':20,'width':200,'height':400}}"));
    assertEquals(10, visual.x, 0);
    assertEquals(200, visual.width, 0);
    TouchMapper.Viewport full = TouchMapper.visibleArea(new JSONObject(
        "{'width':400,'height':800,'visual':{'width':200,'height':0}}"));
    assertEquals(400, full.width, 0);
    assertNull(TouchMapper.visibleArea(new JSONObject("{'width':400}")));

    TouchMapper.Viewport area = new TouchMapper.Viewport(0, 100, 400, 800);
    assertArrayEquals(new float[] {540, 1080}, TouchMapper.toView(200, 500, area, 1080, 2160), 0.01f);
    assertArrayEquals(new float[] {1079, 2159}, TouchMapper.toView(400, 900, area, 1080, 2160), 0);
    assertArrayEquals(new float[] {0, 0}, TouchMapper.toView(0, 100, area, 1080, 2160), 0);
    assertNull(TouchMapper.toView(400.5, 500, area, 1080, 2160));
    assertNull(TouchMapper.toView(200, 99, area, 1080, 2160));
    assertNull(TouchMapper.toView(Double.NaN, 500, area, 1080, 2160));
  }

  @Test
  public void scrollDragMovesAgainstDeltaAndRefusesEdge() {
    TouchMapper.Viewport area = new TouchMapper.Viewport(0, 100, 400, 800);
    assertArrayEquals(new float[] {540, 1080, 540, 810},
        TouchMapper.scrollDrag(200, 500, 0, 100, area, 1080, 2160), 0.01f);
    assertArrayEquals(new float[] {540, 1080, 540, 1350},
        TouchMapper.scrollDrag(200, 500, 0, -100, area, 1080, 2160), 0.01f);
    assertNotNull(TouchMapper.scrollDrag(200, 500, 197, 0, area, 1080, 2160)); // ends at x 8.1
    assertNull(TouchMapper.scrollDrag(200, 500, 198, 0, area, 1080, 2160)); // ends at x 5.4
  }

  @Test
  public void keyMapperTable() {
    int shift = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
    int ctrl = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
    KeyMapper.Key enter = KeyMapper.map("Enter", null);
    assertEquals(KeyEvent.KEYCODE_ENTER, enter.keyCode);
    assertEquals(0, enter.metaState);
    assertEquals(KeyEvent.KEYCODE_SPACE, KeyMapper.map("Space", new String[0]).keyCode);
    assertNull(KeyMapper.map(" ", null));
    assertNull(KeyMapper.map("enter", null));
    KeyMapper.Key lower = KeyMapper.map("c", null);
    assertEquals(KeyEvent.KEYCODE_C, lower.keyCode);
    assertEquals(0, lower.metaState);
    KeyMapper.Key upper = KeyMapper.map("C", null);
    assertEquals(KeyEvent.KEYCODE_C, upper.keyCode);
    assertEquals(shift, upper.metaState);
    assertEquals(ctrl, KeyMapper.map("C", new String[] {"Control"}).metaState);
    assertEquals(KeyEvent.KEYCODE_7, KeyMapper.map("7", null).keyCode);
    assertNull(KeyMapper.map("!", null));
    assertNull(KeyMapper.map("Enter", new String[] {"Shift", "Hyper"}));
  }

  @Test
  public void mainThreadGateRunsAndWaitsForPostedStep() throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      AtomicBoolean ran = new AtomicBoolean();
      new MainThreadGate(executor::execute).run(() -> {
        LockSupport.parkNanos(50_000_000L);
        ran.set(true);
      }, MainThreadGate.deadlineAfter(5000));
      assertTrue(ran.get());
    } finally {
      executor.shutdownNow();
    }
  }

  @Test
  public void mainThreadGateCancelsUnstartedStepAndRefusesLatePauses() throws Exception {
    List<Runnable> held = new ArrayList<>();
    AtomicBoolean ran = new AtomicBoolean();
    MainThreadGate gate = new MainThreadGate(held::add);
    assertThrows(MainThreadGate.DeadlinePassed.class,
        () -> gate.run(() -> ran.set(true), System.nanoTime() - 1));
    assertTrue("not posted after the deadline", held.isEmpty());
    assertThrows(MainThreadGate.DeadlinePassed.class,
        () -> gate.run(() -> ran.set(true), MainThreadGate.deadlineAfter(50)));
    held.get(0).run();
    assertFalse("cancelled step never runs", ran.get());
    assertThrows(MainThreadGate.DeadlinePassed.class,
        () -> MainThreadGate.sleepWithin(200, MainThreadGate.deadlineAfter(150)));
    MainThreadGate.sleepWithin(10, MainThreadGate.deadlineAfter(1000));
  }

  @Test
  public void loadErrorCodes() {
    assertEquals("net-UNKNOWN_HOST", LoadErrorDetail.errorCode(3, 37));
    assertEquals("load-error-SECURITY-SECURITY_SSL", LoadErrorDetail.errorCode(2, 34));
    assertEquals("load-error-CATEGORY_9-CODE_1", LoadErrorDetail.errorCode(9, 1));
    assertEquals("load-stopped", LoadErrorDetail.stopCode(null));
    assertEquals("net-OFFLINE", LoadErrorDetail.stopCode("net-OFFLINE"));
  }
}
