"""Stand-in for the project's update server, which cannot be had: serves one APK on 127.0.0.1.

GET /android/version.json (any query) answers versionCode, version, sha256 and size computed from
the file; GET /baixar/launcher-android answers its bytes; any other path 404.
Usage: python3 stubs/server.py APK PORT
"""
import hashlib, http.server, json, re, subprocess, sys

apk, port = sys.argv[1], int(sys.argv[2])


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        data = open(apk, "rb").read()
        if path == "/android/version.json":
            badging = subprocess.run(["aapt", "dump", "badging", apk], capture_output=True,
                                     text=True, check=True).stdout
            code, version = re.search(r"versionCode='(\d+)' versionName='([^']*)'", badging).groups()
            body = json.dumps({"versionCode": int(code), "version": version,
                               "sha256": hashlib.sha256(data).hexdigest(), "size": len(data)}).encode()
        elif path == "/baixar/launcher-android":
            body = data
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
