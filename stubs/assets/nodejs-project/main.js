// Plain stand-in for the app's Node core (bot, licence client, logs), not the real core; its licence server stand-in always refuses.
'use strict';

const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const readline = require('readline');

const DATA_DIR = path.join(__dirname, 'data');
const LOGIN_FILE = path.join(DATA_DIR, 'game-login.json');
const LICENCE_FILE = path.join(DATA_DIR, 'licence-state.json');
const LOG_MAX = 200;
const REQ_TIMEOUT_MS = 10000;

const manifest = readManifest();
const logRing = [];
const pending = new Map(); // req id -> { resolve, timer }
let nextReqId = 1;
let dataKey = null; // Buffer of 32 bytes, or null
let initSeen = false; // a licensing-init has arrived
let initWaiters = [];
let runtimeState = 'stopped';
let probeBusy = false;

// ---- output and log -------------------------------------------------

function send(message) {
  process.stdout.write(JSON.stringify(message) + '\n');
}

function bound(value, max) {
  const text = value === undefined || value === null ? '' : String(value);
  const flat = text.replace(/[\u0000-\u001f\u007f]/g, ' ');
  return flat.length > max ? flat.slice(0, max) : flat;
}

function log(text) {
  const now = new Date();
  const hh = String(now.getHours()).padStart(2, '0');
  const mm = String(now.getMinutes()).padStart(2, '0');
  const ss = String(now.getSeconds()).padStart(2, '0');
  const line = hh + ':' + mm + ':' + ss + ' ' + bound(text, 300);
  logRing.push(line);
  if (logRing.length > LOG_MAX) logRing.splice(0, logRing.length - LOG_MAX);
  send({ type: 'ui', kind: 'event', channel: 'bot:log', payload: { line } });
}

function readManifest() {
  try {
    const parsed = JSON.parse(fs.readFileSync(path.join(__dirname, 'bundle-manifest.json'), 'utf8'));
    return parsed && typeof parsed === 'object' ? parsed : {};
  } catch (error) {
    return {};
  }
}

function manifestModules() {
  const list = Array.isArray(manifest.modules) ? manifest.modules : [];
  return list.filter((name) => typeof name === 'string');
}

// ---- requests to the page host --------------------------------------

function req(cmd, fields, timeoutMs = REQ_TIMEOUT_MS) {
  const id = nextReqId++;
  return new Promise((resolve) => {
    const timer = setTimeout(() => {
      pending.delete(id);
      resolve({ ok: false, error: 'timeout' });
    }, timeoutMs);
    pending.set(id, { resolve, timer });
    send(Object.assign({}, fields || {}, { type: 'req', id, cmd }));
  });
}

function onRes(message) {
  const id = message.id;
  const waiting = Number.isInteger(id) ? pending.get(id) : undefined;
  if (!waiting) {
    log('page res ' + bound(id, 20) + ': unknown id, ignored');
    return;
  }
  pending.delete(id);
  clearTimeout(waiting.timer);
  log('page res ' + id + ': ' + (message.ok === true ? 'ok' : 'FAIL ' + failText(message)));
  waiting.resolve(message);
}

function failText(reply) {
  return bound(reply.code || reply.error || 'failed', 80);
}

function onEvent(message) {
  let detail = '';
  if (typeof message.url === 'string' && message.url) detail += ' ' + message.url.split(/[?#]/)[0];
  if (typeof message.code === 'string') detail += ' ' + message.code;
  if (typeof message.success === 'boolean') detail += ' success ' + message.success;
  log('page event ' + bound(message.name, 40) + bound(detail, 160));
}

// ---- data key and sealed login --------------------------------------

function setInitSeen() {
  initSeen = true;
  const waiters = initWaiters;
  initWaiters = [];
  waiters.forEach((resolve) => resolve());
}

function waitForInit(ms) {
  if (initSeen) return Promise.resolve();
  return new Promise((resolve) => {
    initWaiters.push(resolve);
    setTimeout(resolve, ms);
  });
}

function seal(key, value) {
  const iv = crypto.randomBytes(12);
  const cipher = crypto.createCipheriv('aes-256-gcm', key, iv);
  const data = Buffer.concat([cipher.update(JSON.stringify(value), 'utf8'), cipher.final()]);
  return { v: 1, iv: iv.toString('base64'), tag: cipher.getAuthTag().toString('base64'), data: data.toString('base64') };
}

function open(key, sealed) {
  if (!sealed || sealed.v !== 1) throw new Error('bad sealed record');
  const decipher = crypto.createDecipheriv('aes-256-gcm', key, Buffer.from(sealed.iv, 'base64'));
  decipher.setAuthTag(Buffer.from(sealed.tag, 'base64'));
  const plain = Buffer.concat([decipher.update(Buffer.from(sealed.data, 'base64')), decipher.final()]);
  return JSON.parse(plain.toString('utf8'));
}

function loginStatus() {
  const saved = fs.existsSync(LOGIN_FILE);
  let readable = false;
  if (saved && dataKey) {
    try {
      const login = open(dataKey, JSON.parse(fs.readFileSync(LOGIN_FILE, 'utf8')));
      readable = typeof login.username === 'string' && typeof login.password === 'string';
    } catch (error) {
      readable = false;
    }
  }
  return { saved, savedUnreadable: saved && !readable };
}

function writePrivate(file, value) {
  fs.mkdirSync(DATA_DIR, { recursive: true });
  const temp = file + '.tmp';
  fs.writeFileSync(temp, JSON.stringify(value), { mode: 0o600 });
  fs.renameSync(temp, file);
}

function gameLoginSet(payload) {
  const p = payload && typeof payload === 'object' ? payload : {};
  const answer = (ok, code) => {
    const out = { type: 'runtime', kind: 'game-login', ok };
    if (code) out.code = code;
    out.status = loginStatus();
    send(out);
  };
  if (typeof p.username !== 'string' || !p.username || typeof p.password !== 'string' || !p.password) {
    log('game login: refused, a field is empty');
    return answer(false, 'game-login-field-empty');
  }
  if (!dataKey) {
    log('game login: refused, no data key');
    return answer(false, 'secure-storage-unavailable');
  }
  try {
    writePrivate(LOGIN_FILE, seal(dataKey, { username: p.username, password: p.password }));
  } catch (error) {
    log('game login: write failed (' + bound(error.code || 'error', 40) + ')');
    return answer(false, 'game-login-write-failed');
  }
  log('game login: saved (sealed)');
  answer(true);
}

function gameLoginClear() {
  try {
    fs.rmSync(LOGIN_FILE, { force: true });
  } catch (error) {
    log('game login: clear failed (' + bound(error.code || 'error', 40) + ')');
    send({ type: 'runtime', kind: 'game-login', ok: false, code: 'game-login-clear-failed', status: loginStatus() });
    return;
  }
  log('game login: cleared');
  send({ type: 'runtime', kind: 'game-login', ok: true, status: loginStatus() });
}

// ---- licensing ------------------------------------------------------

function licensingInit(message) {
  const storage = message.secureStorage && typeof message.secureStorage === 'object' ? message.secureStorage : {};
  const device = message.device && typeof message.device === 'object' ? message.device : {};
  log('licensing init: device model "' + bound(device.model, 80) + '"');
  if (storage.available !== true) {
    dataKey = null;
    const code = typeof storage.code === 'string' && storage.code ? bound(storage.code, 64) : 'secure-storage-unavailable';
    log('licensing init: secure storage unavailable (' + code + ')');
    setInitSeen();
    send({ type: 'licensing', kind: 'init', ok: true, secureStorageAvailable: false, secureStorageCode: code });
    return;
  }
  const text = typeof storage.key === 'string' ? storage.key : '';
  const key = /^[A-Za-z0-9+/]+={0,2}$/.test(text) ? Buffer.from(text, 'base64') : Buffer.alloc(0);
  if (key.length !== 32) {
    dataKey = null;
    log('licensing init: data key invalid (' + key.length + ' bytes)');
    setInitSeen();
    send({ type: 'licensing', kind: 'init', ok: false, code: 'licensing-key-invalid' });
    return;
  }
  dataKey = key;
  setInitSeen();
  try {
    if (!fs.existsSync(LICENCE_FILE)) {
      writePrivate(LICENCE_FILE, { installationId: crypto.randomUUID(), createdAt: new Date().toISOString() });
      log('licensing init: new installation state written');
    }
  } catch (error) {
    log('licensing init: state write failed (' + bound(error.code || 'error', 40) + ')');
    send({ type: 'licensing', kind: 'init', ok: false, code: 'licence-state-write-failed' });
    return;
  }
  log('licensing init: data key received (32 bytes)');
  send({ type: 'licensing', kind: 'init', ok: true, secureStorageAvailable: true, secureStorageCode: 'secure-storage-available' });
}

// The licence-server stand-in: it has no activation path and always refuses.
function licenceGate() {
  return { allowed: false, code: 'licence-not-activated' };
}

function licensingReset() {
  try {
    fs.rmSync(LICENCE_FILE, { force: true });
  } catch (error) {
    log('licensing reset: delete failed (' + bound(error.code || 'error', 40) + ')');
    send({ type: 'licensing', kind: 'reset', ok: false, code: 'licence-reset-failed' });
    return;
  }
  log('licensing reset: licence state deleted');
  send({ type: 'licensing', kind: 'reset', ok: true });
}

// ---- runtime --------------------------------------------------------

function runtimeStatus() {
  return { state: runtimeState, armed: false, moduleWorkerAllowlist: manifestModules(), pagePower: { idledByPolicy: false } };
}

function runtimeStart() {
  const gate = licenceGate();
  if (!gate.allowed) {
    log('runtime start: refused by licence gate (' + gate.code + ')');
    send({ type: 'runtime', kind: 'start', ok: false, code: gate.code });
    return;
  }
  runtimeState = 'running';
  log('runtime start: running');
  send({ type: 'runtime', kind: 'start', ok: true });
}

// ---- checks, probe, log bundle, ui calls ----------------------------

async function selfcheck() {
  const lines = [];
  const major = Number(process.versions.node.split('.')[0]);
  const nodeOk = major >= 18;
  lines.push('node ' + process.version + ': ' + (nodeOk ? 'ok' : 'FAIL needs 18 or newer'));
  const [, page] = await Promise.all([waitForInit(3000), req('bg-state', {}, 5000)]);
  const keyOk = !!dataKey && dataKey.length === 32;
  if (keyOk) lines.push('data key: 32 bytes, ok');
  else lines.push('data key: FAIL ' + (initSeen ? 'not available' : 'not received within 3 s'));
  const pageOk = !!page && page.ok === true;
  if (pageOk) {
    const visible = page.state && typeof page.state === 'object' ? page.state.visible : undefined;
    lines.push('page host: bg-state answered (visible ' + bound(visible, 10) + ')');
  } else {
    lines.push('page host: FAIL ' + failText(page || {}));
  }
  const pass = nodeOk && keyOk && pageOk;
  log('selfcheck: ' + (pass ? 'PASS' : 'FAIL'));
  send({ type: 'report', kind: 'selfcheck', pass, lines });
}

async function inputProbe() {
  if (probeBusy) {
    log('input probe: already running');
    send({ type: 'report', kind: 'input-probe', pass: false, lines: ['input-probe: FAIL busy'] });
    return;
  }
  probeBusy = true;
  const viewport = { width: 400, height: 400 };
  const steps = [
    ['open-probe', 'open-probe', {}],
    ['bg-state', 'bg-state', {}],
    ['touch down', 'touch', { action: 'down', x: 50, y: 50, viewport }],
    ['touch up', 'touch', { action: 'up', x: 50, y: 50, viewport }],
    ['key', 'key', { key: 'a' }],
    ['text', 'text', { text: 'b' }],
  ];
  const lines = [];
  let pass = true;
  for (const [label, cmd, fields] of steps) {
    const reply = await req(cmd, fields);
    const ok = reply.ok === true;
    pass = pass && ok;
    lines.push(label + ': ' + (ok ? 'ok' : 'FAIL ' + failText(reply)));
  }
  probeBusy = false;
  log('input probe: ' + (pass ? 'PASS' : 'FAIL'));
  send({ type: 'report', kind: 'input-probe', pass, lines });
}

function logBundle(payload) {
  const p = payload && typeof payload === 'object' ? payload : {};
  log('log bundle requested');
  const out = ['log bundle, version ' + bound(manifest.versionName, 40) + ' build ' + bound(manifest.buildId, 40) +
    ', node ' + process.version + ', ' + new Date().toISOString()];
  for (const field of ['sdkInt', 'release', 'manufacturer', 'model']) out.push(field + ': ' + bound(p[field], 80));
  out.push('--- log (' + logRing.length + ' lines) ---');
  const text = out.concat(logRing).join('\n');
  if (!text.trim()) {
    send({ type: 'log-bundle', ok: false, code: 'log-bundle-empty' });
    return;
  }
  send({ type: 'log-bundle', ok: true, text: text + '\n' });
}

function uiCall(message) {
  const requestId = message.requestId;
  const method = typeof message.method === 'string' ? message.method : '';
  if (method === 'appStatus') {
    const gate = licenceGate();
    const value = {
      nodeVersion: process.version,
      runtime: { state: runtimeState },
      licence: { allowed: false, code: gate.code },
      login: loginStatus(),
      dataKey: !!dataKey,
    };
    send({ type: 'ui', kind: 'reply', requestId, ok: true, value });
  } else if (method === 'recentLog') {
    send({ type: 'ui', kind: 'reply', requestId, ok: true, value: logRing.slice(-50) });
  } else {
    log('ui call: unknown method "' + bound(method, 64) + '"');
    send({ type: 'ui', kind: 'reply', requestId, ok: false, code: 'ui-method-unknown' });
  }
}

// ---- dispatch -------------------------------------------------------

function onCommand(message) {
  const name = typeof message.name === 'string' ? message.name : '';
  if (name !== 'ui-call') log('command ' + bound(name, 40));
  switch (name) {
    case 'selfcheck': return void selfcheck();
    case 'runtime-status': return send({ type: 'runtime', kind: 'status', status: runtimeStatus() });
    case 'runtime-start': return runtimeStart();
    case 'runtime-stop':
      runtimeState = 'stopped';
      return send({ type: 'runtime', kind: 'stop', ok: true });
    case 'game-login-set': return gameLoginSet(message.payload);
    case 'game-login-clear': return gameLoginClear();
    case 'game-login-status': return send({ type: 'runtime', kind: 'game-login', ok: true, status: loginStatus() });
    case 'licensing-init': return licensingInit(message);
    case 'licensing-gate': return send({ type: 'licensing', kind: 'gate', ok: true, gate: licenceGate() });
    case 'licensing-reset': return licensingReset();
    case 'log-bundle': return logBundle(message.payload);
    case 'ui-call': return uiCall(message);
    case 'input-probe': return void inputProbe();
    default: log('unknown command "' + bound(name, 40) + '", ignored');
  }
}

function onLine(line) {
  if (!line.trim()) return;
  let message;
  try {
    message = JSON.parse(line);
  } catch (error) {
    message = null;
  }
  if (!message || typeof message !== 'object' || Array.isArray(message)) {
    log('bad line from host');
    return;
  }
  if (message.type === 'command') onCommand(message);
  else if (message.type === 'res') onRes(message);
  else if (message.type === 'event') onEvent(message);
  else log('unknown message type "' + bound(message.type, 40) + '", ignored');
}

const input = readline.createInterface({ input: process.stdin, terminal: false });
input.on('line', onLine);
input.on('close', () => process.exit(0));
send({ type: 'ready', nodeVersion: process.version });
log('stand-in core started, node ' + process.version + ', modules ' + manifestModules().join(', '));
