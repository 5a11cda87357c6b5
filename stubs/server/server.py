#!/usr/bin/env python3
"""Stand-in for the app maker's servers, which can't be had: the account and order server behind
UserService (UserServiceImpl, setting account.service.url) and the app server behind XService
(XServiceImpl, setting app.service.url: version info, the download, the handwriting model).

    python3 stubs/server/server.py [port]      # on 127.0.0.1; port 0 takes a free one

It answers only the endpoints the app's code calls, in the forms its gson classes parse. Accounts
live in memory while it runs. It sends no mail or SMS: each captcha is printed on its console. The
token of a login comes back as the cookie "access-token". Orders are kept and stay unpaid: isPro
answers false for every account. Version info and downloads come from files placed beside this
file: "<package>-<versionCode>.apk" (the highest code is offered) and "model.kt" (the handwriting
model); with none there, it answers "no update" (latest 0) and has no model.
"""
import hashlib
import json
import os
import random
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

FILES = os.path.dirname(os.path.abspath(__file__))
PRICE = 3900  # hundredths, the 39.0 the app's own order classes name

lock = threading.Lock()
accounts = {}  # id -> {"id", "mobile", "email", "password", "userName"}
captchas = {}  # mobile or email -> the last captcha sent to it
tokens = {}  # token -> account id
orders = []


def ok(result=None):
    return {"code": 200, "msg": "", "result": result}


def fail(msg, code=500, result=None):
    return {"code": code, "msg": msg, "result": result}


def find(field, value):
    return next((a for a in accounts.values() if value and a[field] == value), None)


def taken_msg(field):
    return "该手机号已经被注册" if field == "mobile" else "邮箱已经注册"


def captcha_ok(address, captcha):
    return bool(address) and captchas.get(address) == captcha


def send_captcha(address):
    captchas[address] = "%06d" % random.randrange(1000000)
    print("captcha for %s: %s" % (address, captchas[address]), flush=True)
    return ok(True)


def register(body, field):
    address = body.get(field) or ""
    if not captcha_ok(address, body.get("captcha")):
        return fail("wrong captcha")
    if find(field, address):
        return fail(taken_msg(field))
    new_id = max(accounts, default=0) + 1
    accounts[new_id] = {"id": new_id, "mobile": "", "email": "", "password": body.get("password") or "",
                        "userName": ""}
    accounts[new_id][field] = address
    return ok()


def login(body):
    user = find("email", body.get("email")) or find("mobile", body.get("mobile"))
    if user is None:
        return fail("账号不存在")
    if user["password"] != body.get("password"):
        return fail("密码有误")
    token = secrets.token_hex(16)
    tokens[token] = user["id"]
    return ok({"token": token, "id": user["id"], "userName": user["userName"], "mobile": user["mobile"],
               "email": user["email"], "role": 0, "channel": ""})


def reset_password(body):
    field = "email" if body.get("email") else "mobile"
    user = find(field, body.get(field))
    if user is None:
        return fail("账号不存在")
    if not captcha_ok(user[field], body.get("captcha")):
        return fail("wrong captcha")
    user["password"] = body.get("password") or ""
    return ok()


def set_binding(user, field, body):
    """Binds the new address with its captcha; an empty one unbinds with the bound address's."""
    address = body.get(field) or ""
    other = "email" if field == "mobile" else "mobile"
    if not captcha_ok(address or user[field], body.get("captcha")):
        return fail("wrong captcha", result=False)
    if not address and not user[other]:
        return fail("the only sign-in of the account", result=False)
    if address and find(field, address) not in (None, user):
        return fail(taken_msg(field), result=False)
    user[field] = address
    return ok(True)


def place_order(user, kind):
    orders.append({"orderNo": "%d-%d" % (user["id"], len(orders) + 1), "user": user["id"], "kind": kind,
                   "paid": False})
    if kind != "wechat":
        return fail("payment not verified", 400, "")
    no = orders[-1]["orderNo"]
    return ok({"success": True, "data": {"partnerId": "", "prepayId": no, "price": PRICE, "discount": PRICE,
                                         "codeUrl": "stand-in order %s (unpaid)" % no}})


def file_info(name, host, latest):
    with open(os.path.join(FILES, name), "rb") as f:
        md5 = hashlib.md5(f.read()).hexdigest()
    return {"latest": str(latest), "url": "http://%s/files/%s" % (host, name), "md5": md5}


def apk_info(package, host):
    codes = {}
    for name in os.listdir(FILES):
        m = re.fullmatch(re.escape(package) + r"-(\d+)\.apk", name)
        if m:
            codes[int(m.group(1))] = name
    if not codes:
        return {"latest": "0", "url": "", "md5": ""}
    return file_info(codes[max(codes)], host, max(codes))


def served(name):
    return name == "model.kt" or re.fullmatch(r"[\w.]+-\d+\.apk", name) is not None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_request()

    def do_POST(self):
        self.handle_request()

    def reply(self, status, data, kind="application/json", headers=()):
        if not isinstance(data, bytes):
            data = json.dumps(data, ensure_ascii=False).encode() if kind == "application/json" else data.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        for h in headers:
            self.send_header(*h)
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, name):
        with open(os.path.join(FILES, name), "rb") as f:
            data = f.read()
        m = re.match(r"bytes=(\d+)-", self.headers.get("Range") or "")
        if not m:
            return self.reply(200, data, "application/octet-stream")
        start = int(m.group(1))
        self.reply(206, data[start:], "application/octet-stream",
                   [("Content-Range", "bytes %d-%d/%d" % (start, len(data) - 1, len(data)))])

    def handle_request(self):
        url = urlsplit(self.path)
        path = "/" + url.path.strip("/")
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw) if raw else {}
        except ValueError:
            body = {}
        if path == "/":
            return self.reply(200, "welcome", "text/plain")
        if path.startswith("/files/") and served(path[7:]) and os.path.isfile(os.path.join(FILES, path[7:])):
            return self.send_file(path[7:])
        with lock:
            answer = self.answer(path, query, body)
        if answer is None:
            return self.reply(404, fail("not found", 404))
        self.reply(200, answer)

    def answer(self, path, q, body):
        host = self.headers.get("Host")
        if path.startswith("/v1/apk/"):
            return apk_info(path[8:], host)
        if path == "/v1/kt":
            return file_info("model.kt", host, 1) if os.path.isfile(os.path.join(FILES, "model.kt")) else None
        if path == "/login":
            return login(body)
        if path == "/register":
            return register(body, "mobile")
        if path == "/registerByEmail":
            return register(body, "email")
        if path == "/reset-pwd":
            return reset_password(body)
        if path in ("/messageCode/api/sendSmsCaptcha", "/messageCode/api/sendValidCode"):
            return send_captcha(q.get("phone"))
        if path in ("/messageCode/api/sendEmailCaptcha", "/messageCode/api/en/sendEmailCaptcha",
                    "/messageCode/api/sendEmailCaptchaNo"):
            return send_captcha(q.get("email"))
        if path == "/messageCode/api/checkSmsCaptcha":
            return ok(captcha_ok(q.get("phone"), q.get("captcha")))
        if path in ("/messageCode/api/checkEmailCaptcha", "/messageCode/api/checkEmailCaptchaNo"):
            return ok(captcha_ok(q.get("email"), q.get("captcha")))
        if path == "/messageCode/api/checkEmail":  # true while no account uses it
            return fail(taken_msg("email"), 200, False) if find("email", q.get("email")) else ok(True)
        if path == "/messageCode/api/checkMobile":
            return fail(taken_msg("mobile"), 200, False) if find("mobile", q.get("mobile")) else ok(True)
        if path == "/user/api/isPro":
            return ok(False)

        token = re.search(r"access-token=(\w+)", self.headers.get("cookie") or "")
        user = accounts.get(tokens.get(token.group(1))) if token else None
        if path == "/logout":
            tokens.pop(token.group(1) if token else "", None)
            return ok()
        known = path in ("/update-pwd", "/getMobile", "/user/api/updateApiUserMess", "/user/api/unregister",
                         "/user/api/setMobile", "/user/api/setEmail", "/order/api/payPro", "/order/api/payPro2",
                         "/order/gg_pay", "/order/huawei_pay") or path.startswith("/user/api/isBind")
        if not known:
            return None
        if user is None:
            return fail("not signed in", 401)
        if path == "/update-pwd":
            if user["password"] != body.get("oldPassword"):
                return fail("密码有误")
            user["password"] = body.get("newPassword") or ""
            return ok()
        if path == "/getMobile":
            return ok(user["mobile"] if str(user["id"]) == q.get("id") else "")
        if path == "/user/api/updateApiUserMess":
            user["userName"] = body.get("userName") or ""
            return ok(True)
        if path == "/user/api/unregister":
            del accounts[user["id"]]
            return ok(True)
        if path == "/user/api/isBindMobile":
            return ok(bool(user["mobile"]))
        if path == "/user/api/isBindEmail":
            return ok(bool(user["email"]))
        if path.startswith("/user/api/isBind"):  # WeChat, Huawei and Honor need their own servers
            return ok(False)
        if path == "/user/api/setMobile":
            return set_binding(user, "mobile", body)
        if path == "/user/api/setEmail":
            return set_binding(user, "email", body)
        return place_order(user, "wechat" if path.startswith("/order/api/") else path[7:])


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print("listening on http://127.0.0.1:%d/" % server.server_port, flush=True)
    server.serve_forever()
