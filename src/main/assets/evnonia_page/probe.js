// EVNONIA input probe script: lists received events on screen (newest first, last 100 kept).
(function () {
  "use strict";
  var MAX_ITEMS = 100;
  var list = document.getElementById("events");
  var area = document.getElementById("area");
  var field = document.getElementById("field");

  function round(n) {
    return Math.round(n * 10) / 10;
  }

  function add(text) {
    var item = document.createElement("li");
    item.textContent = new Date().toISOString().slice(11, 23) + " " + text;
    list.insertBefore(item, list.firstChild);
    while (list.childNodes.length > MAX_ITEMS) {
      list.removeChild(list.lastChild);
    }
  }

  function onTouch(event) {
    var touch = event.changedTouches && event.changedTouches[0];
    add(event.type + (touch ? " x=" + round(touch.clientX) + " y=" + round(touch.clientY) : "")
      + " touches=" + event.touches.length);
  }

  function onPointer(event) {
    add(event.type + " " + event.pointerType + " x=" + round(event.clientX)
      + " y=" + round(event.clientY));
  }

  function onMouse(event) {
    add(event.type + " x=" + round(event.clientX) + " y=" + round(event.clientY));
  }

  function onKey(event) {
    add(event.type + " key=" + JSON.stringify(event.key) + " code=" + event.code
      + (event.repeat ? " repeat" : ""));
  }

  function onInput(event) {
    add(event.type + " " + (event.inputType || "") + " data=" + JSON.stringify(event.data)
      + " value=" + JSON.stringify(field.value));
  }

  ["touchstart", "touchmove", "touchend", "touchcancel"].forEach(function (type) {
    area.addEventListener(type, onTouch, { passive: true });
  });
  ["pointerdown", "pointermove", "pointerup", "pointercancel"].forEach(function (type) {
    area.addEventListener(type, onPointer);
  });
  area.addEventListener("click", onMouse);
  ["keydown", "keyup"].forEach(function (type) {
    document.addEventListener(type, onKey);
  });
  ["beforeinput", "input"].forEach(function (type) {
    field.addEventListener(type, onInput);
  });
  document.getElementById("clear").addEventListener("click", function () {
    list.textContent = "";
  });
})();
