// EVNONIA screen shim: defines window.travianApp on top of the evnoniaUiBridge message channel.
(function () {
  "use strict";
  var bridge = window.evnoniaUiBridge;
  if (window.travianApp || !bridge) {
    return;
  }
  var nextId = 1;
  var pending = new Map();
  var listeners = { "bot:log": [], "activity:changed": [], "attackProtection:newAttack": [] };

  function failure(code) {
    var error = new Error(code);
    error.code = code;
    return error;
  }

  bridge.addEventListener("message", function (event) {
    var message;
    try {
      message = JSON.parse(event.data);
    } catch (e) {
      return;
    }
    if (message && message.kind === "reply" && pending.has(message.id)) {
      var waiting = pending.get(message.id);
      pending.delete(message.id);
      if (message.ok === true) {
        waiting.resolve(message.value);
      } else {
        waiting.reject(failure(String(message.code || "call-failed")));
      }
    } else if (message && message.kind === "event" && listeners.hasOwnProperty(message.channel)) {
      listeners[message.channel].forEach(function (listener) {
        try {
          listener(message.payload);
        } catch (e) {
          // One failing listener must not stop the others.
        }
      });
    }
  });

  window.travianApp = Object.freeze({
    call: function (method) {
      var id = nextId++;
      var args = Array.prototype.slice.call(arguments, 1);
      return new Promise(function (resolve, reject) {
        pending.set(id, { resolve: resolve, reject: reject });
        bridge.postMessage(JSON.stringify({ kind: "call", id: id, method: method, args: args }));
      });
    },
    on: function (channel, listener) {
      if (listeners.hasOwnProperty(channel)) {
        listeners[channel].push(listener);
      }
    }
  });

  // Said once the page scripts have registered their listeners; the app then flushes buffered events.
  window.addEventListener("load", function () {
    bridge.postMessage(JSON.stringify({ kind: "hello" }));
  }, { once: true });
})();
