#!/usr/bin/env python3
"""Small working replacement of the R-Infra cloud server (the real one can't be had): the JSON commands of
RInfraCommon on POST /infra/rinfra_json_cmd.do and POST /infra/devkey.do, answered from the users, devices,
shares, positions and push settings it holds (loaded from a seed file, kept in memory).

    python3 stubs/rinfra_server.py --port 8443 [--seed stubs/rinfra_seed.json] [--log FILE] [--cert C --key K]

It prints "listening <port>" once it accepts; OTP codes (sent by SMS in the real service) go to its log."""
import argparse
import hashlib
import json
import random
import secrets
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MANAGER_LEVELS = (2, 3, 4)
SUBSCRIBER = 5
SUB_USER = 6
MAX_FAILS = 5
OTP_SECONDS = 180
SHARE_LINK = "obvimex://sharedevice?share_key="


def sha256(text):
    return hashlib.sha256(text.encode()).hexdigest()


def valid_id(uid):
    return isinstance(uid, str) and 4 <= len(uid) <= 30 and uid.isascii() and uid.isalnum()


def valid_hash(pw):
    return isinstance(pw, str) and len(pw) == 64 and all(c in "0123456789abcdef" for c in pw.lower())


class Refused(Exception):
    """Ends a command with this "return" value."""


class Store:
    def __init__(self, seed, log):
        self.lock = threading.Lock()
        self.log = log
        self.users = {u["user_id"]: dict(u) for u in seed.get("users", [])}
        for u in self.users.values():
            u.setdefault("fails", 0)
            u.setdefault("devices", [])
        self.devices = {d["mac_address"].lower(): dict(d) for d in seed.get("devices", [])}
        for d in self.devices.values():
            d.setdefault("owner", "")
        self.notices = seed.get("notices", [])
        self.shares = {}
        self.next_share = 1
        self.otps = {}      # user id or phone -> (code, expiry, user_key)
        self.tokens = {}    # user id -> password-reset token from VERIFY_USER_AUTH

    # ---- helpers --------------------------------------------------------------------------------------
    def user(self, uid):
        u = self.users.get(uid)
        if u is None:
            raise Refused("noregist")
        return u

    def auth(self, req, prefix, levels=None):
        u = self.users.get(req.get(prefix + "_id"))
        if u is None or u["user_pw"] != str(req.get(prefix + "_pw", "")).lower():
            raise Refused("incorrect")
        if levels is not None and u["user_level"] not in levels:
            raise Refused("permission")
        return u

    def device(self, mac):
        d = self.devices.get(str(mac).lower())
        if d is None:
            raise Refused("noregist")
        return d

    def subscriber_of(self, u):
        """The subscriber whose devices a user sees: itself, or the parent of a sub-user."""
        return self.users.get(u.get("parent", "")) if u["user_level"] != SUBSCRIBER else u

    def user_macs(self, u):
        if u["user_level"] in MANAGER_LEVELS:
            return [m for s in self.managed(u) for m in self.owned(s)]
        owner = self.subscriber_of(u)
        if owner is None:
            return []
        if u["user_level"] == SUBSCRIBER or u.get("all_device", 1):
            return self.owned(owner)
        return [m for m in self.owned(owner) if m in u["devices"]]

    def owned(self, u):
        return [m for m, d in self.devices.items() if d["owner"] == u["user_id"]]

    def managed(self, mana):
        return [s for s in self.users.values() if s["user_level"] == SUBSCRIBER and s.get("manager_id") == mana["user_id"]]

    def accessible(self, u, mac):
        d = self.device(mac)
        if d["mac_address"].lower() not in self.user_macs(u):
            raise Refused("permission")
        return d

    def device_json(self, d, manager=False):
        j = {k: d.get(k, v) for k, v in (("connect_type", ""), ("mac_address", ""), ("public_ip", ""),
                                          ("private_ip", ""), ("client_port", 0), ("web_port", 0),
                                          ("https_enable", 0), ("device_name", ""), ("p2p_uid", ""))}
        if d.get("position"):
            j["position"] = d["position"]
        if manager:
            owner = self.users.get(d["owner"], {})
            j["mana_tag"] = d.get("mana_tag", "")
            j["manager_policy"] = owner.get("manager_policy", "")
            if j["manager_policy"]:
                j["device_hash"] = d["device_hash"]
        else:
            j["device_hash"] = d["device_hash"]
        return j

    def share_json(self, s):
        return {k: s[k] for k in ("url", "share_no", "mac_address", "share_name", "selected_connect",
                                  "effective_time", "policy", "auth_key")}

    def send_otp(self, key, phone):
        code = "%06d" % random.SystemRandom().randrange(1000000)
        user_key = secrets.token_hex(8)
        self.otps[key] = (code, time.time() + OTP_SECONDS, user_key)
        self.log("SMS to %s: OTP code %s" % (phone, code))
        return {"otphash": sha256(code), "user_key": user_key}

    def manager_info(self, u, mana):
        return {"manager_id": mana["user_id"], "manager_name": mana.get("user_name", ""),
                "manager_phone": mana.get("user_phone", ""),
                "manager_policy": u.get("manager_policy", "") if u.get("manager_id") == mana["user_id"] else ""}

    def new_user(self, req, level, **extra):
        uid = req.get("user_id")
        if not valid_id(uid) or not valid_hash(req.get("user_pw")):
            raise Refused("invalid")
        if uid in self.users:
            raise Refused("duplicate")
        u = {"user_id": uid, "user_pw": req["user_pw"].lower(), "user_name": req.get("user_name", ""),
             "user_level": level, "fails": 0, "devices": []}
        u.update(extra)
        self.users[uid] = u
        return u

    def set_sub_user(self, u, req):
        u["user_name"] = req.get("user_name", u.get("user_name", ""))
        u["policy"] = req.get("policy", "")
        u["all_device"] = int(req.get("all_device", 1))
        own = self.owned(self.users[u["parent"]])
        u["devices"] = [m.lower() for m in req.get("device", []) if m.lower() in own]

    # ---- commands -------------------------------------------------------------------------------------
    def cmd_RINFRA_LOGIN(self, req, base):
        u = self.users.get(req.get("user_id"))
        if u is None:
            raise Refused("incorrect")
        if u.get("locked"):
            raise Refused("lock")
        if u["fails"] >= MAX_FAILS:
            raise Refused("overincorrect")
        if u["user_pw"] != str(req.get("user_pw", "")).lower():
            u["fails"] += 1
            raise Refused("overincorrect" if u["fails"] >= MAX_FAILS else "incorrect")
        u["fails"] = 0
        mana = self.users.get((self.subscriber_of(u) or {}).get("manager_id", ""), {})
        rsp = {"user_level": u["user_level"], "user_name": u.get("user_name", ""),
               "mana_icon_url": mana.get("mana_icon_url", u.get("mana_icon_url", "")),
               "policy": "a" if u["user_level"] == SUBSCRIBER else u.get("policy", ""),
               "push_token": u.get("push_token", ""), "server_url": base,
               "device": [] if u["user_level"] in MANAGER_LEVELS
               else [self.device_json(self.devices[m]) for m in self.user_macs(u)],
               "notice": [{"notice_name": n["notice_name"], "body_url": n["body_url"].replace("{base}", base),
                           "btn_name": n.get("btn_name", ""), "btn_url": n.get("btn_url", "")} for n in self.notices]}
        if u.get("alert_msg"):
            rsp["alert_msg"] = u["alert_msg"]
            rsp["alert_url"] = u.get("alert_url", "")
        return rsp

    def cmd_RINFRA_ID_DUPLICATION_CHECK(self, req, base):
        if not valid_id(req.get("user_id")):
            raise Refused("invalid")
        if req["user_id"] in self.users:
            raise Refused("duplicate")
        return {}

    def cmd_RINFRA_SIGN_UP(self, req, base):
        self.new_user(req, SUBSCRIBER, user_phone=req.get("user_phone", ""), user_email=req.get("user_email", ""),
                      auth_type=req.get("auth_type", ""), manager_id="", manager_policy="")
        self.log("signed up %s" % req["user_id"])
        return {"user_id": req["user_id"]}

    def cmd_RINFRA_OTP_SEND(self, req, base):
        phone = str(req.get("phone", ""))
        if not phone:
            raise Refused("checkphone")
        if int(req.get("otp_mode", 1)) == 0:       # sign-up: the number must not belong to another user
            if any(u.get("user_phone") == phone for u in self.users.values()):
                raise Refused("checkphone")
            return {"otphash": self.send_otp(phone, phone)["otphash"]}
        u = self.users.get(req.get("user_id"))
        if u is None or not u.get("user_phone"):
            raise Refused("noregist")
        if u["user_phone"] != phone:
            raise Refused("checkphone")
        return {"otphash": self.send_otp(u["user_id"], phone)["otphash"]}

    def cmd_RINFRA_OTP_PW_BEGIN(self, req, base):
        u = self.user(req.get("user_id"))
        if not u.get("user_phone") or u["user_phone"] != req.get("phone"):
            raise Refused("checkphone")
        return self.send_otp(u["user_id"], u["user_phone"])

    def cmd_RINFRA_OTP_PW_CHANGE(self, req, base):
        u = self.user(req.get("user_id"))
        code, expiry, user_key = self.otps.get(u["user_id"], ("", float("inf"), ""))
        if time.time() > expiry:
            raise Refused("timeover")
        if code != req.get("otpnum") or user_key != req.get("user_key") or not valid_hash(req.get("new_pw")):
            raise Refused("authfail")
        del self.otps[u["user_id"]]
        u["user_pw"], u["fails"] = req["new_pw"].lower(), 0
        return {}

    def cmd_RINFRA_GET_USER_AUTH(self, req, base):
        u = self.user(req.get("user_id"))
        return {"user_id": u["user_id"], "auth_type": u.get("auth_type", ""),
                "user_phone": u.get("user_phone", ""), "user_email": u.get("user_email", "")}

    def cmd_RINFRA_VERIFY_USER_AUTH(self, req, base):
        u = self.user(req.get("user_id"))
        kind = req.get("auth_type")
        field = {"google": "user_email", "phone": "user_phone"}.get(kind)
        if field is None or u.get("auth_type") != kind or not u.get(field) or u[field] != req.get(field):
            raise Refused("authfail")
        self.tokens[u["user_id"]] = secrets.token_hex(16)
        return {"user_id": u["user_id"], "user_pw": self.tokens[u["user_id"]]}

    def cmd_RINFRA_SET_MY_PW(self, req, base):
        u = self.user(req.get("user_id"))
        given = str(req.get("user_pw", ""))
        if given != self.tokens.get(u["user_id"]) and given.lower() != u["user_pw"]:
            raise Refused("incorrect")
        if not valid_hash(req.get("new_pw")):
            raise Refused("invalid")
        self.tokens.pop(u["user_id"], None)
        u["user_pw"], u["fails"] = req["new_pw"].lower(), 0
        return {"user_id": u["user_id"]}

    def cmd_RINFRA_GET_MY_INFO(self, req, base):
        u = self.auth(req, "user")
        return {k: u.get(k, "") for k in ("user_id", "user_name", "user_phone", "user_email")}

    def cmd_RINFRA_SET_MY_INFO(self, req, base):
        u = self.auth(req, "user")
        if "new_pw" in req:
            if not valid_hash(req["new_pw"]):
                raise Refused("invalid")
            u["user_pw"] = req["new_pw"].lower()
        for k in ("user_name", "user_phone", "user_email"):
            u[k] = req.get(k, u.get(k, ""))
        return {"user_id": u["user_id"]}

    def cmd_RINFRA_SYNC_PUSH(self, req, base):
        u = self.auth(req, "user")
        u["push_token"] = req.get("push_token", "")
        return {"user_id": u["user_id"]}

    def cmd_RINFRA_SET_PUSH(self, req, base):
        u = self.auth(req, "user")
        u["push_token"] = req.get("push_token", "")
        u["push_app_type"] = req.get("app_type", 0)
        u["push_app_no"] = req.get("app_no", 0)
        return {"user_id": u["user_id"]}

    # sub-users of a subscriber
    def cmd_RINFRA_GET_USER_LIST(self, req, base):
        s = self.auth(req, "subscriber", (SUBSCRIBER,))
        return {"user": [{"user_name": u.get("user_name", ""), "user_id": u["user_id"]}
                         for u in self.users.values() if u.get("parent") == s["user_id"]]}

    def sub_user(self, s, uid):
        u = self.user(uid)
        if u.get("parent") != s["user_id"]:
            raise Refused("permission")
        return u

    def cmd_RINFRA_ADD_USER(self, req, base):
        s = self.auth(req, "subscriber", (SUBSCRIBER,))
        u = self.new_user(req, SUB_USER, parent=s["user_id"])
        self.set_sub_user(u, req)
        return {"user_id": u["user_id"]}

    def cmd_RINFRA_UPDATE_USER_INFO(self, req, base):
        s = self.auth(req, "subscriber", (SUBSCRIBER,))
        u = self.sub_user(s, req.get("user_id"))
        if "user_pw" in req:
            if not valid_hash(req["user_pw"]):
                raise Refused("invalid")
            u["user_pw"] = req["user_pw"].lower()
        self.set_sub_user(u, req)
        return {"user_id": u["user_id"]}

    def cmd_RINFRA_GET_USER_INFO(self, req, base):
        u = self.sub_user(self.auth(req, "subscriber", (SUBSCRIBER,)), req.get("user_id"))
        return {"user_id": u["user_id"], "user_name": u.get("user_name", ""), "policy": u.get("policy", ""),
                "all_device": u.get("all_device", 1), "device": u["devices"]}

    def cmd_RINFRA_REMOVE_USER(self, req, base):
        u = self.sub_user(self.auth(req, "subscriber", (SUBSCRIBER,)), req.get("user_id"))
        del self.users[u["user_id"]]
        return {"user_id": u["user_id"]}

    # devices
    def cmd_RINFRA_ADD_DEVICE_ON_MOBILE(self, req, base):
        s = self.auth(req, "subscriber", (SUBSCRIBER,))
        d = self.device(req.get("mac_address"))
        if d["owner"]:
            raise Refused("existmac")
        d["owner"] = s["user_id"]
        return {}

    def cmd_RINFRA_AS_REMOTE_REGIST(self, req, base, on=True):
        s = self.auth(req, "subscriber", (SUBSCRIBER,))
        d = self.accessible(s, req.get("mac_address"))
        d["as_remote"] = on
        self.log("AS remote %s for %s" % ("requested" if on else "closed", d["mac_address"]))
        return {"mac_address": d["mac_address"]}

    def cmd_RINFRA_AS_REMOTE_UNREGIST(self, req, base):
        return self.cmd_RINFRA_AS_REMOTE_REGIST(req, base, False)

    def cmd_RINFRA_MODIFY_DEVICE_NAME(self, req, base):
        d = self.accessible(self.auth(req, "user"), req.get("mac_address"))
        d["device_name"] = req.get("device_name", "")
        return {"mac_address": d["mac_address"]}

    def cmd_RINFRA_SET_DEVICE_POSITION(self, req, base):
        d = self.accessible(self.auth(req, "user"), req.get("mac_address"))
        d["position"] = req.get("position", "")
        return {"mac_address": d["mac_address"]}

    # the subscriber's manager
    def cmd_RINFRA_GET_MANAGER_INFO(self, req, base):
        u = self.auth(req, "user", (SUBSCRIBER,))
        mana = self.users.get(u.get("manager_id", ""))
        if mana is None:
            raise Refused("nodata")
        return self.manager_info(u, mana)

    def cmd_RINFRA_SEARCH_MANAGER(self, req, base):
        u = self.auth(req, "user", (SUBSCRIBER,))
        mana = self.users.get(req.get("manager_id"))
        if mana is None or mana["user_level"] not in MANAGER_LEVELS:
            raise Refused("nodata")
        u["found_manager"] = mana["user_id"]   # the manager that SET_MANAGER_POLICY "a" then takes on
        return self.manager_info(u, mana)

    def cmd_RINFRA_SET_MANAGER_POLICY(self, req, base):
        u = self.auth(req, "user", (SUBSCRIBER,))
        if not u.get("manager_id"):
            if not u.get("found_manager") or req.get("manager_policy") != "a":
                raise Refused("nodata")
            u["manager_id"] = u.pop("found_manager")   # a subscriber without a manager gives access to one it found
        u["manager_policy"] = req.get("manager_policy", "")
        return {}

    # shares
    def own_share(self, u, no):
        s = self.shares.get(int(no))
        if s is None or s["owner"] != u["user_id"]:
            raise Refused("nodata")
        return s

    def cmd_RINFRA_GET_SHARE_LIST(self, req, base):
        u = self.auth(req, "user")
        d = self.accessible(u, req.get("mac_address"))
        return {"share": [self.share_json(s) for s in self.shares.values()
                          if s["owner"] == u["user_id"] and s["mac_address"] == d["mac_address"]]}

    def cmd_RINFRA_ADD_SHARE(self, req, base):
        u = self.auth(req, "user")
        d = self.accessible(u, req.get("mac_address"))
        key = secrets.token_hex(16)
        s = {"share_no": self.next_share, "owner": u["user_id"], "mac_address": d["mac_address"],
             "share_name": req.get("share_name", ""), "selected_connect": int(req.get("selected_connect", 0)),
             "effective_time": int(req.get("effective_time", 0)), "policy": req.get("policy", "l"),
             "share_lang": req.get("share_lang", ""), "auth_key": key, "url": SHARE_LINK + key}
        self.shares[self.next_share] = s
        self.next_share += 1
        return {"share": self.share_json(s)}

    def cmd_RINFRA_MODIFY_SHARE(self, req, base):
        s = self.own_share(self.auth(req, "user"), req.get("share_no"))
        s["selected_connect"] = int(req.get("selected_connect", s["selected_connect"]))
        s["share_name"] = req.get("share_name", s["share_name"])
        s["effective_time"] = int(req.get("effective_time", s["effective_time"]))
        return {"share": self.share_json(s)}

    def cmd_RINFRA_DELETE_SHARE(self, req, base):
        s = self.own_share(self.auth(req, "user"), req.get("share_no"))
        del self.shares[s["share_no"]]
        return {}

    def cmd_RINFRA_VERIFY_SHARE_KEY(self, req, base):
        s = next((s for s in self.shares.values() if s["auth_key"] == req.get("share_key")), None)
        if s is None or s["mac_address"].lower() not in self.devices:
            raise Refused("fail")
        if s["effective_time"] < time.time():
            raise Refused("invalidsharetime")
        return {"policy": s["policy"], "selected_connect": s["selected_connect"],
                "device": self.device_json(self.devices[s["mac_address"].lower()])}

    # manager
    def subscriber_for(self, mana, uid):
        s = self.users.get(uid)
        if s is None or s["user_level"] != SUBSCRIBER:
            raise Refused("nodata")
        if s.get("manager_id") not in ("", None, mana["user_id"]):
            raise Refused("other")
        return s

    def cmd_RINFRA_REGISTER_SUBSCRIBER(self, req, base):
        mana = self.auth(req, "manager", MANAGER_LEVELS)
        s = self.subscriber_for(mana, req.get("subscriber"))
        s["manager_id"] = mana["user_id"]
        s.setdefault("manager_policy", "")
        return {"user_id": s["user_id"], "user_name": s.get("user_name", "")}

    def cmd_RINFRA_GET_SUBSCRIBER_LIST(self, req, base):
        mana = self.auth(req, "manager", MANAGER_LEVELS)
        return {"user": [{"user_name": s.get("user_name", ""), "user_id": s["user_id"]} for s in self.managed(mana)]}

    def cmd_RINFRA_GET_DEVICE_LIST(self, req, base):
        mana = self.auth(req, "manager", MANAGER_LEVELS)
        return {"device": [self.device_json(self.devices[m], True) for m in self.user_macs(mana)]}

    def cmd_RINFRA_GET_SUBSCRIBER_INFO(self, req, base):
        mana = self.auth(req, "manager", MANAGER_LEVELS)
        s = self.subscriber_for(mana, req.get("subscriber"))
        if s.get("manager_id") != mana["user_id"]:
            raise Refused("other")
        return {"user_id": s["user_id"], "user_name": s.get("user_name", ""),
                "device": [self.device_json(self.devices[m], True) for m in self.owned(s)]}

    def cmd_RINFRA_ADD_DEVICE_BY_MANAGER(self, req, base):
        mana = self.auth(req, "manager", MANAGER_LEVELS)
        s = self.subscriber_for(mana, req.get("subscriber_id"))
        if s.get("manager_id") != mana["user_id"]:
            raise Refused("other")
        d = self.device(req.get("mac_address"))
        if d["owner"]:
            raise Refused("existmac")
        d["owner"] = s["user_id"]
        return {}

    def cmd_RINFRA_MODIFY_MANA_TAG(self, req, base):
        d = self.accessible(self.auth(req, "manager", MANAGER_LEVELS), req.get("mac_address"))
        d["mana_tag"] = req.get("mana_tag", "")
        return {"mac_address": d["mac_address"]}

    def run(self, req, base):
        command = req.get("command", "NONE")
        rsp = {"command": command}
        with self.lock:
            try:
                handler = getattr(self, "cmd_" + str(command), None)
                if handler is None:
                    raise Refused("unknown")
                rsp.update(handler(req, base))
                rsp["return"] = "success"
            except Refused as r:
                rsp["return"] = str(r)
            except (ValueError, TypeError, AttributeError):
                rsp["return"] = "invalid"
        self.log("%s %s -> %s" % (command, req.get("user_id") or req.get("manager_id") or req.get("subscriber_id") or "",
                                  rsp["return"]))
        return rsp

    def devkey(self, mac):
        """POST /infra/devkey.do: a fresh key for the device's web setup, as key=value lines."""
        with self.lock:
            d = self.devices.get(mac.lower())
            if d is None:
                return "return=noregist\n"
            d["devkey"] = secrets.token_hex(8)
            return "return=success\ndevkey=%s\n" % d["devkey"]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None
    scheme = "http"

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        base = "%s://%s:%d" % (self.scheme, (self.headers.get("Host") or "127.0.0.1").split(":")[0],
                               self.server.server_address[1])
        if self.path == "/infra/rinfra_json_cmd.do":
            try:
                req = json.loads(body)
                reply = json.dumps(self.store.run(req if isinstance(req, dict) else {}, base))
            except ValueError:
                reply = json.dumps({"command": "NONE", "return": "invalid"})
            self.answer(200, "application/json", reply)
        elif self.path == "/infra/devkey.do":
            form = dict(p.split("=", 1) for p in body.split("&") if "=" in p)
            self.answer(200, "text/plain", self.store.devkey(form.get("mac", "")))
        else:
            self.answer(404, "text/plain", "not found\n")

    def do_GET(self):
        notices = self.store.notices
        for i, n in enumerate(notices):
            if self.path == "/infra/notice/%d" % (i + 1):
                return self.answer(200, "text/html", n.get("html", ""))
        self.answer(404, "text/plain", "not found\n")

    def answer(self, code, kind, text):
        data = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser(description="R-Infra server replacement")
    ap.add_argument("--port", type=int, default=8443)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--seed", default=__file__.rsplit("/", 1)[0] + "/rinfra_seed.json")
    ap.add_argument("--log", help="append the log here instead of stderr")
    ap.add_argument("--cert", help="PEM certificate: serve TLS (server_ssl=1)")
    ap.add_argument("--key", help="PEM private key for --cert")
    args = ap.parse_args()
    out = open(args.log, "a", buffering=1) if args.log else sys.stderr

    def log(line):
        out.write(time.strftime("%H:%M:%S ") + line + "\n")
        out.flush()

    with open(args.seed) as f:
        Handler.store = Store(json.load(f), log)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    if args.cert:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(args.cert, args.key)
        server.socket = ctx.wrap_socket(server.socket, server_side=True)
        Handler.scheme = "https"
    print("listening %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
