// Stand-in for the bank's server and for the SMS gateway that receives the device-binding SMS.
// Not the real service: a small Node.js server on 127.0.0.1 that serves only the paths the library
// calls (helper/ServiceNames.kt and PartnerLibrary.kt), keeping its users, sessions and bindings in
// memory. Settings (port, users by token, theme colours) come from the JSON file given as the first
// argument, stubs/bank-server.json by default; PORT overrides the port.
//   node stubs/bank-server.js [settings.json]
// The SMS gateway: POST /sms/inbox {"text": "CGFWT <device_auth>"} completes that binding.
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const settings = JSON.parse(fs.readFileSync(process.argv[2] || path.join(__dirname, 'bank-server.json'), 'utf8'));
const port = Number(process.env.PORT || settings.port);
const sessions = new Map();   // session id -> user
const bindings = [];          // {device_id, device_auth, user_id, partner, device_uuid, status}
const firebaseTokens = new Map();
const keys = crypto.generateKeyPairSync('rsa', { modulusLength: 2048 });
const keyExpiry = new Date(Date.now() + 24 * 60 * 60 * 1000).toISOString().replace('T', ' ').slice(0, 19);

const danger = (status, code, message) => [status, { code, type: 'danger', message }];

function sessionOf(req) {
  const match = /(?:^|;\s*)sid=([^;]+)/.exec(req.headers.cookie || '');
  return match && sessions.has(match[1]) ? { id: match[1], user: sessions.get(match[1]) } : null;
}

function route(req, url, body) {
  const session = sessionOf(req);
  const needSession = () => danger(401, 'SESSION_REQUIRED', 'Please log in again');
  let m;
  if (req.method === 'POST' && url.pathname === '/api/user/token') {
    const user = settings.users[body.token];
    if (!user) return danger(401, 'USER_LOGIN_FAILURE', 'Invalid token');
    const id = crypto.randomBytes(16).toString('hex');
    sessions.set(id, user);
    return [200, { code: 'USER_LOGIN_SUCCESS', user_id: user.user_id }, `sid=${id}; Path=/; HttpOnly`];
  }
  if (req.method === 'GET' && url.pathname === '/api/user/logged_in') {
    return [200, session ? { logged_in: true, user_id: session.user.user_id } : { logged_in: false }];
  }
  if (req.method === 'GET' && url.pathname === '/api/user/logout') {
    if (!session) return needSession();
    sessions.delete(session.id);
    return [200, { code: 'USER_LOGOUT_SUCCESS' }, 'sid=; Path=/; Max-Age=0'];
  }
  if (req.method === 'GET' && url.pathname === '/api/themes') return [200, settings.theme];
  if (req.method === 'POST' && url.pathname === '/api/global/update/firebase') {
    if (!body.device_id || !body.token) return danger(400, 'INVALID_REQUEST', 'device_id and token are required');
    firebaseTokens.set(body.device_id, body.token);
    return [200, { success: true }];
  }
  if (req.method === 'GET' && url.pathname === '/api/global/time') return [200, { time: Date.now() }];
  if (req.method === 'GET' && url.pathname === '/api/network/keys') {
    return [200, { web: { public_key: keys.publicKey.export({ type: 'spki', format: 'pem' }), expiry: keyExpiry } }];
  }
  if ((m = /^\/api\/banking\/([^/]+)\/onboarding\/next$/.exec(url.pathname)) && req.method === 'GET') {
    if (!session) return needSession();
    const done = (session.user.onboarded || []).includes(m[1]);
    return [200, { path: `/banking/${m[1]}/onboarding/${done ? 'success' : 'phone/input'}` }];
  }
  if ((m = /^\/api\/device\/([^/]+)\/bind$/.exec(url.pathname))) {
    if (!session) return needSession();
    const partner = m[1];
    const mine = bindings.filter((b) => b.user_id === session.user.user_id && b.partner === partner);
    if (req.method === 'POST') {
      const binding = {
        device_id: bindings.length + 1, device_auth: crypto.randomBytes(6).toString('hex').toUpperCase(),
        user_id: session.user.user_id, partner, device_uuid: body.device_uuid, status: 'PENDING',
      };
      bindings.push(binding);
      return [200, { device_id: binding.device_id, device_auth: binding.device_auth }];
    }
    if (req.method === 'GET') {
      const latest = mine[mine.length - 1];
      return latest ? [200, { status: latest.status }] : danger(404, 'DEVICE_BINDING_NOT_FOUND', 'No binding started');
    }
    if (req.method === 'DELETE') {
      const binding = mine.find((b) => b.device_id === body.device_id);
      if (!binding) return danger(404, 'DEVICE_BINDING_NOT_FOUND', 'No such binding');
      binding.status = 'FAILURE';
      return [200, { device_binding_status: 'FAILURE' }];
    }
  }
  if ((m = /^\/api\/device\/([^/]+)\/session$/.exec(url.pathname)) && req.method === 'POST') {
    if (!session) return needSession();
    const bound = bindings.some((b) => b.user_id === session.user.user_id && b.partner === m[1]
      && b.device_uuid === body.device_uuid && b.status === 'SUCCESS');
    return [200, bound ? { code: 'DEVICE_BINDED_SESSION_SUCCESS' }
      : { code: 'DEVICE_BINDED_SESSION_FAILURE', message: 'This device is not bound' }];
  }
  if (req.method === 'POST' && url.pathname === '/sms/inbox') {
    const code = /^CGFWT (\S+)$/.exec((body.text || '').trim());
    const binding = code && bindings.find((b) => b.device_auth === code[1] && b.status === 'PENDING');
    if (!binding) return danger(404, 'SMS_NOT_MATCHED', 'No pending binding for this SMS');
    binding.status = 'SUCCESS';
    return [200, { received: true, device_id: binding.device_id }];
  }
  return danger(404, 'NOT_FOUND', `No route for ${req.method} ${url.pathname}`);
}

http.createServer((req, res) => {
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    let body = {};
    try { body = raw ? JSON.parse(raw) : {}; } catch (e) { body = {}; }
    const [status, answer, cookie] = route(req, new URL(req.url, 'http://127.0.0.1'), body);
    const headers = { 'Content-Type': 'application/json' };
    if (cookie) headers['Set-Cookie'] = cookie;
    res.writeHead(status, headers);
    res.end(JSON.stringify(answer));
    console.log(`${req.method} ${req.url} -> ${status}`);
  });
}).listen(port, '127.0.0.1', () => console.log(`bank stand-in on http://127.0.0.1:${port}`));
