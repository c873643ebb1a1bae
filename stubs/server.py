#!/usr/bin/env python3
"""Stand-in for the Ringer website's server, for trying the app locally.

The real website server and the crash-report server can't be had here, so this
small server answers the same addresses the app uses (Net.kt, CrashReport.java).
The neural assistant is replaced by a plain rule: "call the contact whose first
name is in the text". Python 3 standard library only.

Usage: python3 stubs/server.py PORT [STATE_FILE]
STATE_FILE (default target/stub-state.json) is indented JSON a person may edit
by hand, as the website would; it is re-read on every request. The APK is served
from the state file's folder, under the name at the end of version.url.
"""
import json
import os
import shutil
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DEFAULT_STATE = {
    "codes": ["1234"],
    "accounts": {},
    "version": {"code": 7, "name": "1.7", "notes": "", "url": "/ringer.apk"},
    "crashes": [],
}
STATE_FILE = "target/stub-state.json"
LOCK = threading.Lock()


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def load():
    if not os.path.exists(STATE_FILE):
        save(DEFAULT_STATE)
    try:
        with open(STATE_FILE, encoding="utf-8") as f:
            return json.load(f)
    except ValueError:
        raise Fail(500, "Файл состояния сервера испорчен")


def save(state):
    os.makedirs(os.path.dirname(os.path.abspath(STATE_FILE)), exist_ok=True)
    tmp = STATE_FILE + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(state, f, ensure_ascii=False, indent=2)
        f.write("\n")
    os.replace(tmp, STATE_FILE)


def num_key(number):
    # Same as the app's numKey: the digits, at most the last 10 of them.
    return "".join(ch for ch in str(number) if ch.isdigit())[-10:]


def merge(account, body):
    for c in body.get("contacts", []):
        keys = {num_key(n) for n in c.get("numbers", [])} - {""}
        if not keys:
            continue  # a contact is matched by number; without one it can't be
        old = next((s for s in account["contacts"]
                    if keys & {num_key(n) for n in s["numbers"]}), None)
        if old is None:
            old = {"name": "", "numbers": [], "starred": False}
            account["contacts"].append(old)
        old["name"], old["starred"] = c.get("name", ""), bool(c.get("starred"))
        for n in c.get("numbers", []):
            if num_key(n) and num_key(n) not in {num_key(m) for m in old["numbers"]}:
                old["numbers"].append(n)
    for n in body.get("notes", []):
        seen = {(num_key(m["number"]), m["at"]) for m in account["notes"]}
        if num_key(n.get("number", "")) and (num_key(n["number"]), n.get("at")) not in seen:
            account["notes"].append({"number": n["number"], "at": n.get("at", 0),
                                     "text": n.get("text", "")})
    folders = body.get("folders") or {}
    if int(folders.get("at", 0)) > int(account["folders"].get("at", 0)):
        account["folders"] = {"names": list(folders.get("names", [])),
                              "of": dict(folders.get("of", {})), "at": int(folders["at"])}


def assistant(body):
    # The plain rule in place of the neural assistant.
    def norm(s):
        return str(s).lower().replace("ё", "е")
    text = norm(body.get("text", ""))
    names = [n for n in body.get("contacts", []) if isinstance(n, str) and n.split()]
    for stem in (False, True):  # whole first names first, then their stems
        for name in names:
            first = norm(name.split()[0])
            if stem and len(first) > 3:
                first = first[:-1]
            if first in text:
                return {"action": "call", "name": name}
    return {"action": "unknown", "say": "Не понял, скажите иначе"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        self.handle_any()

    def handle_any(self):
        try:
            self.route(urlsplit(self.path))
        except Fail as e:
            self.send_json(e.status, {"error": e.message})
        except (ValueError, TypeError, AttributeError, KeyError):
            self.send_json(400, {"error": "Неверные данные в запросе"})

    def route(self, url):
        key = (self.command, url.path)
        if key == ("GET", "/api/app/version"):
            with LOCK:
                return self.send_json(200, load().get("version", {}))
        if self.command == "POST" and url.path in ("/api/crash", "/crash"):
            app = parse_qs(url.query).get("app", ["ringer"])[0] if url.path == "/crash" else "ringer"
            text = self.body().decode("utf-8", "replace")
            with LOCK:
                state = load()
                state.setdefault("crashes", []).append(
                    {"app": app, "at": int(time.time() * 1000), "text": text})
                save(state)
            return self.send_json(200, {"ok": True})
        if key in (("GET", "/api/ping"), ("POST", "/api/sync"), ("POST", "/api/assistant")):
            raw = self.body() if self.command == "POST" else b""
            with LOCK:
                state = load()
                code = self.headers.get("Authorization", "").removeprefix("Bearer ").strip()
                if not code or code not in state.get("codes", []):
                    raise Fail(401, "Неверный код с сайта")
                body = json.loads(raw or b"{}")
                if not isinstance(body, dict):
                    raise Fail(400, "Неверные данные в запросе")
                if url.path == "/api/ping":
                    return self.send_json(200, {"ok": True})
                if url.path == "/api/assistant":
                    return self.send_json(200, assistant(body))
                account = state.setdefault("accounts", {}).setdefault(code, {
                    "contacts": [], "notes": [], "folders": {"names": [], "of": {}, "at": 0}})
                merge(account, body)
                save(state)
                return self.send_json(200, account)
        with LOCK:
            apk = urlsplit(load().get("version", {}).get("url", "")).path
        if self.command == "GET" and apk and url.path == apk:
            return self.send_apk(os.path.basename(apk))
        raise Fail(404, "Нет такого адреса")

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send_apk(self, name):
        path = os.path.join(os.path.dirname(os.path.abspath(STATE_FILE)), name)
        if not name or not os.path.isfile(path):
            raise Fail(404, "Файла обновления нет на сервере")
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(os.path.getsize(path)))
        self.end_headers()
        with open(path, "rb") as f:
            shutil.copyfileobj(f, self.wfile)

    def send_json(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))


def main():
    global STATE_FILE
    if len(sys.argv) not in (2, 3) or not sys.argv[1].isdigit():
        sys.exit("usage: python3 stubs/server.py PORT [STATE_FILE]")
    if len(sys.argv) == 3:
        STATE_FILE = sys.argv[2]
    with LOCK:
        load()  # creates the state file with defaults if it is missing
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("Ringer stub on http://127.0.0.1:%s, state in %s" % (sys.argv[1], STATE_FILE),
          file=sys.stderr)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
