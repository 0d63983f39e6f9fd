#!/usr/bin/env python3
# Stand-in for the property's panel server, for runs and tests on this machine only.
# It answers POST /actions {"action", "args"} in the shapes the TV app parses, from the data in
# panel-data.json, and serves the relay (/relay), sound (/sound) and arcade (/arcade) URLs. Radio
# stations and live channels stream without end in real time; movies and episodes are finished files.
# State (devices, watch history, read bulletins, orders) lives in memory for the life of the process.
# Shop payment is a billing service and is not rebuilt: orders stay pending and expire after
# --order-ttl seconds; only POST /admin/pay (used by tests alone) marks one paid. POST /admin/slow
# (tests alone) makes the answers to one search query late, as a busy panel's are.
# Usage: python3 stubs/panel.py PORT [--order-ttl SECONDS] [--sign-out DEVICE_KEY]
import io, json, math, os, re, secrets, struct, sys, threading, time, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "panel-data.json"), encoding="utf-8"))
lock = threading.Lock()
devices = {}        # deviceKey -> {"id", "credential", "room"}
watched = {}        # view scope -> list of watch records, newest first
read_bulletins = {} # deviceKey -> set of bulletin ids
orders = {}         # order id -> {"payToken", "created", "state", "items", "room"}
sign_outs = set()   # device keys with a queued sign-out
received = []       # every action received, for tests: {"action", "args", "device"}
slow = {}           # search query -> seconds its answers wait, set by tests as a busy panel
ORDER_TTL = 900.0


class Refused(Exception):
    def __init__(self, message, status=400):
        super().__init__(message)
        self.status = status


RATE = 8000


def tone(freq, first, count):
    """Samples first .. first+count of a quiet mono 16-bit sine tone at RATE."""
    return b"".join(struct.pack("<h", int(3000 * math.sin(2 * math.pi * freq * i / RATE)))
                    for i in range(first, first + count))


def tone_wav(seconds, freq=440):
    """A mono 8 kHz WAV of a quiet sine tone, standing in for recorded audio."""
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(RATE)
        w.writeframes(tone(freq, 0, int(RATE * seconds)))
    return out.getvalue()


def live_urls():
    """Radio stations and live TV channels: streams that do not end."""
    return {s["streamUrl"] for s in DATA["radio"]} | {i["url"] for i in DATA["catalogue"]["live"]}


def device_of(key, credential):
    dev = devices.get(key or "")
    if dev is None or not credential or dev["credential"] != credential:
        raise Refused("This TV is not paired with the panel — pair it again.", 401)
    return dev


def line_room(args):
    """Finds the room whose line the xtream arguments log in as."""
    for number, room in DATA["rooms"].items():
        line = room["line"]
        if (args.get("serverUrl"), args.get("username"), args.get("password")) == \
                (line["serverUrl"], line["username"], line["password"]):
            return number
    raise Refused("The TV line login was refused.", 403)


def part_items(part):
    return DATA["catalogue"].get("movies" if part not in ("live", "series") else part, [])


def order_state(order):
    if order["state"] == "pending" and time.time() - order["created"] > ORDER_TTL:
        order["state"] = "expired"
    return order["state"]


def feed(dev, args):
    room = DATA["rooms"][dev["room"]]
    read = read_bulletins.get(dev["key"], set())
    bulletins = [dict(b, read=b["id"] in read) for b in DATA["bulletins"]]
    cat = DATA["catalogue"]
    return {
        "propertyName": DATA["property"]["name"], "logoUrl": DATA["property"]["logoUrl"],
        "roomNumber": dev["room"], "guestName": room["guestName"],
        "welcomeLanguages": DATA["welcomeLanguages"], "welcomeTexts": DATA["welcomeTexts"],
        "welcomeAudioUrls": {},
        "bulletins": bulletins, "unreadCount": sum(1 for b in bulletins if not b["read"]),
        "shopEnabled": DATA["shopEnabled"], "shopProducts": DATA["shopProducts"],
        "guideItems": DATA["guideItems"],
        "catalogueTotals": {"live": len(cat["live"]), "movies": len(cat["movies"]), "series": len(cat["series"])},
        "continueWatching": watched.get(args.get("viewScope", ""), []),
    }


def concierge_answer(question, lang):
    """Answers from the guide item sharing the most words with the question."""
    words = set(re.findall(r"\w+", question.lower()))
    best, best_score = None, 0
    for item in DATA["guideItems"]:
        texts = [item["title"], item["body"]] + [t.get("title", "") + " " + t.get("body", "") for t in item.get("translations", {}).values()]
        score = len(words & set(re.findall(r"\w+", " ".join(texts).lower())))
        if score > best_score:
            best, best_score = item, score
    if best is None:
        return "I don't have that in the guide — reception will be glad to help."
    return best.get("translations", {}).get(lang, {}).get("body") or best["body"]


def act(action, args, key, credential):
    if action == "recogniseDevice":
        dev = devices.get(args.get("deviceKey", ""))
        return {"deviceId": dev["id"]} if dev else {}
    if action == "pairEnrolmentCode":
        code = str(args.get("code", "")).strip().upper()
        if code in DATA["staffCodes"]:
            return {"appKind": "staff_app"}
        number = next((n for n, r in DATA["rooms"].items() if r["enrolmentCode"] == code), None)
        if number is None or not args.get("deviceKey"):
            return {"ok": False, "error": "That pairing code is not valid — check it in the panel."}
        room = DATA["rooms"][number]
        dev = {"id": len(devices) + 1, "credential": secrets.token_hex(16), "room": number, "key": args["deviceKey"]}
        devices[args["deviceKey"]] = dev
        return {"appKind": "guest_tv", "deviceCredential": dev["credential"], "deviceId": dev["id"],
                "propertyName": DATA["property"]["name"], "roomNumber": number,
                "line": dict(room["line"], subscriberId=room["subscriberId"], roomNumber=number)}

    dev = device_of(key, credential)
    if action == "getAppFeed":
        return feed(dev, args)
    if action == "recordWatch":
        records = watched.setdefault(args.get("scope", ""), [])
        records[:] = [r for r in records if r.get("url") != args.get("url")]
        records.insert(0, {k: args[k] for k in ("itemKind", "title", "sub", "image", "url", "seriesId",
                                                "positionSeconds", "durationSeconds") if k in args})
        return {}
    if action == "clearMyViewingLists":
        watched.pop(args.get("scope", ""), None)
        return {}
    if action == "markBulletinRead":
        read_bulletins.setdefault(dev["key"], set()).add(args.get("bulletinId"))
        return {}
    if action == "pollDeviceCommands":
        signed_out = dev["key"] in sign_outs
        if signed_out:
            sign_outs.discard(dev["key"]); devices.pop(dev["key"], None)
        return {"signOut": signed_out}
    if action in ("xtreamCatalogPart", "xtreamCatalogCategory", "xtreamRecentlyAdded", "xtreamSearch", "xtreamSeriesEpisodes"):
        line_room(args)
        if action == "xtreamSeriesEpisodes":
            return {"episodes": DATA["episodes"].get(str(args.get("seriesId")), [])}
        items = part_items(args.get("part", ""))
        if action == "xtreamCatalogCategory":
            items = [i for i in items if i["category"] == args.get("category")]
        elif action == "xtreamRecentlyAdded":
            items = sorted(items, key=lambda i: i.get("added", 0), reverse=True)[:int(args.get("limit", 50))]
        elif action == "xtreamSearch":
            q = str(args.get("query", "")).lower()
            items = [i for i in items if q in i["name"].lower() or q in i["category"].lower()]
            return {"items": items, "totalMatches": len(items)}
        return {"items": items, "total": len(items)}
    if action == "placeShopOrder":
        products = {p["id"]: p for p in DATA["shopProducts"]}
        lines = args.get("items") or []
        if not lines:
            return {"ok": False, "error": "The basket is empty."}
        for line in lines:
            p = products.get(line.get("productId"))
            if p is None or not 0 < line.get("qty", 0) <= p["stock"]:
                return {"ok": False, "error": "Some of those items are no longer available."}
        order = {"id": len(orders) + 1, "payToken": secrets.token_hex(8), "created": time.time(),
                 "state": "pending", "items": lines, "room": dev["room"]}
        orders[order["id"]] = order
        total = sum(products[l["productId"]]["priceCents"] * l["qty"] for l in lines)
        return {"order": {"id": order["id"], "totalCents": total}, "payToken": order["payToken"]}
    if action == "getShopOrderPayment":
        order = orders.get(args.get("orderId"))
        if order is None or order["payToken"] != args.get("payToken"):
            return {"ok": False, "error": "Unknown order."}
        return {"state": order_state(order)}
    if action == "conciergeChat":
        return {"answer": concierge_answer(str(args.get("question", "")), args.get("lang", "en"))}
    if action == "getRadioStations":
        return {"stations": [s for s in DATA["radio"] if s["genre"] == args.get("genre")]}
    if action == "checkGamesAccess":
        return {"gamesPanelLink": BASE + "/arcade"}
    return {"ok": False, "error": "Unknown action " + action}


ARCADE = b"""<!doctype html><html><body style="background:#101828;color:#f5ecd7;font-family:sans-serif">
<h1>Arcade</h1><p id="msg">Enter your access code to play.</p><button id="start">Start</button></body></html>"""


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, ctype="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_live(self, freq):
        """Streams the tone as a WAV with no end, two seconds ahead and then in step with the clock,
        until the client hangs up."""
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.end_headers()
        began, sent = time.time(), 0
        try:
            self.wfile.write(b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVEfmt " +
                             struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16) + b"data" + struct.pack("<I", 0xFFFFFFFF))
            while True:
                due = int((time.time() - began + 2) * RATE)
                self.wfile.write(tone(freq, sent, due - sent))
                sent = due
                time.sleep(0.1)
        except OSError:  # the app hung up
            pass

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return json.loads(raw or b"{}")

    def do_POST(self):
        path = urlparse(self.path).path
        try:
            req = self.body()
        except ValueError:
            return self.send(400, {"ok": False, "error": "Bad request body."})
        if path == "/actions" and req.get("action") == "xtreamSearch":
            time.sleep(slow.get(str((req.get("args") or {}).get("query")), 0))  # outside the lock
        with lock:
            if path == "/admin/pay":      # tests only: the billing service reports a payment
                order = orders.get(req.get("orderId"))
                if order and order_state(order) == "pending":
                    order["state"] = "paid"
                return self.send(200, {"ok": order is not None})
            if path == "/admin/slow":     # tests only: searches for this query answer late
                slow[req.get("query", "")] = float(req.get("seconds", 0))
                return self.send(200, {"ok": True})
            if path == "/admin/signout":  # the panel's "sign this TV out" button
                sign_outs.add(req.get("deviceKey", ""))
                return self.send(200, {"ok": True})
            if path != "/actions":
                return self.send(404, {"ok": False, "error": "Not found."})
            action, args = req.get("action", ""), req.get("args") or {}
            key, cred = self.headers.get("X-SeldeVan-Device-Key"), self.headers.get("X-SeldeVan-Device-Credential")
            received.append({"action": action, "args": args, "device": key})
            try:
                if action == "conciergeSpeak":
                    device_of(key, cred)
                    return self.send(200, tone_wav(min(3.0, 0.05 * len(str(args.get("text", ""))))), "audio/wav")
                return self.send(200, act(action, args, key, cred))
            except Refused as e:
                return self.send(e.status, {"ok": False, "error": str(e)})

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        live = None
        with lock:
            if url.path == "/admin/received":
                return self.send(200, received)
            if url.path == "/arcade":
                return self.send(200, ARCADE, "text/html")
            if url.path in ("/relay", "/sound"):
                try:
                    device_of(q.get("dk"), q.get("dc"))
                except Refused as e:
                    return self.send(e.status, {"ok": False, "error": str(e)})
                known = [i.get("url") for p in DATA["catalogue"].values() for i in p] + \
                        [e["url"] for eps in DATA["episodes"].values() for e in eps] + [s["streamUrl"] for s in DATA["radio"]]
                if q.get("u") not in known:
                    return self.send(404, {"ok": False, "error": "Unknown stream."})
                # The upstream streams are out of reach here; each plays as a tone of its own pitch.
                pitch = 220 + known.index(q["u"]) * 20
                if q["u"] not in live_urls():
                    return self.send(200, tone_wav(max(1.0, 10.0 - float(q.get("start", 0))), pitch), "audio/wav")
                live = pitch
        if live is not None:
            return self.send_live(live)  # outside the lock: it runs until the app hangs up
        self.send(404, {"ok": False, "error": "Not found."})

    def log_message(self, *a):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    if "--order-ttl" in sys.argv:
        ORDER_TTL = float(sys.argv[sys.argv.index("--order-ttl") + 1])
    if "--sign-out" in sys.argv:
        sign_outs.add(sys.argv[sys.argv.index("--sign-out") + 1])
    BASE = "http://127.0.0.1:%d" % port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("panel stand-in on " + BASE, flush=True)
    server.serve_forever()
