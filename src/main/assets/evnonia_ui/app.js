// EVNONIA screen logic: shows appStatus, the recent log and live bot:log lines.
(function () {
  "use strict";
  var log = document.getElementById("log");
  var status = document.getElementById("status");

  function addLine(line) {
    var item = document.createElement("li");
    item.textContent = String(line);
    log.appendChild(item);
    while (log.childNodes.length > 200) {
      log.removeChild(log.firstChild);
    }
  }

  function failed(error) {
    status.textContent = "Failed: " + String((error && error.code) || error);
  }

  function refresh() {
    travianApp.call("appStatus").then(function (value) {
      status.textContent = JSON.stringify(value, null, 2);
    }, failed);
  }

  if (!window.travianApp) {
    failed({ code: "bridge-missing" });
    return;
  }
  travianApp.on("bot:log", function (payload) {
    if (payload && payload.line != null) {
      addLine(payload.line);
    }
  });
  document.getElementById("refresh").addEventListener("click", refresh);
  refresh();
  travianApp.call("recentLog").then(function (value) {
    // Lines pushed while the request was in flight stay after the recent ones.
    var live = log.firstChild;
    (Array.isArray(value) ? value : []).forEach(function (line) {
      var item = document.createElement("li");
      item.textContent = String(line);
      log.insertBefore(item, live);
    });
  }, failed);
})();
