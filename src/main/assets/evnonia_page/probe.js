// EVNONIA input probe script: lists received events on screen, newest first.
(function () {
  "use strict";
  var list = document.getElementById("events");

  function add(event) {
    var item = document.createElement("li");
    var at = event.changedTouches ? event.changedTouches[0] : event;
    item.textContent = event.type + (at && at.clientX !== undefined ? " x=" + Math.round(at.clientX) + " y=" + Math.round(at.clientY) : "")
      + (event.key !== undefined ? " key=" + event.key : "") + (event.data != null ? " data=" + event.data : "");
    list.insertBefore(item, list.firstChild);
  }

  ["touchstart", "touchmove", "touchend", "touchcancel", "pointerdown", "pointerup", "click"].forEach(function (type) {
    document.getElementById("area").addEventListener(type, add, { passive: true });
  });
  ["keydown", "keyup", "input"].forEach(function (type) {
    document.addEventListener(type, add);
  });
})();
