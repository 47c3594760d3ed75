"""Stand-in for the Xinyd platform (the maker's game server), state in memory.
python3 stubs/platform_server.py PORT PATCH_DIR PACKAGE...: serves the games of those packages,
PATCH_DIR's patches and AndFix's stand-in library, built from andfix.c with gcc."""
import hashlib, json, os, subprocess, sys, tempfile, time, zlib
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

PORT, PATCH_DIR, PACKAGES = int(sys.argv[1]), sys.argv[2], sys.argv[3:]
LIB = tempfile.mkdtemp() + "/libandfix.so"
subprocess.run(["gcc", "-shared", "-fPIC", "-o", LIB, os.path.dirname(__file__) + "/andfix.c"], check=True)
users, logins = [], {}  # user ids; ("fb", token) or ("google", email) -> user id


def login(key):
    if key not in logins:
        users.append(str(len(users) + 1))
        logins[key] = users[-1]
    return {"user": {"user_id": logins[key]}}


def handle(p):
    mid, key = p.get("mid"), ("google", p.get("email"))
    if mid == "get_game_package_info":
        if p.get("package_name") not in PACKAGES:
            return 1, "unknown package"
        return {"package_info": {"fbAppId": str(zlib.crc32(p["package_name"].encode())),
                                 "patch_infos": sorted(os.listdir(PATCH_DIR)) or ["0"],
                                 "payment_methods": [{"payment_id": 1, "currency_name": "CNY"}]}}
    if mid == "fb_login":
        return login(("fb", p["access_token"]))
    if mid == "google_login":
        return login(key)
    if mid == "google_bind":
        if p.get("uid") not in users:
            return 2, "unknown user"
        logins[key] = p["uid"]
        return {}
    if mid == "google_check_info":
        if key not in logins:
            return 3, "no user bound"
        return {"user_id": logins[key], "server_id": p.get("server_id")}
    if mid == "create_order":
        if p.get("uid") not in users:
            return 2, "unknown user"
        fields = [p.get(k, "") for k in ("uid", "game_id", "server_id", "pay_amount", "currency_name", "product_id")]
        fields.append(json.loads(p.get("pay_method_data", "{}")).get("third_product_id", ""))
        order = {"partnerid": p.get("game_id"), "prepayid": "|".join(fields), "noncestr": os.urandom(8).hex(),
                 "timestamp": str(int(time.time())), "package": "Sign=WXPay"}
        order["sign"] = hashlib.md5(json.dumps(order, sort_keys=True).encode()).hexdigest()
        return {"order": order}
    return 5, "unknown method"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        p = parse_qs(self.rfile.read(int(self.headers["Content-Length"])).decode())
        r = handle({k: v[0] for k, v in p.items()})
        r = {"error_code": r[0], "error_msg": r[1]} if type(r) is tuple else dict(error_code=0, **r)
        self.reply(json.dumps(r).encode())

    def do_GET(self):
        name = self.path.split("/assets/patches/")[-1]
        path = LIB if name.endswith("/libandfix.so") else PATCH_DIR + "/" + os.path.basename(name)
        if not os.path.isfile(path):
            return self.send_error(404)
        with open(path, "rb") as f:
            self.reply(f.read(), self.date_time_string(os.path.getmtime(path)))

    def reply(self, body, modified=None):
        self.send_response(200)
        if modified:
            self.send_header("Last-Modified", modified)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
