#!/usr/bin/env python3
"""Stand-in for the app's API server (the real one can't be had here).

A small working replacement, Python 3 standard library only: it serves, under /api/, the calls
that the app makes through data/ApiProvider, computed from its data (seed.json beside this file,
or the state file it keeps). What it is given by POST (logs, positions) is kept in the state file.

    python3 stubs/api_server.py [--port 18765] [--state FILE]

The app's api_base_url (res/values/strings.xml) points at http://127.0.0.1:18765/api/.
"""
import argparse, io, json, os, secrets, threading, zipfile
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
TIME_FORMAT = "%Y-%m-%d %H:%M:%S"


def now():
    return datetime.now(timezone.utc).strftime(TIME_FORMAT)


class Store:
    """The server's data, written back to the state file after every change."""

    def __init__(self, path):
        self.path, self.lock = path, threading.Lock()
        source = path if path and os.path.exists(path) else SEED
        with open(source, encoding="utf-8") as f:
            self.data = json.load(f)
        self.data.setdefault("logs", [])
        self.tokens = {}
        self.save()

    def save(self):
        if self.path:
            with open(self.path + ".tmp", "w", encoding="utf-8") as f:
                json.dump(self.data, f, indent=1)
            os.replace(self.path + ".tmp", self.path)


def public(row, fields):
    return {k: row.get(k) for k in fields}


TYPE_FIELDS = ("id", "name", "mayor", "data", "owner_id", "deleted_at")
OWNER_FIELDS = ("id", "name", "uuid", "deleted_at")
BEACON_FIELDS = ("id", "name", "minor", "data", "type_id", "latitude", "longitude", "deleted_at")
ARTICLE_FIELDS = ("id", "title", "slug", "category", "excerpt", "featured_image_url", "published_at")


class Handler(BaseHTTPRequestHandler):
    store = None

    def reply(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message):
        self.reply(status, {"success": False, "message": message})

    def route(self):
        url = urlparse(self.path)
        if not url.path.startswith("/api/"):
            return None, {}
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        return url.path[len("/api/"):], query

    def do_GET(self):
        name, query = self.route()
        handler = {"find-beacon": self.find_beacon, "update-data": self.update_data,
                   "external-articles": self.articles, "download-data": self.download}.get(name)
        if handler is None:
            return self.error(404, "Not found")
        with self.store.lock:
            handler(query)

    def do_POST(self):
        name, _ = self.route()
        handler = {"login": self.login, "log": self.log, "update-location": self.update_location}.get(name)
        if handler is None:
            return self.error(404, "Not found")
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
        except ValueError:
            return self.error(400, "Body is not JSON")
        with self.store.lock:
            handler(body)

    # GET find-beacon?uuid&mayor&minor: the beacon whose type has that major and whose type's
    # owner has that uuid (any case), with that minor.
    def find_beacon(self, query):
        try:
            uuid, mayor, minor = query["uuid"].lower(), int(query["mayor"]), int(query["minor"])
        except (KeyError, ValueError):
            return self.error(422, "uuid, mayor and minor are required")
        data = self.store.data
        owners = {o["id"] for o in data["owners"] if o["uuid"].lower() == uuid and not o.get("deleted_at")}
        types = {t["id"] for t in data["types"]
                 if t["owner_id"] in owners and t["mayor"] == mayor and not t.get("deleted_at")}
        for beacon in data["beacons"]:
            if beacon["type_id"] in types and beacon["minor"] == minor and not beacon.get("deleted_at"):
                return self.reply(200, public(beacon, BEACON_FIELDS))
        self.error(404, "Beacon not found")

    # GET update-data?last_update: what changed after that time, and the server's time.
    def update_data(self, query):
        since = query.get("last_update", "")
        try:
            datetime.strptime(since, TIME_FORMAT)
        except ValueError:
            return self.error(422, "last_update must look like 2026-01-31 23:59:59")
        data = self.store.data

        def changed(rows, fields):
            return [public(r, fields) for r in rows if r["updated_at"] > since]

        self.reply(200, {"types": changed(data["types"], TYPE_FIELDS),
                         "owners": changed(data["owners"], OWNER_FIELDS),
                         "beacons": changed(data["beacons"], BEACON_FIELDS),
                         "timestamp": now()})

    # GET external-articles?page&per_page&category: newest first, paged.
    def articles(self, query):
        try:
            page, per_page = int(query.get("page", 1)), int(query.get("per_page", 20))
        except ValueError:
            return self.error(422, "page and per_page must be numbers")
        if page < 1 or per_page < 1:
            return self.error(422, "page and per_page must be at least 1")
        category = query.get("category")
        rows = [a for a in self.store.data["articles"] if not category or a["category"] == category]
        rows.sort(key=lambda a: a["published_at"], reverse=True)
        start = (page - 1) * per_page
        self.reply(200, {"success": True, "data": {
            "data": [public(a, ARTICLE_FIELDS) for a in rows[start:start + per_page]],
            "current_page": page, "last_page": max(1, -(-len(rows) // per_page)),
            "per_page": per_page, "total": len(rows)}})

    # GET download-data: the whole data set as the archive that ExtractWorker reads.
    def download(self, query):
        data = self.store.data
        live = lambda rows: [r for r in rows if not r.get("deleted_at")]
        tables = {
            "table_types.csv": [(t["id"], t["name"], t["mayor"], t["owner_id"], t["data"])
                                for t in live(data["types"])],
            "table_owners.csv": [(o["id"], o["name"], o["uuid"]) for o in live(data["owners"])],
            "table_beacons.csv": [(b["id"], b["name"], b["minor"], b["type_id"], b["data"],
                                   b["created_at"], b["updated_at"], "", b["latitude"], b["longitude"])
                                  for b in live(data["beacons"])],
        }
        buffer = io.BytesIO()
        with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as archive:
            for name, rows in tables.items():
                archive.writestr(name, "".join(",".join(map(str, r)) + "\n" for r in rows))
            # The extractor keeps the text of the last entry it reads, so timestamp comes last.
            archive.writestr("timestamp", now())
        self.reply(200, buffer.getvalue(), "application/zip")

    # POST login {username, password}
    def login(self, body):
        if not isinstance(body, dict) or not body.get("username") or not body.get("password"):
            return self.error(422, "username and password are required")
        for user in self.store.data["users"]:
            if user["username"] == body["username"] and user["password"] == body["password"]:
                token = secrets.token_hex(20)
                self.store.tokens[token] = user["username"]
                return self.reply(200, {"success": True, "token": token, "name": user["name"]})
        self.error(401, "Username or password is wrong")

    # POST log [BeaconLog]: kept as they come.
    def log(self, body):
        if not isinstance(body, list) or not all(isinstance(l, dict) for l in body):
            return self.error(422, "A list of logs is required")
        self.store.data["logs"].extend(dict(l, received_at=now()) for l in body)
        self.store.save()
        self.reply(200, {"success": True, "count": len(body)})

    # POST update-location [Beacon]: the new positions, seen in later replies.
    def update_location(self, body):
        if not isinstance(body, list) or not all(isinstance(b, dict) and "id" in b for b in body):
            return self.error(422, "A list of beacons is required")
        beacons = {b["id"]: b for b in self.store.data["beacons"]}
        unknown = [b["id"] for b in body if b["id"] not in beacons]
        if unknown:
            return self.error(404, f"Unknown beacons: {unknown}")
        for b in body:
            beacons[b["id"]].update(latitude=b["latitude"], longitude=b["longitude"], updated_at=now())
        self.store.save()
        self.reply(200, {"success": True, "updated": len(body)})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18765)
    parser.add_argument("--state", help="JSON file that keeps the data between requests")
    args = parser.parse_args()
    Handler.store = Store(args.state)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"API stand-in on http://127.0.0.1:{args.port}/api/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
