#!/usr/bin/env python3
"""A plain HTTP file server for the host example: it serves a directory, honours "Range: bytes=N-"
and sends at most RATE bytes a second, so that a download takes a while.

    python3 example/serve.py PORT DIR [RATE]
"""
import http.server
import os
import sys
import time

PORT, ROOT = int(sys.argv[1]), sys.argv[2]
RATE = int(sys.argv[3]) if len(sys.argv) > 3 else 0
CHUNK = 16384


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        path = os.path.join(ROOT, self.path.lstrip("/"))
        if not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            data = f.read()
        ranged = self.headers.get("Range", "")
        start = int(ranged[6:].split("-")[0] or 0) if ranged.startswith("bytes=") else 0
        self.send_response(206 if ranged else 200)
        self.send_header("Content-Length", str(len(data) - start))
        self.end_headers()
        for i in range(start, len(data), CHUNK):
            self.wfile.write(data[i:i + CHUNK])
            if RATE:
                time.sleep(CHUNK / RATE)


http.server.ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
