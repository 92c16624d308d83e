#!/usr/bin/env python3
"""Stand-in for the app's account server (the real one can't be had here), standard library only.

Serves what ApiClient calls under http://127.0.0.1:PORT/user/api/: slide check, mailed codes (the
"mail" is a line on stdout), register, login with an image captcha after three failures, password
reset, me, nodes and android-version, plus the APK files in stubs/apk/. Users live in memory.
Plans (email -> expiry, unix seconds) come from plans.json, or the file given after the port.

    python3 stubs/server.py PORT [PLANS.json]
"""
import hashlib, json, os, secrets, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def load(path):
    with open(os.path.join(HERE, path)) as f:
        return json.load(f)


PLANS = load(sys.argv[2] if len(sys.argv) > 2 else 'plans.json')
NODES = load('nodes.json')
RELEASE = load('release.json')
users, tokens, slides, codes, fails, captchas = {}, {}, {}, {}, {}, {}
lock = threading.Lock()
# 3x5 digit bitmaps, row by row, for the captcha picture
FONT = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
        '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']


def png(text, scale=8):
    def dark(cx, cy):
        i, dx = divmod(cx - 1, 4)
        return 0 <= i < len(text) and dx < 3 and 1 <= cy <= 5 and FONT[int(text[i])][(cy - 1) * 3 + dx] == '1'
    w, h = (4 * len(text) + 1) * scale, 7 * scale
    raw = b''.join(b'\0' + bytes(40 if dark(x // scale, y // scale) else 235 for x in range(w)) for y in range(h))
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 0, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def digest(password, salt):
    return hashlib.pbkdf2_hmac('sha256', password.encode(), salt.encode(), 100_000).hex()


def email_of(b):
    return str(b.get('email', '')).strip().lower()


def password_error(b):
    if b.get('password') != b.get('password2'):
        return '两次输入的密码不一致'
    if len(str(b.get('password', ''))) < 6:
        return '密码至少 6 位'


def take_code(email, purpose, code):
    kept = codes.get((email, purpose))
    if not kept or kept[0] != code or kept[1] < time.time():
        return False
    del codes[(email, purpose)]
    return True


def set_password(email, password):
    salt = secrets.token_hex(8)
    users[email].update(salt=salt, hash=digest(password, salt))


def user_json(email):
    expire = PLANS.get(email)
    status = 'none' if expire is None else 'active' if expire > time.time() else 'expired'
    return {'username': email, 'balance': 0, 'used': 0, 'limit': 0, 'expire': expire and int(expire), 'status': status,
            'sub_url': ''}


def logged_in(email):
    token = secrets.token_hex(16)
    tokens[token] = email
    fails.pop(email, None)
    return {'ok': True, 'token': token, 'user': user_json(email)}


def slide(h, b):
    cid = secrets.token_hex(8)
    slides[cid] = time.time()
    return {'ok': True, 'cid': cid}


def send_code(h, b):
    email, purpose = email_of(b), b.get('purpose')
    issued = slides.pop(b.get('slide_id'), None)
    track = b.get('track') or []
    times = [p.get('t', 0) for p in track]
    if issued is None or time.time() - issued > 300:
        return {'ok': False, 'msg': '滑块验证已失效，请重试'}
    if (len(track) < 3 or max(p.get('x', 0) for p in track) < 0.95 or times != sorted(times)
            or not 150 <= b.get('duration_ms', 0) <= 60_000):
        return {'ok': False, 'msg': '滑块验证未通过'}
    if '@' not in email or purpose not in ('register', 'forgot'):
        return {'ok': False, 'msg': '请求无效'}
    if (purpose == 'register') == (email in users):
        return {'ok': False, 'msg': '该邮箱已注册' if email in users else '该邮箱未注册'}
    code = f'{secrets.randbelow(10 ** 6):06d}'
    codes[(email, purpose)] = (code, time.time() + 600)
    print(f'mail to {email}: {purpose} code {code}', flush=True)
    return {'ok': True, 'msg': '验证码已发送，请查收邮件'}


def register(h, b):
    email = email_of(b)
    err = password_error(b) or ('该邮箱已注册' if email in users else None)
    if err or not take_code(email, 'register', b.get('code')):
        return {'ok': False, 'err': err or '验证码错误或已过期'}
    users[email] = {'secret': secrets.token_hex(12)}
    set_password(email, b['password'])
    return logged_in(email)


def login(h, b):
    email = email_of(b)
    if fails.get(email, 0) >= 3:
        sid = b.get('', '')  # the client sends the captcha sid under this name
        if not sid or captchas.get(sid) != b.get('code'):
            return {'ok': False, 'err': '图形验证码错误', 'need_captcha': True}
        del captchas[sid]
    user = users.get(email)
    if not user or digest(str(b.get('password', '')), user['salt']) != user['hash']:
        fails[email] = fails.get(email, 0) + 1
        return {'ok': False, 'err': '邮箱或密码错误', 'need_captcha': fails[email] >= 3}
    return logged_in(email)


def captcha(h, q):
    code = f'{secrets.randbelow(10 ** 4):04d}'
    captchas[q.get('sid', '')] = code
    print(f'captcha {q.get("sid", "")}: {code}', flush=True)
    return png(code)


def forgot(h, b):
    email = email_of(b)
    err = password_error(b) or (None if email in users else '该邮箱未注册')
    if err or not take_code(email, 'forgot', b.get('code')):
        return {'ok': False, 'msg': err or '验证码错误或已过期'}
    set_password(email, b['password'])
    fails.pop(email, None)
    return {'ok': True, 'msg': '密码已重置，请登录'}


def session(h):
    return tokens.get(h.headers.get('Authorization', '').removeprefix('Bearer '))


def me(h, q):
    email = session(h)
    return {'ok': True, 'user': user_json(email)} if email else {'ok': False, 'reason': '登录已失效'}


def nodes(h, q):
    email = session(h)
    if not email:
        return {'ok': False, 'reason': '登录已失效，请重新登录'}
    if PLANS.get(email, 0) <= time.time():
        return {'ok': True, 'blocked': True, 'reason': '套餐已到期或未购买', 'nodes': []}
    secret = users[email]['secret']
    return {'ok': True, 'blocked': False, 'nodes': [
        dict(n, line=f"{n['protocol']}://{secret}@{n['host']}:{n['port']}?sni={n['host']}#{quote(n['name'])}")
        for n in NODES]}


def android_version(h, q):
    apks = {}
    for abi, name in RELEASE['apks'].items():
        path = os.path.join(HERE, 'apk', name)
        if os.path.isfile(path):
            with open(path, 'rb') as f:
                apks[abi] = {'url': f"http://{h.headers['Host']}/user/apk/{name}",
                             'sha256': hashlib.sha256(f.read()).hexdigest()}
    return dict(RELEASE, ok=True, apks=apks)


ROUTES = {('GET', 'slide'): slide, ('POST', 'send-code'): send_code, ('POST', 'register'): register,
          ('POST', 'login'): login, ('GET', 'captcha'): captcha, ('POST', 'forgot'): forgot,
          ('GET', 'me'): me, ('GET', 'nodes'): nodes, ('GET', 'android-version'): android_version}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, data, kind='application/json'):
        if kind == 'application/json':
            data = json.dumps(data, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlsplit(self.path)
        apk = os.path.join(HERE, 'apk', os.path.basename(url.path))
        if method == 'GET' and url.path.startswith('/user/apk/') and os.path.isfile(apk):
            with open(apk, 'rb') as f:
                return self.answer(200, f.read(), 'application/vnd.android.package-archive')
        handler = ROUTES.get((method, url.path.removeprefix('/user/api/')))
        if handler is None:
            return self.answer(404, {'ok': False, 'err': 'not found'})
        if method == 'POST':
            try:
                arg = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
            except ValueError:
                return self.answer(400, {'ok': False, 'err': 'bad json', 'msg': 'bad json'})
        else:
            arg = dict(parse_qsl(url.query))
        with lock:
            result = handler(self, arg)
        self.answer(200, result, 'image/png' if isinstance(result, bytes) else 'application/json')

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')


if __name__ == '__main__':
    port = int(sys.argv[1])
    print(f'account server stand-in on http://127.0.0.1:{port}/user', flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
