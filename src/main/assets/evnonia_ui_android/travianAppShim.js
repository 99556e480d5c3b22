// EVNONIA screen shim: defines window.travianApp on top of the evnoniaUiBridge message channel.
(function () {
  "use strict";
  if (window.travianApp) {
    return;
  }

  var CHANNELS = ["bot:log", "activity:changed", "attackProtection:newAttack"];
  var MAX_ARGS = 4;
  var bridge = window.evnoniaUiBridge;
  var hasBridge = !!bridge && typeof bridge.postMessage === "function";
  var nextId = 1;
  var pending = new Map();
  var listeners = new Map();
  CHANNELS.forEach(function (channel) {
    listeners.set(channel, new Set());
  });

  function failure(code) {
    var error = new Error(code);
    error.code = code;
    return error;
  }

  function onMessage(event) {
    var message;
    try {
      message = JSON.parse(event.data);
    } catch (e) {
      return;
    }
    if (!message || typeof message !== "object") {
      return;
    }
    if (message.kind === "reply") {
      var waiting = pending.get(message.id);
      if (!waiting) {
        return;
      }
      pending.delete(message.id);
      if (message.ok === true) {
        waiting.resolve(message.value);
      } else {
        waiting.reject(failure(String(message.code || "call-failed")));
      }
    } else if (message.kind === "event") {
      var set = listeners.get(message.channel);
      if (!set) {
        return;
      }
      Array.from(set).forEach(function (listener) {
        try {
          listener(message.payload);
        } catch (e) {
          // One failing listener must not stop the others.
        }
      });
    }
  }

  function call(method) {
    var args = Array.prototype.slice.call(arguments, 1);
    if (!hasBridge) {
      return Promise.reject(failure("bridge-missing"));
    }
    if (typeof method !== "string" || !/^[A-Za-z]{1,64}$/.test(method)) {
      return Promise.reject(failure("bad-method"));
    }
    if (args.length > MAX_ARGS) {
      return Promise.reject(failure("too-many-args"));
    }
    var id = nextId++;
    var text;
    try {
      text = JSON.stringify({ kind: "call", id: id, method: method, args: args });
    } catch (e) {
      return Promise.reject(failure("bad-args"));
    }
    return new Promise(function (resolve, reject) {
      pending.set(id, { resolve: resolve, reject: reject });
      try {
        bridge.postMessage(text);
      } catch (e) {
        pending.delete(id);
        reject(failure("bridge-missing"));
      }
    });
  }

  function on(channel, listener) {
    var set = listeners.get(channel);
    if (!set || typeof listener !== "function") {
      return function () {};
    }
    set.add(listener);
    return function () {
      set.delete(listener);
    };
  }

  Object.defineProperty(window, "travianApp", {
    value: Object.freeze({ call: call, on: on }),
    writable: false,
    configurable: false,
    enumerable: true
  });

  if (!hasBridge) {
    return;
  }
  if (typeof bridge.addEventListener === "function") {
    bridge.addEventListener("message", onMessage);
  } else {
    bridge.onmessage = onMessage;
  }

  // Said once the page scripts have registered their listeners; the app then flushes buffered events.
  var helloSent = false;
  function hello() {
    if (helloSent) {
      return;
    }
    helloSent = true;
    try {
      bridge.postMessage(JSON.stringify({ kind: "hello" }));
    } catch (e) {
      // Nothing to do: the bridge is gone.
    }
  }
  if (document.readyState === "complete") {
    hello();
  } else {
    window.addEventListener("load", hello, { once: true });
  }
})();
