// Stand-in for the outside services, for running the program on Linux. One process serves:
//  - the config API, GET /api/v1/config?code&device, on $API (plain HTTP): codes from codes.json
//    (read on every request); unknown → 404, disabled → 403, bound to another device → 409 (the
//    first device to ask binds the code), over 10 requests a minute from one device → 429, else
//    200 with {name, revision, vless, xhttp}, the revision a digest of the code's record;
//  - the log upload, POST /api/v1/diag?code&device, kept as <state>/diag/<code>_<n>.txt;
//  - the tunnel's far end: plain HTTP on every transport port of codes.json, on 127.0.0.1,
//    where GET /ip answers the address the request came from;
//  - the fallback: the same config API over TLS on port 443 of $FALLBACK, with the PKCS12
//    key store $PFX (password $PFX_PASS) that the start makes.
const http = require('http');
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const env = (k, d) => process.env[k] || d;
const CODES = env('CODES', path.join(__dirname, 'codes.json'));
const STATE = env('STATE', '/tmp/planb-stub');
const [API_HOST, API_PORT] = env('API', '127.0.0.1:8780').split(':');
const FALLBACK = env('FALLBACK', '127.0.0.3');
const FAR_HOST = '127.0.0.1';
const PER_MINUTE = 10;

fs.mkdirSync(path.join(STATE, 'diag'), { recursive: true });
const bindingsFile = path.join(STATE, 'bindings.json');
const readJson = (f, d) => { try { return JSON.parse(fs.readFileSync(f, 'utf8')); } catch (e) { return d; } };
const asked = new Map(); // device → times of its requests in the last minute

function send(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

function config(q, res) {
  const code = (q.get('code') || '').toUpperCase();
  const device = q.get('device') || '';
  const now = Date.now();
  const times = (asked.get(device) || []).filter((t) => now - t < 60_000);
  times.push(now);
  asked.set(device, times);
  if (times.length > PER_MINUTE) return send(res, 429, { error: 'too often' });
  const record = readJson(CODES, {})[code];
  if (!record) return send(res, 404, { error: 'no such code' });
  if (record.state === 'disabled') return send(res, 403, { error: 'disabled' });
  const bindings = readJson(bindingsFile, {});
  if (bindings[code] && bindings[code] !== device) return send(res, 409, { error: 'in use' });
  if (!bindings[code]) {
    bindings[code] = device;
    fs.writeFileSync(bindingsFile, JSON.stringify(bindings, null, 2));
  }
  const revision = crypto.createHash('sha256').update(JSON.stringify(record)).digest('hex').slice(0, 12);
  send(res, 200, { name: record.name, revision, vless: record.vless || null, xhttp: record.xhttp || null });
}

function diag(q, req, res) {
  const code = (q.get('code') || '').toUpperCase().replace(/[^A-Z0-9-]/g, '');
  if (!code) return send(res, 400, { error: 'no code' });
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const dir = path.join(STATE, 'diag');
    const n = fs.readdirSync(dir).filter((f) => f.startsWith(code + '_')).length + 1;
    const id = `${code}_${n}.txt`;
    fs.writeFileSync(path.join(dir, id), Buffer.concat(chunks));
    console.log(`log ${id}: ${Buffer.concat(chunks).length} bytes`);
    send(res, 200, { id });
  });
}

function api(req, res) {
  const url = new URL(req.url, 'http://stub');
  console.log(`${req.method} ${url.pathname} code=${url.searchParams.get('code')}`);
  if (req.method === 'GET' && url.pathname === '/api/v1/config') return config(url.searchParams, res);
  if (req.method === 'POST' && url.pathname === '/api/v1/diag') return diag(url.searchParams, req, res);
  send(res, 404, { error: 'not found' });
}

http.createServer(api).listen(+API_PORT, API_HOST, () => console.log(`api on ${API_HOST}:${API_PORT}`));

if (process.env.PFX) {
  const tls = { pfx: fs.readFileSync(process.env.PFX), passphrase: env('PFX_PASS', '') };
  https.createServer(tls, api).listen(443, FALLBACK, () => console.log(`fallback api on ${FALLBACK}:443`));
}

// The far end of every transport port that codes.json names.
const ports = new Set();
for (const r of Object.values(readJson(CODES, {}))) {
  if (r.vless && r.vless.port) ports.add(r.vless.port);
  if (r.xhttp) [r.xhttp.port, ...(r.xhttp.ports || [])].filter(Boolean).forEach((p) => ports.add(p));
}
for (const port of ports) {
  http.createServer((req, res) => {
    if (new URL(req.url, 'http://stub').pathname !== '/ip') return send(res, 404, { error: 'not found' });
    const from = req.socket.remoteAddress.replace(/^::ffff:/, '');
    res.writeHead(200, { 'Content-Type': 'text/plain', 'Content-Length': Buffer.byteLength(from) });
    res.end(from);
  }).listen(port, FAR_HOST, () => console.log(`far end on ${FAR_HOST}:${port}`));
}
