// EVNONIA page bridge content script: evaluates host expressions in the content-script world.
(function () {
  "use strict";
  const port = browser.runtime.connectNative("evnonia");
  const answer = (id, json) => port.postMessage({ id: id, json: json, world: "content" });

  port.onMessage.addListener((message) => {
    if (!message || !Number.isInteger(message.id)) {
      return;
    }
    // Indirect eval runs in this script's global scope; a promise result is awaited.
    Promise.resolve()
      .then(() => (0, eval)(String(message.spec && message.spec.expression)))
      .then((result) => answer(message.id, JSON.stringify(result) || "null"))
      .catch((error) => answer(message.id, JSON.stringify({ error: String(error && error.message) })));
  });
  port.postMessage({ hello: true, url: location.href });
})();
