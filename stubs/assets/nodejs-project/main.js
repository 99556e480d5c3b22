// Plain stand-in for the app's Node core (bot, licence client, logs), not the real core; its licence server stand-in always refuses.
'use strict';

const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const readline = require('readline');

const DATA_DIR = path.join(__dirname, 'data');
const LOGIN_FILE = path.join(DATA_DIR, 'game-login.json');
const LICENCE_FILE = path.join(DATA_DIR, 'licence-state.json');
const GATE = { allowed: false, code: 'licence-not-activated' }; // no activation path: always refused

let manifest = {};
try { manifest = JSON.parse(fs.readFileSync(path.join(__dirname, 'bundle-manifest.json'), 'utf8')); } catch (e) { /* none */ }
const modules = Array.isArray(manifest.modules) ? manifest.modules.filter((m) => typeof m === 'string') : [];
const logRing = [];
const pending = new Map(); // req id -> resolve
let nextReqId = 1;
let dataKey = null; // 32 bytes once licensing-init has brought it
let initSeen = null; // resolves on the first licensing-init
const initDone = new Promise((resolve) => { initSeen = resolve; });
let runtimeState = 'stopped';

const send = (message) => process.stdout.write(JSON.stringify(message) + '\n');
const bound = (value, max) => String(value == null ? '' : value).replace(/[\u0000-\u001f\u007f]/g, ' ').slice(0, max);
const failText = (reply) => bound(reply.code || reply.error || 'failed', 80);

function log(text) {
  const line = new Date().toTimeString().slice(0, 8) + ' ' + bound(text, 300);
  logRing.push(line);
  if (logRing.length > 200) logRing.shift();
  send({ type: 'ui', kind: 'event', channel: 'bot:log', payload: { line } });
}

// A request to the page host; resolves with its res frame, or a timeout failure.
function req(cmd, fields, timeoutMs = 10000) {
  const id = nextReqId++;
  return new Promise((resolve) => {
    const timer = setTimeout(() => pending.delete(id) && resolve({ ok: false, error: 'timeout' }), timeoutMs);
    pending.set(id, (reply) => { clearTimeout(timer); resolve(reply); });
    send(Object.assign({}, fields, { type: 'req', id, cmd }));
  });
}

function onRes(message) {
  const done = pending.get(message.id);
  log('page res ' + bound(message.id, 20) + ': ' + (!done ? 'unknown id, ignored' : message.ok === true ? 'ok' : 'FAIL ' + failText(message)));
  if (done) {
    pending.delete(message.id);
    done(message);
  }
}

function seal(key, value) {
  const iv = crypto.randomBytes(12);
  const cipher = crypto.createCipheriv('aes-256-gcm', key, iv);
  const data = Buffer.concat([cipher.update(JSON.stringify(value), 'utf8'), cipher.final()]);
  return { iv: iv.toString('base64'), tag: cipher.getAuthTag().toString('base64'), data: data.toString('base64') };
}

function open(key, sealed) {
  const decipher = crypto.createDecipheriv('aes-256-gcm', key, Buffer.from(sealed.iv, 'base64'));
  decipher.setAuthTag(Buffer.from(sealed.tag, 'base64'));
  return JSON.parse(Buffer.concat([decipher.update(Buffer.from(sealed.data, 'base64')), decipher.final()]).toString('utf8'));
}

function loginStatus() {
  const saved = fs.existsSync(LOGIN_FILE);
  let readable = false;
  try {
    readable = !!dataKey && typeof open(dataKey, JSON.parse(fs.readFileSync(LOGIN_FILE, 'utf8'))).password === 'string';
  } catch (e) { /* unreadable under this key */ }
  return { saved, savedUnreadable: saved && !readable };
}

function writePrivate(file, value) {
  fs.mkdirSync(DATA_DIR, { recursive: true });
  fs.writeFileSync(file, JSON.stringify(value), { mode: 0o600 });
}

function gameLogin(name, p) {
  let code = null;
  if (name === 'game-login-clear') {
    fs.rmSync(LOGIN_FILE, { force: true });
  } else if (name === 'game-login-set') {
    if (!p || typeof p.username !== 'string' || !p.username || typeof p.password !== 'string' || !p.password) code = 'game-login-field-empty';
    else if (!dataKey) code = 'secure-storage-unavailable';
    else writePrivate(LOGIN_FILE, seal(dataKey, { username: p.username, password: p.password }));
  }
  log(name + ': ' + (code || 'ok'));
  send({ type: 'runtime', kind: 'game-login', ok: !code, ...(code && { code }), status: loginStatus() });
}

function licensingInit(message) {
  const storage = message.secureStorage || {};
  log('licensing init: device model "' + bound((message.device || {}).model, 80) + '"');
  if (storage.available !== true) {
    dataKey = null;
    initSeen();
    return send({ type: 'licensing', kind: 'init', ok: true, secureStorageAvailable: false,
      secureStorageCode: bound(storage.code || 'secure-storage-unavailable', 64) });
  }
  const key = Buffer.from(typeof storage.key === 'string' ? storage.key : '', 'base64');
  dataKey = key.length === 32 ? key : null;
  initSeen();
  if (!dataKey) {
    log('licensing init: data key invalid (' + key.length + ' bytes)');
    return send({ type: 'licensing', kind: 'init', ok: false, code: 'licensing-key-invalid' });
  }
  if (!fs.existsSync(LICENCE_FILE)) writePrivate(LICENCE_FILE, { installationId: crypto.randomUUID() });
  log('licensing init: data key received (32 bytes)');
  send({ type: 'licensing', kind: 'init', ok: true, secureStorageAvailable: true, secureStorageCode: 'secure-storage-available' });
}

async function selfcheck() {
  const nodeOk = Number(process.versions.node.split('.')[0]) >= 18;
  const lines = ['node ' + process.version + ': ' + (nodeOk ? 'ok' : 'FAIL needs 18 or newer')];
  const [, page] = await Promise.all([Promise.race([initDone, new Promise((r) => setTimeout(r, 3000))]), req('bg-state', {}, 5000)]);
  const keyOk = !!dataKey;
  lines.push('data key: ' + (keyOk ? '32 bytes, ok' : 'FAIL not available'));
  const pageOk = page.ok === true;
  lines.push('page host: ' + (pageOk ? 'bg-state answered (visible ' + bound((page.state || {}).visible, 10) + ')' : 'FAIL ' + failText(page)));
  const pass = nodeOk && keyOk && pageOk;
  log('selfcheck: ' + (pass ? 'PASS' : 'FAIL'));
  send({ type: 'report', kind: 'selfcheck', pass, lines });
}

async function inputProbe() {
  const viewport = { width: 400, height: 400 };
  const steps = [['open-probe', 'open-probe', {}], ['bg-state', 'bg-state', {}],
    ['touch down', 'touch', { action: 'down', x: 50, y: 50, viewport }], ['touch up', 'touch', { action: 'up', x: 50, y: 50, viewport }],
    ['key', 'key', { key: 'a' }], ['text', 'text', { text: 'b' }]];
  const lines = [];
  let pass = true;
  for (const [label, cmd, fields] of steps) {
    const reply = await req(cmd, fields);
    pass = pass && reply.ok === true;
    lines.push(label + ': ' + (reply.ok === true ? 'ok' : 'FAIL ' + failText(reply)));
  }
  log('input probe: ' + (pass ? 'PASS' : 'FAIL'));
  send({ type: 'report', kind: 'input-probe', pass, lines });
}

function logBundle(p) {
  const head = ['log bundle, version ' + bound(manifest.versionName, 40) + ' build ' + bound(manifest.buildId, 40) + ', node ' + process.version];
  for (const field of ['sdkInt', 'release', 'manufacturer', 'model']) head.push(field + ': ' + bound((p || {})[field], 80));
  send({ type: 'log-bundle', ok: true, text: head.concat('--- log ---', logRing).join('\n') + '\n' });
}

function uiCall(message) {
  const reply = { type: 'ui', kind: 'reply', requestId: message.requestId, ok: true };
  if (message.method === 'appStatus') {
    reply.value = { nodeVersion: process.version, runtime: { state: runtimeState }, licence: GATE, login: loginStatus(), dataKey: !!dataKey };
  } else if (message.method === 'recentLog') {
    reply.value = logRing.slice(-50);
  } else {
    log('ui call: unknown method "' + bound(message.method, 64) + '"');
    Object.assign(reply, { ok: false, code: 'ui-method-unknown' });
  }
  send(reply);
}

function onCommand(message) {
  const name = String(message.name);
  if (name !== 'ui-call') log('command ' + bound(name, 40));
  switch (name) {
    case 'selfcheck': return void selfcheck();
    case 'runtime-status':
      return send({ type: 'runtime', kind: 'status', status: { state: runtimeState, armed: false, moduleWorkerAllowlist: modules, pagePower: { idledByPolicy: false } } });
    case 'runtime-start':
      log('runtime start: refused by licence gate (' + GATE.code + ')');
      return send({ type: 'runtime', kind: 'start', ok: false, code: GATE.code });
    case 'runtime-stop':
      runtimeState = 'stopped';
      return send({ type: 'runtime', kind: 'stop', ok: true });
    case 'game-login-set': case 'game-login-clear': case 'game-login-status': return gameLogin(name, message.payload);
    case 'licensing-init': return licensingInit(message);
    case 'licensing-gate': return send({ type: 'licensing', kind: 'gate', ok: true, gate: GATE });
    case 'licensing-reset':
      fs.rmSync(LICENCE_FILE, { force: true });
      return send({ type: 'licensing', kind: 'reset', ok: true });
    case 'log-bundle': return logBundle(message.payload);
    case 'ui-call': return uiCall(message);
    case 'input-probe': return void inputProbe();
    default: log('unknown command, ignored');
  }
}

readline.createInterface({ input: process.stdin, terminal: false }).on('line', (line) => {
  let message = null;
  try { message = JSON.parse(line); } catch (e) { /* below */ }
  if (!message || typeof message !== 'object') return log('bad line from host');
  if (message.type === 'command') onCommand(message);
  else if (message.type === 'res') onRes(message);
  else if (message.type === 'event') log('page event ' + bound(message.name, 40) + ' ' + bound(message.url || message.code || '', 120).split(/[?#]/)[0]);
}).on('close', () => process.exit(0));
send({ type: 'ready', nodeVersion: process.version });
log('stand-in core started, node ' + process.version + ', modules ' + modules.join(', '));
