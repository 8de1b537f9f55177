#!/usr/bin/env python3
# Replacement for the push server DvrPush registers with (the real one can't be had): keeps each token's DVRs.
# Run: python3 stubs/push_server.py [--host 127.0.0.1] [--port 6602]; the app reaches it through `server_host`.
"""One request per connection, as DvrPush.SendPushAlarmInfo sends it: 'R' 'F', a 4-byte big-endian body length,
the body as UTF-8 JSON {Opcode 65536, DeviceType, AppType, Localization, TokenSize, Token, MacAddress, DVRCount,
DVRInfoList [{PushYN "true"|"false", DVRMacAddress "AA:BB:CC:DD:EE:FF", DVRName}]}. "true" registers the DVR for
the token, "false" removes it. A well-formed request is answered SUCC, any other FAIL. Each request prints one line:
  REG <token> +<added mac>... -<removed mac>... = <macs now registered for the token, comma-separated>
  BAD <reason>"""
import argparse
import json
import re
import socketserver
import struct
import sys
import threading

MAC = re.compile(r"^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$")
MAX_BODY = 1 << 20
registered = {}  # token -> {mac: name}
lock = threading.Lock()


def read_exact(sock, n):
    data = b""
    while len(data) < n:
        part = sock.recv(n - len(data))
        if not part:
            raise ValueError("short frame")
        data += part
    return data


def check(req):
    if not isinstance(req, dict) or req.get("Opcode") != 65536:
        raise ValueError("Opcode")
    token = req.get("Token")
    if not isinstance(token, str) or len(token) < 2 or req.get("TokenSize") != len(token):
        raise ValueError("Token")
    dvrs = req.get("DVRInfoList")
    if not isinstance(dvrs, list) or req.get("DVRCount") != len(dvrs):
        raise ValueError("DVRCount")
    for d in dvrs:
        if not isinstance(d, dict) or d.get("PushYN") not in ("true", "false"):
            raise ValueError("PushYN")
        if not isinstance(d.get("DVRMacAddress"), str) or not MAC.match(d["DVRMacAddress"]):
            raise ValueError("DVRMacAddress")
    return token, dvrs


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        self.request.settimeout(10)
        try:
            head = read_exact(self.request, 6)
            if head[:2] != b"RF":
                raise ValueError("no RF header")
            (size,) = struct.unpack(">I", head[2:])
            if size > MAX_BODY:
                raise ValueError("body too long")
            token, dvrs = check(json.loads(read_exact(self.request, size).decode("utf-8")))
        except (ValueError, OSError) as e:  # json and unicode errors are ValueErrors
            print("BAD", e, flush=True)
            self.request.sendall(b"FAIL")
            return
        with lock:
            macs = registered.setdefault(token, {})
            changes = []
            for d in dvrs:
                mac = d["DVRMacAddress"].upper()
                if d["PushYN"] == "true":
                    macs[mac] = d.get("DVRName", "")
                    changes.append("+" + mac)
                else:
                    macs.pop(mac, None)
                    changes.append("-" + mac)
            print("REG", token, " ".join(changes), "=", ",".join(sorted(macs)), flush=True)
        self.request.sendall(b"SUCC")


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    ap = argparse.ArgumentParser(description="push registration server for DvrPush")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=6602)
    args = ap.parse_args()
    try:
        server = Server((args.host, args.port), Handler)
    except OSError as e:
        print("cannot listen on %s:%d: %s" % (args.host, args.port, e), file=sys.stderr, flush=True)
        sys.exit(2)
    print("listening on %s:%d" % (args.host, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
