// EVNONIA page bridge content script: evaluates host expressions in the content-script world.
(function () {
  "use strict";
  const port = browser.runtime.connectNative("evnonia");

  function answer(id, json) {
    try {
      port.postMessage({ id: id, json: json, world: "content" });
    } catch (e) {
      // The port is gone; the host fails the request itself.
    }
  }

  function answerError(id, error) {
    const message = error && error.message !== undefined ? error.message : error;
    answer(id, JSON.stringify({ error: String(message) }));
  }

  port.onMessage.addListener((message) => {
    if (!message || typeof message !== "object" || !Number.isInteger(message.id)) {
      return;
    }
    const id = message.id;
    const spec = message.spec;
    if (!spec || typeof spec.expression !== "string") {
      answerError(id, "spec.expression must be a string");
      return;
    }
    // Indirect eval runs the expression in this content script's global scope.
    // A promise result is awaited before it is answered.
    Promise.resolve()
      .then(() => (0, eval)(spec.expression))
      .then((result) => {
        const json = JSON.stringify(result);
        answer(id, json === undefined ? "null" : json);
      })
      .catch((error) => answerError(id, error));
  });

  port.postMessage({ hello: true, url: location.href });
})();
