// EVNONIA screen logic: shows appStatus, the recent log and live bot:log lines.
(function () {
  "use strict";
  var MAX_LINES = 200;
  var lines = [];

  function byId(id) {
    return document.getElementById(id);
  }

  function show(id, text) {
    byId(id).textContent = text;
  }

  function showError(id, error) {
    var element = byId(id);
    if (error) {
      element.textContent = "Failed: " + String((error && error.code) || error);
      element.hidden = false;
    } else {
      element.textContent = "";
      element.hidden = true;
    }
  }

  function text(value) {
    return value === undefined || value === null || value === "" ? "-" : String(value);
  }

  function renderStatus(value) {
    var status = value || {};
    var runtime = status.runtime || {};
    var licence = status.licence || {};
    var login = status.login || {};
    show("node-version", text(status.nodeVersion));
    show("runtime-state", text(runtime.state));
    show("licence", licence.allowed === true ? "allowed"
      : "not allowed" + (licence.code ? " (" + licence.code + ")" : ""));
    show("login", login.savedUnreadable === true ? "saved, but unreadable"
      : login.saved === true ? "saved" : "not saved");
    show("data-key", text(status.dataKey));
  }

  function renderLog() {
    var list = byId("log");
    list.textContent = "";
    lines.forEach(function (line) {
      var item = document.createElement("li");
      item.textContent = line;
      list.appendChild(item);
    });
  }

  function trim() {
    if (lines.length > MAX_LINES) {
      lines = lines.slice(lines.length - MAX_LINES);
    }
  }

  function refreshStatus() {
    return travianApp.call("appStatus").then(function (value) {
      showError("status-error", null);
      renderStatus(value);
    }, function (error) {
      showError("status-error", error);
    });
  }

  function loadRecentLog() {
    return travianApp.call("recentLog").then(function (value) {
      showError("log-error", null);
      var recent = Array.isArray(value) ? value.map(String) : [];
      // Lines pushed while the request was in flight stay after the recent ones.
      lines = recent.concat(lines);
      trim();
      renderLog();
    }, function (error) {
      showError("log-error", error);
    });
  }

  function start() {
    if (!window.travianApp) {
      showError("status-error", { code: "bridge-missing" });
      return;
    }
    travianApp.on("bot:log", function (payload) {
      if (!payload || payload.line === undefined || payload.line === null) {
        return;
      }
      lines.push(String(payload.line));
      trim();
      renderLog();
    });
    byId("refresh").addEventListener("click", refreshStatus);
    refreshStatus();
    loadRecentLog();
  }

  start();
})();
