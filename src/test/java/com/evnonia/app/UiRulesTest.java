/*
 * Unit-checks UiPolicy, the rule set for the bundled web UI, and UiEventBuffer. UiPolicy decides
 * which sources and asset paths are trusted and served, applies size and shape limits to page
 * messages and calls, defines the request id format, and shapes Node's replies and events for the
 * page. UiEventBuffer is checked for which events it drops when full.
 */
package com.evnonia.app;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class UiRulesTest {
  private static JSONObject json(String text) throws Exception {
    return new JSONObject(text);
  }

  @Test
  public void trustedSourcesAndServedRequests() {
    // The asset origin alone is not enough: it is refused when the flag is false. Plain http to
    // the asset host is refused even when the flag is true.
    assertFalse(UiPolicy.isTrustedSource(UiPolicy.ASSET_ORIGIN, false));
    assertFalse(UiPolicy.isTrustedSource("http://" + UiPolicy.ASSET_HOST, true));
    // Paths must sit in exactly the evnonia_ui/ folder, and ".." anywhere in a name is refused.
    // User info, an explicit :443 port and percent-encoded dot segments each make a request
    // unserved.
    assertFalse(UiPolicy.isServedAssetPath("evnonia_uix/a.js"));
    assertFalse(UiPolicy.isServedAssetPath("evnonia_ui/a..b.js"));
    assertFalse(UiPolicy.isServedRequest("https://u@" + UiPolicy.ASSET_HOST + "/evnonia_ui/index.html"));
    assertFalse(UiPolicy.isServedRequest(UiPolicy.ASSET_ORIGIN + ":443/evnonia_ui/index.html"));
    assertFalse(UiPolicy.isServedRequest(UiPolicy.ASSET_ORIGIN + "/evnonia_ui/%2e%2e/nodejs-project/main.js"));
  }

  @Test
  public void messagesAndCalls() throws Exception {
    // The wrapper {'a':''} is 8 characters, so the first message is exactly MAX_MESSAGE_CHARS long
    // and accepted, and one more x is refused.
    String pad = "x".repeat(UiPolicy.MAX_MESSAGE_CHARS - 8);
    assertNotNull(UiPolicy.parseMessage("{'a':'" + pad + "'}"));
    assertNull(UiPolicy.parseMessage("{'a':'" + pad + "x'}"));
    assertNull(UiPolicy.parseMessage("[]"));
    // Four arguments are accepted. A fractional id, the id 4294967296 (2^32), an underscore in the
    // method name, object args and five arguments are each refused.
    UiPolicy.Call ok = UiPolicy.parseCall(json("{'kind':'call','id':7,'method':'getState','args':[1,2,3,4]}"));
    assertEquals("getState", ok.method);
    for (String bad : new String[] {"'id':7.5,'method':'a','args':[]", "'id':4294967296,'method':'a','args':[]",
        "'id':7,'method':'get_state','args':[]", "'id':7,'method':'a','args':{}", "'id':7,'method':'a','args':[1,2,3,4,5]"}) {
      assertNull(bad, UiPolicy.parseCall(json("{'kind':'call'," + bad + "}")));
    }
    // Ids produced by requestId pass the format check, while the given 20-character string fails
    // it.
    assertTrue(UiPolicy.isRequestId(UiPolicy.requestId(123456789012345678L)));
    assertFalse(UiPolicy.isRequestId("u1234567890123456789"));
  }

  @Test
  public void repliesAndEventsForThePage() throws Exception {
    // A reply with ok true and no value gets an explicit null value. A reply with no ok counts as
    // a failure: it loses its value and gets the generic code.
    assertTrue(UiPolicy.toPageReply(json("{'ok':true}"), 9).isNull("value"));
    JSONObject missingOk = UiPolicy.toPageReply(json("{'value':5}"), 9);
    assertFalse(missingOk.has("value"));
    assertEquals("android-ui-command-failed", missingOk.getString("code"));
    // Channels not on the page's list are dropped, and a missing payload becomes an explicit null.
    assertNull(UiPolicy.toPageEvent(json("{'channel':'secret:channel','payload':1}")));
    assertTrue(UiPolicy.toPageEvent(json("{'channel':'activity:changed'}")).isNull("payload"));
  }

  @Test
  public void eventBufferDropsOldestLogFirstAndKeepsNewestSnapshot() throws Exception {
    UiEventBuffer buffer = new UiEventBuffer();
    String other = "attackProtection:newAttack";
    // 500 events fill the buffer, with the single bot:log entry at n = 2.
    for (int n = 0; n < 500; n++) {
      buffer.add(json("{'channel':'" + (n == 2 ? "bot:log" : other) + "','n':" + n + "}"));
    }
    buffer.add(json("{'channel':'" + other + "','n':500}")); // drops log 2, not the older event 0
    buffer.add(json("{'channel':'" + other + "','n':501}")); // no log left: drops event 0
    List<JSONObject> drained = buffer.drain();
    // After 502 adds the buffer still holds 500. Events 0 and 2 were dropped, so the drain starts
    // 1, 3.
    assertEquals(500, drained.size());
    assertEquals(1, drained.get(0).getInt("n"));
    assertEquals(3, drained.get(1).getInt("n"));
    // A newer activity:changed snapshot replaces the older one and goes at the end, after the log
    // kept between them, giving [2, 3].
    buffer.add(json("{'channel':'activity:changed','n':1}"));
    buffer.add(json("{'channel':'bot:log','n':2}"));
    buffer.add(json("{'channel':'activity:changed','n':3}"));
    assertEquals("[2, 3]", buffer.drain().stream().map(e -> e.optInt("n")).toList().toString());
  }
}
