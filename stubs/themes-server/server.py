#!/usr/bin/env python3
# Stand-in for the themes server: serves the store catalogue and theme packages from ./data.
# Usage: python3 server.py [PORT]   (or THEMES_PORT=PORT; default 8765). Point the app at it with
# the Java system property applock.themes.url=http://127.0.0.1:PORT/
# GET /themes.json     data/themes.json with "thumb" and "url" of each theme filled in
# GET /<id>/<file>     a file of theme <id> (the thumb is its wallpaper.png)
# GET /<id>.zip        theme <id>'s folder (config.json, wallpaper.png) zipped on request
import io, json, os, re, sys, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split('?')[0]
        base = 'http://%s/' % self.headers.get('Host', '127.0.0.1')
        if path == '/themes.json':
            with open(os.path.join(DATA, 'themes.json')) as f:
                catalogue = json.load(f)
            for t in catalogue['themes']:
                t['thumb'] = '%s%d/wallpaper.png' % (base, t['id'])
                t['url'] = '%s%d.zip' % (base, t['id'])
            return self.send(json.dumps(catalogue, indent=1).encode(), 'application/json')
        m = re.fullmatch(r'/(\d+)\.zip', path)
        if m and os.path.isdir(os.path.join(DATA, m.group(1))):
            folder = os.path.join(DATA, m.group(1))
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, 'w') as z:
                for name in sorted(os.listdir(folder)):
                    z.write(os.path.join(folder, name), name)
            return self.send(buf.getvalue(), 'application/zip')
        m = re.fullmatch(r'/(\d+)/([\w.-]+)', path)
        if m and os.path.isfile(os.path.join(DATA, m.group(1), m.group(2))):
            with open(os.path.join(DATA, m.group(1), m.group(2)), 'rb') as f:
                return self.send(f.read(), 'image/png' if path.endswith('.png') else 'application/json')
        self.send_error(404)

    def send(self, body, kind):
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.send_header('Cache-Control', 'public, max-age=600')
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get('THEMES_PORT', '8765'))
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
