package com.evnonia.app;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class UiRulesTest {
  private static final String HOST = "https://" + UiPolicy.ASSET_HOST;

  private static UiPolicy.Call call(String fields) throws Exception {
    return UiPolicy.parseCall(new JSONObject("{'kind':'call'," + fields + "}"));
  }

  private static JSONObject event(String channel, int n) throws Exception {
    return new JSONObject().put("channel", channel).put("n", n);
  }

  @Test
  public void navigationAndTrustedSource() {
    assertFalse(UiPolicy.allowNavigation(UiPolicy.ENTRY_URL));
    assertTrue(UiPolicy.isTrustedSource(UiPolicy.ASSET_ORIGIN, true));
    assertFalse(UiPolicy.isTrustedSource(UiPolicy.ASSET_ORIGIN, false));
    assertFalse(UiPolicy.isTrustedSource(UiPolicy.ASSET_ORIGIN + "/", true));
    assertFalse(UiPolicy.isTrustedSource("http://" + UiPolicy.ASSET_HOST, true));
  }

  @Test
  public void servedAssetPaths() {
    assertTrue(UiPolicy.isServedAssetPath("evnonia_ui/index.html"));
    assertTrue(UiPolicy.isServedAssetPath("evnonia_ui_android/travianAppShim.js"));
    assertFalse(UiPolicy.isServedAssetPath("evnonia_uix/a.js"));
    assertFalse(UiPolicy.isServedAssetPath("nodejs-project/main.js"));
    assertFalse(UiPolicy.isServedAssetPath("evnonia_ui/a..b.js"));
    assertFalse(UiPolicy.isServedAssetPath("evnonia_ui//a.js"));
    assertFalse(UiPolicy.isServedAssetPath("evnonia_ui\\a.js"));
    assertFalse(UiPolicy.isServedAssetPath(""));
    assertFalse(UiPolicy.isServedAssetPath(null));
  }

  @Test
  public void servedRequests() {
    assertTrue(UiPolicy.isServedRequest(UiPolicy.ENTRY_URL));
    assertFalse(UiPolicy.isServedRequest("http://" + UiPolicy.ASSET_HOST + "/evnonia_ui/index.html"));
    assertFalse(UiPolicy.isServedRequest("https://example.com/evnonia_ui/index.html"));
    assertFalse(UiPolicy.isServedRequest(HOST + ":443/evnonia_ui/index.html"));
    assertFalse(UiPolicy.isServedRequest("https://u@" + UiPolicy.ASSET_HOST + "/evnonia_ui/index.html"));
    assertFalse(UiPolicy.isServedRequest(HOST + "/evnonia_ui/%2e%2e/nodejs-project/main.js"));
    assertFalse(UiPolicy.isServedRequest(null));
  }

  @Test
  public void parseMessageLimitAndSyntax() {
    String pad = "x".repeat(UiPolicy.MAX_MESSAGE_CHARS - 8);
    assertNotNull(UiPolicy.parseMessage("{'a':'" + pad + "'}"));
    assertNull(UiPolicy.parseMessage("{'a':'" + pad + "x'}"));
    assertNull(UiPolicy.parseMessage("{"));
    assertNull(UiPolicy.parseMessage("[]"));
    assertNull(UiPolicy.parseMessage(""));
  }

  @Test
  public void parseCallRules() throws Exception {
    UiPolicy.Call ok = call("'id':7,'method':'getState','args':[1,2,3,4]");
    assertEquals(7, ok.id);
    assertEquals("getState", ok.method);
    assertEquals(4, ok.args.length());
    assertNull(UiPolicy.parseCall(new JSONObject("{'kind':'reply','id':7,'method':'a','args':[]}")));
    assertNull(call("'id':0,'method':'a','args':[]"));
    assertNull(call("'id':'7','method':'a','args':[]"));
    assertNull(call("'id':7.5,'method':'a','args':[]"));
    assertNull(call("'id':4294967296,'method':'a','args':[]"));
    assertNull(call("'id':7,'method':'get_state','args':[]"));
    assertNull(call("'id':7,'method':'','args':[]"));
    assertNull(call("'id':7,'method':'a'"));
    assertNull(call("'id':7,'method':'a','args':{}"));
    assertNull(call("'id':7,'method':'a','args':[1,2,3,4,5]"));
  }

  @Test
  public void requestIds() {
    assertEquals("u42", UiPolicy.requestId(42));
    assertTrue(UiPolicy.isRequestId(UiPolicy.requestId(123456789012345678L)));
    assertFalse(UiPolicy.isRequestId("u1234567890123456789"));
    assertFalse(UiPolicy.isRequestId("u"));
    assertFalse(UiPolicy.isRequestId("x1"));
    assertFalse(UiPolicy.isRequestId(null));
  }

  @Test
  public void pageReplies() throws Exception {
    JSONObject ok = UiPolicy.toPageReply(new JSONObject("{'ok':true,'value':5}"), 9);
    assertEquals("reply", ok.getString("kind"));
    assertEquals(9, ok.getInt("id"));
    assertEquals(5, ok.getInt("value"));
    assertFalse(ok.has("code"));
    JSONObject nullValue = UiPolicy.toPageReply(new JSONObject("{'ok':true}"), 9);
    assertTrue(nullValue.has("value") && nullValue.isNull("value"));
    JSONObject missingOk = UiPolicy.toPageReply(new JSONObject("{'value':5}"), 9);
    assertFalse(missingOk.getBoolean("ok"));
    assertFalse(missingOk.has("value"));
    assertEquals("android-ui-command-failed", missingOk.getString("code"));
    assertEquals("x", UiPolicy.toPageReply(new JSONObject("{'ok':false,'code':'x'}"), 9).getString("code"));
  }

  @Test
  public void pageEvents() throws Exception {
    assertNull(UiPolicy.toPageEvent(new JSONObject("{'channel':'secret:channel','payload':1}")));
    assertNull(UiPolicy.toPageEvent(new JSONObject("{}")));
    JSONObject log = UiPolicy.toPageEvent(new JSONObject("{'channel':'bot:log','payload':{'a':1}}"));
    assertEquals("event", log.getString("kind"));
    assertEquals("bot:log", log.getString("channel"));
    assertEquals(1, log.getJSONObject("payload").getInt("a"));
    JSONObject bare = UiPolicy.toPageEvent(new JSONObject("{'channel':'activity:changed'}"));
    assertTrue(bare.has("payload") && bare.isNull("payload"));
  }

  @Test
  public void eventBufferDropsOldestLogThenOldestOfAny() throws Exception {
    UiEventBuffer buffer = new UiEventBuffer();
    String other = "attackProtection:newAttack";
    for (int n = 0; n < 500; n++) {
      buffer.add(event(n == 2 || n == 3 ? "bot:log" : other, n));
    }
    assertEquals(500, buffer.size());
    buffer.add(event(other, 500)); // drops log 2, not the older event 0
    buffer.add(event(other, 501)); // drops log 3
    buffer.add(event(other, 502)); // no log left: drops event 0
    assertEquals(500, buffer.size());
    List<JSONObject> drained = buffer.drain();
    assertEquals(500, drained.size());
    assertEquals(1, drained.get(0).getInt("n"));
    assertEquals(4, drained.get(1).getInt("n"));
    assertEquals(502, drained.get(499).getInt("n"));
    for (JSONObject event : drained) {
      assertEquals(other, event.getString("channel"));
    }
  }

  @Test
  public void eventBufferKeepsNewestSnapshotAndDrainsInOrder() throws Exception {
    UiEventBuffer buffer = new UiEventBuffer();
    buffer.add(event("activity:changed", 1));
    buffer.add(event("bot:log", 2));
    buffer.add(event("activity:changed", 3));
    buffer.add(null);
    List<JSONObject> drained = buffer.drain();
    assertEquals(2, drained.size());
    assertEquals(2, drained.get(0).getInt("n"));
    assertEquals(3, drained.get(1).getInt("n"));
    assertEquals(0, buffer.size());
    assertTrue(buffer.drain().isEmpty());
  }
}
