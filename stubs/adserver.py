"""Stand-in for the ad server that AdLauncher talks to, for development and tests; not the real server.

python3 stubs/adserver.py --port PORT --data DIR [--seed stubs/data.json]
Answers GET /webai?action=NAME&... with JSON computed from in-memory state (sessions, checkouts,
records) and one bare git repository per ad under DIR/repos; DIR/art holds the art library.
"""
import argparse
import json
import os
import secrets
import shutil
import subprocess
import sys
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

FMT = '%Y-%m-%d %H:%M:%S'
GIT = ['git', '-c', 'init.defaultBranch=master', '-c', 'protocol.file.allow=always',
       '-c', 'user.name=Ad Server', '-c', 'user.email=adserver@localhost', '-c', 'commit.gpgSign=false']
ENV = dict(os.environ, GIT_AUTHOR_NAME='Ad Server', GIT_AUTHOR_EMAIL='adserver@localhost',
           GIT_COMMITTER_NAME='Ad Server', GIT_COMMITTER_EMAIL='adserver@localhost',
           GIT_CONFIG_NOSYSTEM='1', GIT_CONFIG_GLOBAL=os.devnull, GIT_TERMINAL_PROMPT='0')
LOCK = threading.Lock()
SEED, USERS, ADS, SESSIONS = {}, {}, {}, {}
RECORDS = {'export': [], 'preflight': [], 'route': []}
DATA = ''


def git(repo, *args, data=None, env=None, check=True):
    cmd = GIT + (['-C', repo] if repo else []) + list(args)
    r = subprocess.run(cmd, input=data, capture_output=True, env=env or ENV)
    if r.returncode and check:
        raise RuntimeError('git %s: %s' % (args[0], r.stderr.decode(errors='replace').strip()))
    return r.stdout.decode().strip()


def commit(repo, files, msg, date=None):
    """One commit on HEAD (master) writing files {path: bytes} over the current tree."""
    with tempfile.TemporaryDirectory() as tmp:
        env = dict(ENV, GIT_INDEX_FILE=os.path.join(tmp, 'index'))
        if date:
            env.update(GIT_AUTHOR_DATE=date, GIT_COMMITTER_DATE=date)
        head = git(repo, 'rev-parse', '-q', '--verify', 'HEAD^{commit}', env=env, check=False)
        if head:
            git(repo, 'read-tree', head, env=env)
        for path, content in files.items():
            sha = git(repo, 'hash-object', '-w', '--stdin', data=content, env=env)
            git(repo, 'update-index', '--add', '--cacheinfo', '100644,%s,%s' % (sha, path), env=env)
        tree = git(repo, 'write-tree', env=env)
        new = git(repo, 'commit-tree', tree, '-m', msg, *(['-p', head] if head else []), env=env)
        git(repo, 'update-ref', 'HEAD', new, *([head] if head else []), env=env)


def tree(repo):
    """{path: blob sha} at HEAD."""
    out = {}
    for entry in git(repo, 'ls-tree', '-r', '-z', 'HEAD').split('\0'):
        if entry:
            meta, path = entry.split('\t', 1)
            out[path] = meta.split()[2]
    return out


def changed_art(ad):
    out = []
    for path, sha in tree(ad['repo']).items():
        lib = os.path.join(DATA, path)
        if path.startswith('art/') and os.path.isfile(lib) and git(ad['repo'], 'hash-object', lib) != sha:
            out.append(path)
    return sorted(out)


def new_ad(a, repo):
    return {'adId': str(a['adId']), 'orderId': str(a['orderId']), 'repo': repo,
            'expired': bool(a.get('expired')), 'proof': a.get('proof'), 'markup': a.get('markup'),
            'checkouts': [dict(c) for c in a.get('checkouts') or []],
            'hasMarkup': bool(a.get('hasMarkup')), 'revisions': list(a.get('revisions') or [])}


def setup(seed_path, data):
    global DATA
    DATA = os.path.abspath(data)
    with open(seed_path, encoding='utf-8') as f:
        SEED.update(json.load(f))
    for d in ('repos', 'art'):
        shutil.rmtree(os.path.join(DATA, d), ignore_errors=True)
    os.makedirs(os.path.join(DATA, 'repos'))
    for path, text in SEED.get('art', {}).items():
        p = os.path.join(DATA, path)
        os.makedirs(os.path.dirname(p), exist_ok=True)
        with open(p, 'w', encoding='utf-8', newline='') as f:
            f.write(text)
    USERS.update({u['login']: u for u in SEED['users']})
    for a in SEED['ads']:
        files = dict(SEED.get('adFiles', {}), **a.get('files', {}))
        files = {k: v.replace('<orderId>', str(a['orderId'])).encode() for k, v in files.items()}
        repo = os.path.join(DATA, 'repos', '%s.git' % a['adId'])
        git(None, 'init', '-q', '--bare', '--initial-branch=master', repo)
        t = time.mktime(time.strptime(a['modified'], FMT))
        commit(repo, files, 'Ad %s' % a['orderId'], '@%d %s' % (t, time.strftime('%z', time.localtime(t))))
        ADS[str(a['adId'])] = new_ad(a, repo)


def R(ok=True, msg='', args=None, **kw):
    r = {'response': ok, 'message': msg}
    if args is not None:
        r['args'] = [str(a) for a in args]
    r.update(kw)
    return r


def now():
    return time.strftime(FMT)


def name(login):
    return USERS[login]['name'] if login in USERS else login


def lock_status(q, user, ad, checkout=False):
    force = checkout and q.get('force') == 'true'
    ignore = checkout and q.get('ignoreAdIsCheckedOut') == 'true'
    proof, markup = ad['proof'], ad['markup']
    if proof and not force:
        return R(False, 'ERROR_PROOFNOLOCK', userName=proof['userName'], dateTime=proof['dateTime'])
    others = [c for c in ad['checkouts'] if c['user'] != user]
    if others and not ignore:
        users = [{'userName': name(c['user']), 'userLogin': c['user'], 'checkoutTime': c['time']} for c in others]
        return R(False, 'ERROR_PROOFNOLOCK', checkoutInfo={'users': users})
    if ad['expired']:
        return R(False, 'ERROR_NO_ACTION_EXPIRED', [ad['orderId']])
    r = R(isWarning=False, isLocked=False, userName='', hasMarkup=ad['hasMarkup'])
    if markup and markup['user'] != user:
        # a checkout that passes the markup still reports it
        r = dict(r, isLocked=markup['locked'], isWarning=not markup['locked'], userName=name(markup['user']))
        if (markup['locked'] and not force) or (not markup['locked'] and not ignore):
            return r
    if checkout:
        ad['checkouts'] = [c for c in ad['checkouts'] if c['user'] != user] + [{'user': user, 'time': now()}]
    return r


def checkin(q, user, ad):
    if not any(c['user'] == user for c in ad['checkouts']):
        return R(False, 'ERROR_NOT_CHECKED_OUT', [ad['orderId']])
    ad['checkouts'] = [c for c in ad['checkouts'] if c['user'] != user]
    return R()


def file_info(q, user, ad):
    repo = ad['repo']
    files = [{'name': p, 'modified': int(git(repo, 'log', '-1', '--format=%ct', 'HEAD', '--', p)) * 1000}
             for p in tree(repo)]
    return R(repository='file://' + repo, files=files)


def update_art(q, user, ad):
    paths = changed_art(ad)
    if paths:
        files = {}
        for p in paths:
            with open(os.path.join(DATA, p), 'rb') as f:
                files[p] = f.read()
        commit(ad['repo'], files, 'Update artwork')
    return R()


def copy_ad(q, user, ad):
    new_id = str(max(int(i) for i in ADS) + 1)
    order = str(max(int(a['orderId']) for a in ADS.values()) + 1)
    repo = os.path.join(DATA, 'repos', new_id + '.git')
    git(None, 'clone', '-q', '--bare', ad['repo'], repo)
    ADS[new_id] = new_ad({'adId': new_id, 'orderId': order}, repo)
    return R(adId=new_id, orderId=order)


def record(kind, q, user, ad, **kw):
    RECORDS[kind].append(dict(adId=ad['adId'], user=user, time=now(), **kw))
    return R()


def export(q, user, ad):
    method = q.get('deliveryMethod', '')
    if method not in SEED.get('deliveryMethods', []):
        return R(False, 'ERROR_INVALID_DELIVERY_METHOD', [method])
    return record('export', q, user, ad, deliveryMethod=method)


def route(q, user, ad):
    kind, rid = q.get('routeType', ''), q.get('routeId', '')
    valid = {'USER': set(USERS), 'GROUP': {g['id'] for g in SEED.get('groups', [])},
             'STATION': {s['id'] for s in SEED.get('stations', [])}}
    if rid not in valid.get(kind, ()):
        return R(False, 'ERROR_INVALID_ROUTE', [kind, rid])
    return record('route', q, user, ad, routeType=kind, routeId=rid,
                  rush=q.get('rush') == 'true', notify=q.get('notify') == 'true')


ACTIONS = {
    'logout': lambda q, user, ad: SESSIONS.pop(q['sessionId']) and R(),
    'get_checked_out_ads': lambda q, user, ad: R(ads=[
        {'adId': a['adId'], 'orderId': a['orderId']} for a in ADS.values()
        if any(c['user'] == user for c in a['checkouts'])]),
    'get_ad_ids': lambda q, user, ad: R(adId=ad['adId'], orderId=ad['orderId']),
    'get_ad_file_info': file_info,
    'get_ad_lock_status': lock_status,
    'checkout': lambda q, user, ad: lock_status(q, user, ad, True),
    'checkforupdatedart': lambda q, user, ad: R(updatedArtwork=changed_art(ad)),
    'updateartwork': update_art,
    'checkin': checkin,
    'get_ad_revisions': lambda q, user, ad: R(revisions=list(ad['revisions'])),
    'copy_ad': copy_ad,
    'export': export,
    'preflight': lambda q, user, ad: record('preflight', q, user, ad),
    'route': route,
}
NO_AD = ('logout', 'get_checked_out_ads')


def find_ad(q):
    ad_id = q.get('adId', q.get('AdId'))
    if ad_id is not None:
        return ADS.get(ad_id.strip()), ad_id
    order = q.get('orderId', '')
    return next((a for a in ADS.values() if a['orderId'] == order.strip()), None), order


def call(q):
    action = q.get('action', '')
    if action == 'login':
        u = USERS.get(q.get('userName', ''))
        if not u or u['password'] != q.get('password'):
            return R(False, 'ERROR_LOGIN_FAILED')
        sid = secrets.token_hex(16)
        SESSIONS[sid] = u['login']
        return R(sessionId=sid, userName=u['name'], canForceCheckOut=bool(u.get('canForceCheckOut')))
    if action not in ACTIONS:
        return R(False, 'ERROR_UNKNOWN_ACTION', [action])
    if not q.get('sessionId'):
        return R(False, 'ERROR_LOGIN_REQUIRED')
    user = SESSIONS.get(q['sessionId'])
    if user is None:
        return R(False, 'ERROR_SESSION_EXPIRED')
    ad = None
    if action not in NO_AD:
        ad, given = find_ad(q)
        if ad is None:
            return R(False, 'ERROR_AD_NOT_FOUND', [given])
    return ACTIONS[action](q, user, ad) or R()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, ctype, body):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/':
            return self.send(200, 'text/plain; charset=utf-8', b'AdLauncher ad server stand-in\n')
        if url.path != '/webai':
            return self.send(404, 'text/plain; charset=utf-8', b'not found\n')
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        with LOCK:
            try:
                r = call(q)
            except Exception as e:
                r = R(False, 'ERROR_SERVER', [e])
            line = [q.get('action', '')] + ['%s=%s' % kv for kv in q.items()
                                           if kv[0] not in ('action', 'sessionId', 'password')]
            print(' '.join(line + ['->', str(r['response']).lower(), r['message']]).strip(), flush=True)
        self.send(200, 'application/json; charset=utf-8', json.dumps(r).encode())

    def log_message(self, *args):
        pass


def main():
    p = argparse.ArgumentParser(description='Ad server stand-in for AdLauncher development and tests.')
    p.add_argument('--port', type=int, required=True)
    p.add_argument('--data', required=True)
    p.add_argument('--seed', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json'))
    a = p.parse_args()
    setup(a.seed, a.data)
    server = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    print('listening on %d' % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    sys.exit(main())
