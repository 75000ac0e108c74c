#!/usr/bin/env python3
"""Stand-in for the app-data server that ApiFactory names, which can't be had here.

It answers the splash's POST {"app": name} with {"status": "ok", "data": {...}}, the entry of that
app in app_data.json beside it, or with status "unknown_app" for an app that the file lacks.
Start: python3 stubs/app_data_server.py [port], then point the app at http://127.0.0.1:port/api/.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path

APPS = json.loads((Path(__file__).parent / "app_data.json").read_text())


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/app-data":
            self.send_error(404)
            return
        app = json.loads(self.rfile.read(int(self.headers["Content-Length"]))).get("app")
        reply = {"status": "ok", "data": APPS[app]} if app in APPS else {"status": "unknown_app"}
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
