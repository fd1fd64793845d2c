#!/usr/bin/env python3
"""Stand-in for the WinBate app's servers, for local runs only (Python 3 standard library).

It serves on 127.0.0.1 what the app calls, all under one origin:
  - the REST API under /api/v1/ (accounts and sessions, wallet and ledger, deposit and withdrawal
    requests, gateway deposits and payouts, saved cards, 3FA, support chat, favourites, rewards
    targets, sportsbook, casino catalogue from stubs/catalog.json, app config and version);
  - the realtime stream GET /api/v1/realtime/events (server-sent events);
  - push registration POST/DELETE /api/v1/player/push and the feed GET /api/v1/player/push/feed;
  - plain pages standing in for what is not rebuilt here: a game (/play/...), a sportsbook
    (/sportsbook/...), the payment page (/pay/...), game images (/img/...) and the update APK.
State lives in memory while it runs. The operator's side (resolving requests, settling bets,
answering support, pushing a message, ending sessions) is under /operator/, see README.md.

    python3 stubs/server.py --port 8080
"""
import argparse
import hashlib
import io
import json
import os
import queue
import re
import secrets
import struct
import threading
import time
import traceback
import zipfile
import zlib
from datetime import datetime, timedelta, timezone
from html import escape
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalog.json"), encoding="utf-8") as f:
    CAT = json.load(f)
VENDORS = {v["code"]: v for v in CAT["vendors"]}
GAMES = CAT["games"]
DHAKA = timezone(timedelta(hours=6))
HOUSE = "house"
COOKIE = "ps_player_session"
APK_PATH = "/downloads/winbate.apk"
STARTED = time.time()
LOCK = threading.RLock()
ARGS = argparse.Namespace(session_ttl=43200, app_version="3.0.0", app_build=252, maintenance=None, min_version="1.0.0")

players, wallets, sessions, cookies = {}, {}, {}, {}   # sessions: token -> session; cookies: cookie -> token
requests_, bets, ledger = {}, {}, []                   # funding requests, sports bets, ledger entries
cards, security, favorites, claims = {}, {}, {}, {}    # per player id
tickets = {}                                           # "u:<player id>" or "g:<guest id>" -> {ticket, messages}
push_regs, feeds, streams, launches = {}, {}, {}, {}   # push_regs: auth token -> {fcm token: registration}


class ApiError(Exception):
    def __init__(self, status, error, code=None, **extra):
        super().__init__(error)
        self.status, self.body = status, dict(success=False, error=error, message=error, errorCode=code, **extra)


class Raw:
    def __init__(self, body, ctype="text/html; charset=utf-8", status=200, headers=()):
        self.body, self.ctype, self.status, self.headers = body, ctype, status, list(headers)


class Stream:
    pass


# ---------------------------------------------------------------- helpers

def now_ms():
    return int(time.time() * 1000)


def iso(ts=None):
    t = datetime.fromtimestamp(time.time() if ts is None else ts, timezone.utc)
    return t.isoformat(timespec="milliseconds").replace("+00:00", "Z")


def day(ts=None, offset=0):
    return (datetime.fromtimestamp(ts or time.time(), DHAKA) + timedelta(days=offset)).date().isoformat()


def new_id(prefix):
    return prefix + secrets.token_hex(5)


def money(x):
    return round(float(x), 2)


def num(v):
    try:
        return float(str(v).replace(",", ""))
    except (TypeError, ValueError):
        return 0.0


def taka(x):
    return f"৳{x:,.0f}"


def norm(s):
    return re.sub(r"[^a-z0-9]", "", str(s or "").lower())


def bd_phone(s):
    d = re.sub(r"[^0-9]", "", str(s or ""))
    if d.startswith("880") and len(d) >= 13:
        d = d[3:]
    return "0" + d if len(d) == 10 and d.startswith("1") else d


def mask(phone):
    return phone[:3] + "*" * max(0, len(phone) - 6) + phone[-3:] if len(phone) > 6 else phone


def clean(v):
    """The client's Moshi adapters reject null for non-null fields: drop None and private (_) keys."""
    if isinstance(v, dict):
        return {k: clean(x) for k, x in v.items() if x is not None and not k.startswith("_")}
    if isinstance(v, list):
        return [clean(x) for x in v]
    return v


def ok(data=None, **extra):
    return dict(success=True, data=data, **extra)


def hash_pw(pw, salt):
    return hashlib.pbkdf2_hmac("sha256", str(pw).encode(), salt.encode(), 20000).hex()


def png(name, size=64):
    """A solid square in a colour taken from the name: the placeholder for every image."""
    rgb = hashlib.md5(name.encode()).digest()[:3]
    rows = (b"\x00" + rgb * size) * size

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def make_apk():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("README.txt", "Stand-in update package served by stubs/server.py; not an installable app.\n")
    return buf.getvalue()


APK = make_apk()


def page(title, body):
    return Raw(("<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
                f"<title>{escape(title)}</title><style>body{{background:#070D1E;color:#E8ECF4;font-family:sans-serif;"
                "padding:16px}a{color:#F59E0B}.box{background:#0E162E;border-radius:12px;padding:12px;margin:10px 0}"
                f"</style></head><body><h2>{escape(title)}</h2>{body}"
                "<p><small>Stand-in page from stubs/server.py</small></p></body></html>").encode())


# ---------------------------------------------------------------- sessions, wallet, events

def live(s):
    return now_ms() - s["lastActive"] < ARGS.session_ttl * 1000


def bearer(h):
    a = h.headers.get("Authorization", "")
    return a[7:].strip() if a.startswith("Bearer ") else ""


def session_of(h):
    """The live session named by the Bearer token, else by the ps_player_session cookie."""
    jar = SimpleCookie()
    try:
        jar.load(h.headers.get("Cookie", ""))
    except Exception:
        pass
    cookie = jar[COOKIE].value if COOKIE in jar else ""
    with LOCK:
        for tok in (bearer(h), cookies.get(cookie)):
            s = sessions.get(tok or "")
            if s and live(s):
                s["lastActive"] = now_ms()
                return s
    return None


def start_session(r, p):
    s = dict(id=new_id("sess_"), token=secrets.token_urlsafe(24), cookie=secrets.token_hex(16),
             playerId=p["id"], ip=r.ip, lastActive=now_ms())
    sessions[s["token"]], cookies[s["cookie"]] = s, s["token"]
    r.headers_out.append(("Set-Cookie", f"{COOKIE}={s['cookie']}; Path=/; HttpOnly; Max-Age={ARGS.session_ttl}"))
    return s


def end_session(s):
    sessions.pop(s["token"], None)
    cookies.pop(s["cookie"], None)
    for tok, q in streams.get(s["playerId"], []):
        if tok == s["token"]:
            q.put(None)   # closes that device's realtime stream


def auth_result(s):
    p = players[s["playerId"]]
    p["vipLevel"] = vip_of(p["id"])["vipLevel"]
    return dict(user=p, wallet=wallets[p["id"]], token=s["token"], sessionId=s["id"],
                expiresAt=s["lastActive"] + ARGS.session_ttl * 1000)


def move(pid, amount, kind, ref_type, ref_id, reason):
    """Every balance change: credit (amount > 0) or debit the cash wallet and write its ledger entry."""
    w = wallets[pid]
    if amount < 0 and w["cashBalance"] + amount < -0.001:
        raise ApiError(400, "Insufficient balance.", "INSUFFICIENT_FUNDS")
    w["cashBalance"], w["updatedAt"] = money(w["cashBalance"] + amount), iso()
    credit = amount > 0
    e = dict(id=new_id("le_"), transactionId=new_id("tx_"), debitAccountId=HOUSE if credit else pid,
             creditAccountId=pid if credit else HOUSE, amount=money(abs(amount)), currency="BDT",
             transferType=kind, referenceType=ref_type, referenceId=ref_id, reason=reason, timestamp=iso(),
             _pid=pid, _ts=time.time())
    e["resultingBalanceCredit" if credit else "resultingBalanceDebit"] = w["cashBalance"]
    ledger.append(e)
    return e


def need_balance(pid, amount):
    if wallets[pid]["cashBalance"] + 0.001 < amount:
        raise ApiError(400, "Insufficient balance.", "INSUFFICIENT_FUNDS")


def total(pid, kind, on_day=None):
    return money(sum(e["amount"] for e in ledger if e["_pid"] == pid and e["transferType"] == kind
                     and (on_day is None or day(e["_ts"]) == on_day)))


def publish(pid, event, push=None):
    """Sends an event to the player's realtime streams and, with push, queues a push-feed item."""
    ev = clean(dict(event, playerId=pid, timestamp=iso()))
    for _, q in list(streams.get(pid, [])):
        q.put(ev)
    if push:
        items = feeds.setdefault(pid, [])
        items.append(clean(dict(push, id=new_id("push_"))))
        del items[:-50]
    print(f"[event] {players[pid]['username']}: {json.dumps(ev, ensure_ascii=False)}", flush=True)


def turnover(pid):
    rule = CAT["config"]["turnoverRule"]
    deposited, wagered = total(pid, "CASH_DEPOSIT"), total(pid, "BET_DEBIT")
    required = deposited * rule["multiplier"] if rule["enabled"] and deposited >= rule["minDepositForTurnover"] else 0.0
    remaining = max(0.0, required - wagered)
    return dict(ruleEnabled=rule["enabled"], totalDeposited=deposited, requiredTurnover=money(required),
                achievedTurnover=wagered, remainingTurnover=money(remaining), turnoverMultiplier=rule["multiplier"],
                isUnlocked=remaining <= 0, sportsTurnover=wagered, casinoTurnover=0.0,
                progressPercent=100.0 if required <= 0 else money(min(100.0, wagered / required * 100)), currency="BDT")


def check_withdrawable(pid, amount):
    need_balance(pid, amount)
    t = turnover(pid)
    if not t["isUnlocked"]:
        raise ApiError(400, f"Bet {taka(t['remainingTurnover'])} more before withdrawing.", "TURNOVER_LOCKED")


def new_request(pid, kind, amount, method, **extra):
    p = players[pid]
    fr = dict(id=new_id("req_"), playerId=pid, playerName=p["name"] or p["username"], agentId=p["parentId"],
              type=kind, amount=money(amount), currency="BDT", paymentMethod=method, status="PENDING",
              createdAt=iso(), **extra)
    requests_[fr["id"]] = fr
    return fr


def resolve(req_id, approve, reason=None):
    """The operator's (or the payment page's) decision on a pending deposit or withdrawal request."""
    with LOCK:
        fr = requests_.get(req_id)
        if not fr:
            raise ApiError(404, "No such request.", "NOT_FOUND")
        if fr["status"] != "PENDING":
            raise ApiError(409, f"The request is already {fr['status']}.", "ALREADY_RESOLVED")
        pid, kind, amount = fr["playerId"], fr["type"], fr["amount"]
        first = total(pid, "CASH_DEPOSIT") == 0
        fr["status"], fr["processedAt"] = ("APPROVED" if approve else "REJECTED"), iso()
        if not approve:
            fr["rejectionReason"] = reason or "Rejected by the operator."
        if kind == "DEPOSIT" and approve:
            move(pid, amount, "CASH_DEPOSIT", "FUNDING_REQUEST", fr["id"], f"Deposit via {fr['paymentMethod']}")
        if kind == "WITHDRAWAL" and not approve:
            move(pid, amount, "WITHDRAWAL_REFUND", "FUNDING_REQUEST", fr["id"], "Withdrawal rejected, amount returned")
        word = "approved" if approve else "rejected"
        msg = f"Your {kind.lower()} of {taka(amount)} was {word}."
        publish(pid, dict(type="REQUEST_APPROVED" if approve else "REQUEST_REJECTED", requestId=fr["id"],
                          agentId=fr["agentId"], requestType=kind, status=fr["status"], amount=amount, message=msg,
                          rejectReason=fr.get("rejectionReason")),
                push=dict(title=f"{kind.capitalize()} {word}", body=msg, screen="REQUESTS_HISTORY"))
        offer = CAT["bonusOffers"].get(fr.get("_bonusOfferId") or "")
        if kind == "DEPOSIT" and approve and offer and (first or not offer.get("firstDepositOnly")):
            bonus = money(amount * offer["rate"])
            move(pid, bonus, "BONUS_CREDIT", "BONUS_OFFER", fr["_bonusOfferId"], offer["title"])
            text = f"{offer['title']}: {taka(bonus)} added to your balance."
            publish(pid, dict(type="BONUS_RELEASED", requestId=fr["id"], amount=bonus, message=text,
                              amountLabel=taka(bonus)), push=dict(title="Bonus released", body=text, screen="WALLET"))
        return fr


# ---------------------------------------------------------------- catalogue

def game_json(g, origin):
    v = VENDORS[g["vendor"]]
    return dict(id=g["id"], title=g["title"], provider=v["name"], vendorCode=v["code"], gameCode=g.get("code", g["id"]),
                category=g["category"], rtp=g.get("rtp"), imageUrl=f"{origin}/img/{g['id']}.png",
                isPopular=bool(g.get("popular")))


def of_vendor(g, name):
    v = VENDORS[g["vendor"]]
    return norm(name) in (norm(v["code"]), norm(v["name"]))


def pick_games(category=None, provider=None, vendor=None, search=None):
    games = GAMES
    cat = (category or "").strip().lower()
    if cat == "hot":
        games = [g for g in games if g.get("popular")]
    elif cat and cat != "all":
        games = [g for g in games if g["category"] == cat]
    for name in (provider, vendor):
        if name and name.strip().upper() != "ALL":
            games = [g for g in games if of_vendor(g, name)]
    if search and search.strip():
        s = search.strip().lower()
        games = [g for g in games if s in g["title"].lower() or s in VENDORS[g["vendor"]]["name"].lower()]
    return games


def vendor_list(origin, games=GAMES):
    return [dict(code=v["code"], name=v["name"], gameCount=sum(g["vendor"] == v["code"] for g in games),
                 logoUrl=f"{origin}/img/vendor_{v['code'].lower()}.png") for v in CAT["vendors"]]


def lobby(r, search=None):
    q = r.q
    games = pick_games(q.get("category"), q.get("provider"), q.get("vendor"), search if search is not None else q.get("search"))
    vendors = sorted({g["vendor"] for g in games})
    return dict(success=True, count=len(games), vendorsCount=len(vendors), source="stand-in catalogue",
                vendors=[dict(vendorCode=c, vendorName=VENDORS[c]["name"], type="CASINO") for c in vendors],
                data=[game_json(g, r.origin) for g in games])


def sports_events():
    out = []
    for e in CAT["sportsEvents"]:
        start = STARTED + e["startsInMinutes"] * 60
        status = "UPCOMING" if time.time() < start else ("LIVE" if time.time() < start + 3 * 3600 else "FINISHED")
        out.append(dict({k: v for k, v in e.items() if k != "startsInMinutes"}, startTime=iso(start), status=status))
    return out


# ---------------------------------------------------------------- rewards

def vip_of(pid):
    levels = CAT["rewards"]["vipLevels"]
    wagered = total(pid, "BET_DEBIT")
    cur = [lv for lv in levels if wagered >= lv["turnover"]][-1]
    nxt = next((lv for lv in levels if lv["turnover"] > wagered), cur)
    done = {c["targetId"] for c in claims.get(pid, [])}
    open_ = next((lv for lv in levels if 1 < lv["level"] <= cur["level"] and lv["bonus"] > 0
                  and f"vip:{lv['level']}" not in done), None)
    return dict(vipLevel=cur["level"], title=cur["title"], currentTurnover=wagered, nextLevelTurnover=nxt["turnover"],
                upgradeBonusAmount=(open_ or nxt)["bonus"], canClaimUpgrade=open_ is not None,
                targetId=f"vip:{(open_ or nxt)['level']}", targetType="VIP")


def targets_of(pid, quick="all"):
    R, today, tomorrow = CAT["rewards"], day(), day(offset=1)
    mine = claims.get(pid, [])
    done = {c["targetId"] for c in mine}
    running, upcoming = [], []
    for m in R["missions"]:
        source = "CASH_DEPOSIT" if m["kind"] == "DAILY_DEPOSIT" else "BET_DEBIT"
        cur, tid = total(pid, source, today), f"{m['id']}:{today}"
        complete, got = cur >= m["targetAmount"], tid in done
        base = dict(title=m["title"], kind=m["kind"], targetType="MISSION", targetAmount=m["targetAmount"],
                    rewardAmount=m["rewardAmount"], description=m.get("description"))
        running.append(dict(base, id=tid, currentAmount=min(cur, m["targetAmount"]), isCompleted=complete, isClaimed=got,
                            isClaimable=complete and not got, scheduledDate=today,
                            status="CLAIMED" if got else ("COMPLETED" if complete else "RUNNING")))
        upcoming.append(dict(base, id=f"{m['id']}:{tomorrow}", currentAmount=0, status="UPCOMING", scheduledDate=tomorrow))
    signed = {c["day"] for c in mine if c["targetType"] == "SIGN_IN"}
    streak, d = 0, (0 if today in signed else -1)
    while day(offset=d - streak) in signed:
        streak += 1
    sched = R["signInRewards"]
    can_sign = today not in signed
    sign_in = dict(streakDays=streak, canClaimToday=can_sign, targetId=f"signin:{today}", targetType="SIGN_IN",
                   todayRewardAmount=sched[(streak if can_sign else streak - 1) % len(sched)],
                   nextRewardAmount=sched[(streak + 1 if can_sign else streak) % len(sched)])
    wagered = total(pid, "BET_DEBIT", today)
    rebate_got = sum(c["amount"] for c in mine if c["targetType"] == "REBATE" and c["day"] == today)
    avail = money(max(0.0, wagered * R["rebatePercent"] / 100 - rebate_got))
    rebate = dict(availableAmount=avail, ratePercent=R["rebatePercent"], totalWageredToday=wagered,
                  canClaim=avail > 0, targetId=f"rebate:{today}", targetType="REBATE")
    vip = vip_of(pid)
    cutoff = {"today": day(), "7d": day(offset=-6)}.get(quick.lower())
    history = [dict(id=c["id"], targetId=c["targetId"], title=c["title"], amount=c["amount"], claimedAt=iso(c["_ts"]),
                    kind=c["kind"], status="PAID") for c in reversed(mine) if not cutoff or c["day"] >= cutoff]
    earned = money(sum(c["amount"] for c in mine))
    ready = dict(signIn=int(can_sign), missions=sum(m["isClaimable"] for m in running), rebate=int(avail > 0),
                 vip=int(vip["canClaimUpgrade"]), referral=0)
    secs = int((datetime.fromisoformat(tomorrow).replace(tzinfo=DHAKA).timestamp() - time.time()))
    return dict(player=dict(vipLevel=vip["vipLevel"]), rewards=dict(ready=ready, totalRewardsEarned=earned),
                dailyTargets=dict(running=running, upcoming=upcoming, claimed=history, countdownSeconds=secs,
                                  resetAt=tomorrow),
                claimedHistory=dict(items=history, totalRewardsEarned=earned), signIn=sign_in, rebate=rebate, vip=vip)


# ---------------------------------------------------------------- routes

ROUTES = []


def route(method, pattern, auth=True):
    def deco(fn):
        ROUTES.append((method, re.compile(pattern + "$"), auth, fn))
        return fn
    return deco


def me(r):
    return r.s["playerId"]


def own(r, uid):
    if uid and uid != me(r):
        raise ApiError(403, "That account is not yours.", "FORBIDDEN")


def find_player(ident):
    ident = str(ident or "").strip()
    for p in players.values():
        if p["username"].lower() == ident.lower() or (p.get("phone") and p["phone"] == bd_phone(ident)):
            return p


@route("POST", "/api/v1/auth/register", auth=False)
def register(r):
    b = r.body
    username, pw = str(b.get("username") or "").strip(), str(b.get("password") or "")
    phone = bd_phone(b.get("phone")) or None
    if not re.fullmatch(r"[A-Za-z0-9_.]{3,32}", username):
        raise ApiError(400, "Username must be 3-32 letters, digits, _ or .", "INVALID_USERNAME")
    if len(pw) < 6:
        raise ApiError(400, "Password must be at least 6 characters.", "WEAK_PASSWORD")
    with LOCK:
        if find_player(username):
            raise ApiError(409, "This username is already taken.", "USERNAME_TAKEN")
        if phone and any(p.get("phone") == phone for p in players.values()):
            raise ApiError(409, "This phone number is already registered.", "PHONE_TAKEN")
        salt, pid = secrets.token_hex(8), new_id("pl_")
        players[pid] = dict(id=pid, username=username, name=str(b.get("name") or username), role="END_USER",
                            parentId=b.get("parentId") or "agent_house", geo="BD", currency="BDT", status="ACTIVE",
                            phone=phone, countryCode=b.get("countryCode") or "+880", createdAt=iso(), vipLevel=1,
                            _salt=salt, _pw=hash_pw(pw, salt))
        wallets[pid] = dict(agentId=pid, cashBalance=0.0, currency="BDT", updatedAt=iso())
        s = start_session(r, players[pid])
    print(f"[auth] registered {username} ({pid})", flush=True)
    return ok(auth_result(s), message="Registration successful.")


@route("POST", "/api/v1/auth/login", auth=False)
def login(r):
    b = r.body
    with LOCK:
        p = find_player(b.get("username") or b.get("identifier") or b.get("phone"))
        if not p or hash_pw(b.get("password") or "", p["_salt"]) != p["_pw"]:
            raise ApiError(401, "Incorrect username or password.", "INVALID_CREDENTIALS")
        others = [s for s in sessions.values() if s["playerId"] == p["id"] and live(s)]
        if others and not b.get("forceLogout", False):
            last = max(others, key=lambda s: s["lastActive"])
            raise ApiError(409, "This account is already logged in on another device.", "ALREADY_LOGGED_IN",
                           activeDevice=dict(ip=last["ip"], lastActive=last["lastActive"]))
        for s in others:
            end_session(s)
        s = start_session(r, p)
    print(f"[auth] login {p['username']} from {r.ip}, ended {len(others)} other session(s)", flush=True)
    return ok(auth_result(s), message="Welcome back!")


@route("GET", "/api/v1/auth/player")
def profile(r):
    return ok(auth_result(r.s))


@route("GET", "/api/v1/auth")
def live_balance(r):
    own(r, r.q.get("userId"))
    return ok([dict(agent=players[me(r)], wallet=wallets[me(r)])])


@route("DELETE", "/api/v1/auth/player")
def logout(r):
    with LOCK:
        end_session(r.s)
    r.headers_out.append(("Set-Cookie", f"{COOKIE}=; Path=/; Max-Age=0"))
    return ok(message="Logged out.")


@route("PATCH", "/api/v1/auth/player")
def change_password(r):
    p, b = players[me(r)], r.body
    if hash_pw(b.get("currentPassword") or "", p["_salt"]) != p["_pw"]:
        raise ApiError(400, "The current password is incorrect.", "WRONG_PASSWORD")
    if len(str(b.get("newPassword") or "")) < 6:
        raise ApiError(400, "The new password must be at least 6 characters.", "WEAK_PASSWORD")
    p["_salt"] = secrets.token_hex(8)
    p["_pw"] = hash_pw(b["newPassword"], p["_salt"])
    return ok(message="Password changed.")


@route("GET", "/api/v1/player/turnover")
def get_turnover(r):
    own(r, r.q.get("playerId"))
    return ok(turnover(me(r)))


def security_status(pid):
    st = security.setdefault(pid, dict(enabled=False, phone=players[pid].get("phone")))
    phone = st.get("phone")
    return dict(threeFactorAuthEnabled=st["enabled"], phone=phone, maskedPhone=mask(phone) if phone else None)


@route("GET", "/api/v1/player/security")
def get_security(r):
    own(r, r.q.get("userId"))
    return ok(security_status(me(r)))


@route("POST", "/api/v1/player/security")
def security_action(r):
    b, pid = r.body, me(r)
    own(r, b.get("userId"))
    action = str(b.get("action") or "").upper()
    with LOCK:
        security_status(pid)
        st = security[pid]
        if action == "SEND_OTP":
            phone = bd_phone(b.get("phone"))
            if not re.fullmatch(r"01[3-9]\d{8}", phone):
                raise ApiError(400, "Enter a valid Bangladeshi mobile number.", "INVALID_PHONE")
            wait = int(st.get("otpSentAt", 0) + 60 - time.time())
            if wait > 0:
                raise ApiError(429, f"Please wait {wait}s before asking for a new code.", "OTP_COOLDOWN", cooldownSeconds=wait)
            st.update(otp=f"{secrets.randbelow(10 ** 6):06d}", otpPhone=phone, otpSentAt=time.time())
            print(f"[sms] OTP for {players[pid]['username']} to {phone}: {st['otp']} (valid 5 minutes)", flush=True)
            return dict(success=True, message=f"A code was sent to {mask(phone)}.", expiresInSeconds=300,
                        cooldownSeconds=60, maskedPhone=mask(phone))
        if action == "VERIFY_AND_ENABLE_3FA":
            code, phone = re.sub(r"\D", "", str(b.get("code") or "")), bd_phone(b.get("phone"))
            if not st.get("otp") or time.time() > st["otpSentAt"] + 300 or code != st["otp"] or phone != st["otpPhone"]:
                raise ApiError(400, "Invalid or expired OTP code.", "INVALID_OTP")
            st.update(enabled=True, phone=phone, otp=None)
            return dict(success=True, message="3FA is now on.", data=security_status(pid))
        if action == "DISABLE_3FA":
            p = players[pid]
            if hash_pw(b.get("password") or "", p["_salt"]) != p["_pw"]:
                raise ApiError(400, "The password is incorrect.", "WRONG_PASSWORD")
            st["enabled"] = False
            return dict(success=True, message="3FA is now off.", data=security_status(pid))
    raise ApiError(400, f"Unknown action {action}.", "INVALID_ACTION")


@route("GET", "/api/v1/mobile/config", auth=False)
def get_config(r):
    c = {k: v for k, v in CAT["config"].items()}
    vendors = vendor_list(r.origin)
    c["providers"] = dict(autoSync=True, endpoint=f"{r.origin}/api/v1/casino/home",
                          vendorsEndpoint=f"{r.origin}/api/v1/casino/vendors", totalActiveCount=len(vendors),
                          totalGames=len(GAMES), activeVendors=vendors)
    if ARGS.maintenance is not None:
        c["maintenance"] = dict(enabled=True, message=ARGS.maintenance)
    c["version"] = dict(minVersion=ARGS.min_version, latestVersion=ARGS.app_version, androidUpdateUrl=r.origin + APK_PATH, iosUpdateUrl="")
    c["serverTime"] = iso()
    return ok(c)


@route("GET", "/api/v1/app/version", auth=False)
def app_version(r):
    return ok(dict(version=ARGS.app_version, buildNumber=ARGS.app_build, title=f"WinBate {ARGS.app_version}",
                   releaseNotes="Stand-in release from stubs/server.py.", apkUrl=r.origin + APK_PATH, forceUpdate=False,
                   minSupportedVersion="1.0.0", fileSizeMb=round(len(APK) / 1048576, 4), updatedAt=iso(STARTED)))


@route("GET", "/api/v1/payment-channels", auth=False)
def payment_channels(r):
    return ok([dict(c, currency="BDT", isActive=True) for c in CAT["paymentChannels"]])


@route("POST", "/api/v1/player/request")
def create_request(r):
    b, pid = r.body, me(r)
    kind, amount = str(b.get("type") or "").upper(), money(num(b.get("amount")))
    method, account = str(b.get("paymentMethod") or "").strip(), str(b.get("accountDetails") or "").strip()
    if amount <= 0 or not method:
        raise ApiError(400, "Enter an amount and a payment method.", "INVALID_REQUEST")
    ch = next((c for c in CAT["paymentChannels"] if norm(c["method"]) == norm(method)), None)
    if ch and not ch["minAmount"] <= amount <= ch["maxAmount"]:
        raise ApiError(400, f"{ch['method']} takes {taka(ch['minAmount'])} to {taka(ch['maxAmount'])}.", "AMOUNT_OUT_OF_RANGE")
    with LOCK:
        if kind == "DEPOSIT":
            ref = str(b.get("transactionRef") or "").strip()
            if not ref:
                raise ApiError(400, "Enter the transaction ID.", "MISSING_TRX_ID")
            dup = any(norm(x.get("transactionRef")) == norm(ref) for x in requests_.values())
            fr = new_request(pid, kind, amount, method, accountDetails=account or None, transactionRef=ref, isDuplicate=dup,
                             channelType=b.get("channelType"), depositToAccount=b.get("depositToAccount"))
        elif kind == "WITHDRAWAL":
            if not account:
                raise ApiError(400, "Enter the account number to pay to.", "MISSING_ACCOUNT")
            check_withdrawable(pid, amount)
            fr = new_request(pid, kind, amount, method, accountDetails=account)
            move(pid, -amount, "CASH_WITHDRAWAL", "FUNDING_REQUEST", fr["id"], f"Withdrawal to {method} {account}")
        else:
            raise ApiError(400, "type must be DEPOSIT or WITHDRAWAL.", "INVALID_REQUEST")
        publish(pid, dict(type="NEW_" + kind, requestId=fr["id"], agentId=fr["agentId"], requestType=kind,
                          status="PENDING", amount=amount))
    print(f"[request] {kind} {fr['id']} {taka(amount)} by {players[pid]['username']} is PENDING", flush=True)
    return ok(fr, message=f"{kind.capitalize()} request submitted.")


@route("GET", "/api/v1/player/request")
def list_requests(r):
    return ok([x for x in reversed(list(requests_.values())) if x["playerId"] == me(r)])


@route("POST", "/api/v1/payment/deposit")
def gateway_deposit(r):
    b, pid = r.body, me(r)
    amount, method = money(num(b.get("amount"))), str(b.get("method") or "").strip()
    own(r, b.get("playerId"))
    if amount <= 0 or not method:
        raise ApiError(400, "Enter an amount and a payment method.", "INVALID_REQUEST")
    with LOCK:
        trx = "TRX" + secrets.token_hex(5).upper()
        fr = new_request(pid, "DEPOSIT", amount, method, channelType="GATEWAY", transactionRef=trx,
                         _bonusOfferId=b.get("bonusOfferId"))
    return dict(success=True, gateway=method, redirectUrl=f"{r.origin}/pay/{trx}", trxId=trx)


@route("POST", "/api/v1/payment/payout")
def gateway_payout(r):
    b, pid = r.body, me(r)
    amount, method, account = money(num(b.get("amount"))), str(b.get("method") or "").strip(), bd_phone(b.get("accountNumber"))
    own(r, b.get("playerId"))
    if amount <= 0 or not method or not re.fullmatch(r"01[3-9]\d{8}", account):
        raise ApiError(400, "Enter an amount, a method and a valid mobile account.", "INVALID_REQUEST")
    with LOCK:
        check_withdrawable(pid, amount)
        trx = "PO" + secrets.token_hex(5).upper()
        fr = new_request(pid, "WITHDRAWAL", amount, method, accountDetails=f"{account} {b.get('accountName') or ''}".strip(),
                         channelType="GATEWAY", transactionRef=trx)
        move(pid, -amount, "CASH_WITHDRAWAL", "GATEWAY_PAYOUT", fr["id"], str(b.get("description") or "Gateway payout"))
        publish(pid, dict(type="NEW_WITHDRAWAL", requestId=fr["id"], agentId=fr["agentId"], requestType="WITHDRAWAL",
                          status="PENDING", amount=amount))
    print(f"[request] gateway payout {fr['id']} {taka(amount)} to {account} is PENDING", flush=True)
    return dict(success=True, gateway=method, transactionId=fr["id"], trxId=trx,
                message=f"Payout of {taka(amount)} to {account} is being processed.")


@route("GET", "/api/v1/ledger")
def get_ledger(r):
    own(r, r.q.get("accountId"))
    return ok(dict(entries=[e for e in reversed(ledger) if e["_pid"] == me(r)]))


@route("GET", "/api/v1/player/cards")
def get_cards(r):
    own(r, r.q.get("userId"))
    return ok(cards.get(me(r), []))


@route("POST", "/api/v1/player/cards")
def add_card(r):
    b, pid = r.body, me(r)
    own(r, b.get("userId"))
    number, method = bd_phone(b.get("accountNumber")), str(b.get("method") or "").strip()
    if not method or not re.fullmatch(r"01[3-9]\d{8}", number):
        raise ApiError(400, "Enter a method and a valid mobile account number.", "INVALID_CARD")
    with LOCK:
        mine = cards.setdefault(pid, [])
        if any(c["method"].lower() == method.lower() and c["accountNumber"] == number for c in mine):
            raise ApiError(409, "This account is already saved.", "DUPLICATE_CARD")
        card = dict(id=new_id("card_"), method=method, accountNumber=number, label=b.get("label") or method, createdAt=iso())
        mine.append(card)
    return ok(card, message="Card saved.")


@route("DELETE", "/api/v1/player/cards")
def delete_card(r):
    own(r, r.q.get("userId"))
    with LOCK:
        mine = cards.get(me(r), [])
        card = next((c for c in mine if c["id"] == r.q.get("id")), None)
        if not card:
            raise ApiError(404, "No such saved card.", "NOT_FOUND")
        mine.remove(card)
    return ok(message="Card deleted.")


def support_owner(r, src):
    if r.s:
        p = players[me(r)]
        return "u:" + p["id"], dict(userId=p["id"], username=p["username"])
    if src.get("guestId"):
        return "g:" + src["guestId"], dict(guestId=src["guestId"], username=src.get("guestName"))
    raise ApiError(401, "Please log in, or chat as a guest.", "UNAUTHORIZED")


def add_message(t, sender, name, text, read_by_user=True):
    m = dict(id=new_id("msg_"), ticketId=t["ticket"]["id"], sender=sender, senderName=name, text=text, createdAt=iso(),
             readByUser=read_by_user, readByAdmin=sender == "USER")
    t["messages"].append(m)
    t["ticket"].update(lastMessageText=text, lastMessageSender=sender, lastMessageAt=m["createdAt"], status="OPEN")
    t["ticket"]["unreadUserCount"] += 0 if read_by_user else 1
    return m


@route("GET", "/api/v1/player/support", auth=False)
def get_support(r):
    key, _ = support_owner(r, r.q)
    with LOCK:
        return ok(tickets.get(key) or dict(messages=[]))


@route("POST", "/api/v1/player/support", auth=False)
def send_support(r):
    b = r.body
    key, who = support_owner(r, b)
    text, category = str(b.get("text") or "").strip(), str(b.get("category") or "DEPOSIT").upper()
    if not text:
        raise ApiError(400, "Write a message first.", "EMPTY_MESSAGE")
    cfg = CAT["config"]["support"]
    with LOCK:
        t = tickets.setdefault(key, dict(ticket=dict(id=new_id("tk_"), category=category, status="OPEN",
                                                     unreadUserCount=0, **who), messages=[]))
        for m in t["messages"]:   # writing in the thread means having read it
            m["readByUser"] = True
        t["ticket"]["unreadUserCount"] = 0
        msg = add_message(t, "USER", who.get("username") or "Guest", text)
        quick = cfg.get("quick_problems_and_auto_replies", {}).get(category, [])
        answer = next((q.get("autoReply") or q.get("auto_reply") for q in quick if norm(q["question"]) == norm(text)), None)
        auto = add_message(t, "ADMIN", cfg["agentName"], answer) if answer else None
        print(f"[support] {t['ticket']['id']} {who.get('username')}: {text}", flush=True)
        return ok(dict(message=msg, autoReply=auto, ticket=t["ticket"], messages=t["messages"]))


@route("GET", "/api/v1/player/favorites")
def get_favorites(r):
    own(r, r.q.get("userId"))
    return ok(dict(favoriteGameIds=favorites.get(me(r), [])))


@route("POST", "/api/v1/player/favorites")
def sync_favorite(r):
    b = r.body
    own(r, b.get("userId"))
    with LOCK:
        ids = [str(x) for x in b.get("favoriteGameIds") or []] or list(favorites.get(me(r), []))
        gid = str(b.get("gameId") or "")
        ids = [x for x in ids if x != gid] + ([gid] if gid and b.get("isFavorite") else [])
        favorites[me(r)] = ids
    return ok(dict(favoriteGameIds=ids))


@route("GET", "/api/v1/player/targets")
def get_targets(r):
    with LOCK:
        return ok(targets_of(me(r), r.q.get("quickFilter") or "all"))


@route("POST", "/api/v1/player/targets/claim")
def claim_target(r):
    b, pid = r.body, me(r)
    tid, kind = str(b.get("targetId") or ""), str(b.get("targetType") or "MISSION").upper()
    with LOCK:
        st = targets_of(pid)
        si, rb, v = st["signIn"], st["rebate"], st["vip"]
        due = {  # what each kind of target pays now: (target id, amount, title, kind)
            "SIGN_IN": (si["targetId"], si["todayRewardAmount"] * si["canClaimToday"],
                        f"Daily sign-in, day {si['streakDays'] + 1}", "SIGN_IN"),
            "REBATE": (rb["targetId"], rb["availableAmount"], "Daily rebate", "REBATE"),
            "VIP": (v["targetId"], v["upgradeBonusAmount"] * v["canClaimUpgrade"], "VIP upgrade bonus", "VIP")}
        for m in st["dailyTargets"]["running"]:
            if m["id"] == tid and m["isClaimable"]:
                due["MISSION"] = (m["id"], m["rewardAmount"], m["title"], m["kind"])
        tid, amount, title, mkind = due.get(kind, (tid, 0, "", None))
        if amount <= 0:
            raise ApiError(400, "This reward is not ready to claim.", "NOT_CLAIMABLE")
        claims.setdefault(pid, []).append(dict(id=new_id("cl_"), targetId=tid, targetType=kind, title=title,
                                               amount=amount, kind=mkind, day=day(), _ts=time.time()))
        move(pid, amount, "BONUS_CREDIT", "REWARD_TARGET", tid, title)
        balance = wallets[pid]["cashBalance"]
    return dict(success=True, message=f"{taka(amount)} added to your wallet.",
                data=dict(targetId=tid, rewardAmount=amount, newBalance=balance))


@route("GET", "/api/v1/sportsbook", auth=False)
def sportsbook(r):
    mine = [x for x in reversed(list(bets.values())) if r.s and x["_pid"] == me(r)]
    return ok(dict(events=sports_events(), recentBets=mine[:20]))


@route("POST", "/api/v1/sportsbook")
def quick_bet(r):
    b, pid = r.body, me(r)
    ev = next((e for e in sports_events() if e["id"] == b.get("eventId")), None)
    if not ev or ev["status"] == "FINISHED":
        raise ApiError(400, "This event is not open for betting.", "EVENT_CLOSED")
    sel = str(b.get("selection") or "").strip().upper()
    pick = {"1": "HOME", "HOME": "HOME", ev["homeTeam"].upper(): "HOME", "X": "DRAW", "DRAW": "DRAW",
            "2": "AWAY", "AWAY": "AWAY", ev["awayTeam"].upper(): "AWAY"}.get(sel)
    odds = (ev["odds"] or {}).get({"HOME": "homeWin", "DRAW": "draw", "AWAY": "awayWin"}.get(pick, ""))
    stake = money(num(b.get("stake")))
    if not odds:
        raise ApiError(400, "This selection is not offered.", "INVALID_SELECTION")
    if stake < 10:
        raise ApiError(400, "The minimum stake is ৳10.", "STAKE_TOO_LOW")
    with LOCK:
        need_balance(pid, stake)
        bet = dict(id=new_id("bet_"), eventId=ev["id"], matchName=f"{ev['homeTeam']} vs {ev['awayTeam']}", selection=pick,
                   odds=odds, stake=stake, potentialPayout=money(stake * odds), status="PENDING", createdAt=iso(), _pid=pid)
        bets[bet["id"]] = bet
        move(pid, -stake, "BET_DEBIT", "SPORTS_BET", bet["id"], f"Bet on {bet['matchName']} ({pick})")
    print(f"[bet] {bet['id']} {players[pid]['username']} {taka(stake)} on {bet['matchName']} {pick} @ {odds}", flush=True)
    return ok(dict(bet=bet, updatedWallet=wallets[pid]), message="Bet placed.")


@route("GET", "/api/v1/sportsbook/providers", auth=False)
def sportsbook_providers(r):
    return dict(success=True, providers=[dict(p, logoUrl=f"{r.origin}/img/sb_{p['id']}.png") for p in CAT["sportsbookProviders"]])


@route("GET", "/api/v1/sportsbook/iframe/launch", auth=False)
def sportsbook_launch(r):
    if "json" in r.h.headers.get("Accept", ""):
        return dict(success=True, provider="altenar", authenticated=bool(r.s), userId=r.s and me(r),
                    launchUrl=f"{r.origin}/api/v1/sportsbook/iframe/launch?userId={r.s and me(r) or ''}&theme=dark",
                    theme=r.q.get("theme", "dark"))
    return sportsbook_page(r.q.get("userId"))


@route("GET", "/api/v1/casino/home", auth=False)
def casino_home(r):
    games = pick_games(provider=r.q.get("provider"))
    sections = {c["id"]: [game_json(g, r.origin) for g in pick_games(c["id"]) if g in games]
                for c in CAT["config"]["layout"]["categories"]}
    wins = [e for e in reversed(ledger) if e["transferType"] == "BET_PAYOUT"][:10]
    winners = [dict(id=e["id"], username=players[e["_pid"]]["username"][:2] + "***", gameTitle=e["reason"],
                    amount=e["amount"], currency="BDT", timeAgo=f"{int((time.time() - e['_ts']) // 60)} min ago") for e in wins]
    promos = [dict(p, imageUrl=f"{r.origin}/img/{p['id']}.png") for p in CAT["promotions"]]
    return ok(dict(at=now_ms(), totalGames=len(games), vendors=vendor_list(r.origin, games), promotions=promos,
                   winners=winners, sections={k: dict(total=len(v), games=v) for k, v in sections.items()}))


@route("GET", "/api/v1/casino", auth=False)
def casino_lobby(r):
    return lobby(r)


@route("GET", "/api/v1/casino/search", auth=False)
def casino_search(r):
    return lobby(r, search=r.q.get("q") or "")


@route("GET", "/api/v1/casino/vendors", auth=False)
def casino_vendors(r):
    return dict(success=True, vendors=vendor_list(r.origin))


@route("POST", "/api/v1/casino/launch")
def casino_launch(r):
    b, token = r.body, secrets.token_urlsafe(12)
    gid, code = str(b.get("gameId") or ""), str(b.get("gameCode") or "")
    if gid.lower().startswith("nexx_sports_"):
        prov = next((p for p in CAT["sportsbookProviders"] if p["id"] == gid[12:] or p.get("gameUid") == code), None)
        if not prov:
            raise ApiError(404, "Sportsbook not found.", "NOT_FOUND")
        launches[token], url = dict(playerId=me(r), gameId=prov["id"]), f"{r.origin}/sportsbook/play?t={token}"
    else:
        g = next((g for g in GAMES if g["id"] == gid), None) or next((g for g in GAMES if code in (g["id"], g.get("code"))), None)
        if not g:
            raise ApiError(404, "Game not found.", "GAME_NOT_FOUND")
        launches[token], url = dict(playerId=me(r), gameId=g["id"]), f"{r.origin}/play/{g['id']}?t={token}"
    return dict(success=True, data=dict(launchUrl=url, sessionId=token))


@route("GET", "/api/v1/realtime/events")
def realtime(r):
    return Stream()


@route("POST", "/api/v1/player/push")
def push_register(r):
    b = r.body
    if not b.get("token"):
        raise ApiError(400, "token is required.", "INVALID_REQUEST")
    with LOCK:
        push_regs.setdefault(r.s["token"], {})[b["token"]] = dict(playerId=me(r), kind=b.get("kind"),
                                                                platform=b.get("platform"), at=iso())
    print(f"[push] registered a {b.get('platform')} device for {players[me(r)]['username']}", flush=True)
    return ok(dict(registered=len(push_regs[r.s["token"]])))


@route("DELETE", "/api/v1/player/push", auth=False)
def push_unregister(r):
    tok = bearer(r.h)
    with LOCK:
        regs = push_regs.get(tok)
        if regs is None and not r.s:
            raise ApiError(401, "Unknown token.", "UNAUTHORIZED")
        removed = regs.pop(str(r.body.get("token") or ""), None) if regs else None
    return ok(dict(removed=int(removed is not None)))


@route("GET", "/api/v1/player/push/feed")
def push_feed(r):
    return dict(success=True, items=list(reversed(feeds.get(me(r), []))))


# ---------------------------------------------------------------- stand-in pages

@route("GET", r"/img/([A-Za-z0-9_.-]+)\.png", auth=False)
def image(r):
    return Raw(png(r.m.group(1)), "image/png")


@route("GET", APK_PATH, auth=False)
def apk(r):
    return Raw(APK, "application/vnd.android.package-archive")


def who_line(pid):
    if not pid or pid not in players:
        return "<p>Not signed in.</p>"
    return f"<p>Player <b>{escape(players[pid]['username'])}</b>, balance <b>{taka(wallets[pid]['cashBalance'])}</b></p>"


@route("GET", r"/play/([A-Za-z0-9_.-]+)", auth=False)
def game_page(r):
    g = next((g for g in GAMES if g["id"] == r.m.group(1)), None)
    launch = launches.get(r.q.get("t") or "", {})
    if not g:
        return page("Game not found", "")
    return page(g["title"], f"<img src='/img/{g['id']}.png' width='160' height='160'>"
                            f"<p>{escape(VENDORS[g['vendor']]['name'])} &middot; RTP {g.get('rtp')}%</p>"
                            + who_line(launch.get("playerId")) + "<p>The game itself is not part of this stand-in.</p>")


def sportsbook_page(pid):
    rows = "".join(f"<div class='box'>{escape(e['league'])} &middot; {e['status']}<br><b>{escape(e['homeTeam'])} vs "
                   f"{escape(e['awayTeam'])}</b><br>" + " &nbsp; ".join(f"{k}: {v}" for k, v in e["odds"].items()) + "</div>"
                   for e in sports_events())
    return page("Sportsbook", who_line(pid) + rows)


@route("GET", "/sportsbook/play", auth=False)
def sportsbook_play(r):
    return sportsbook_page(launches.get(r.q.get("t") or "", {}).get("playerId"))


def gateway_request(trx):
    fr = next((x for x in requests_.values() if x.get("transactionRef") == trx and x.get("channelType") == "GATEWAY"), None)
    if not fr:
        raise ApiError(404, "No such payment.", "NOT_FOUND")
    return fr


@route("GET", r"/pay/([A-Z0-9]+)", auth=False)
def pay_page(r):
    trx = r.m.group(1)
    fr = gateway_request(trx)
    body = (f"<div class='box'>{escape(fr['paymentMethod'])} payment of <b>{taka(fr['amount'])}</b>"
            f"<br>Ref {trx}: {fr['status']}</div>")
    if fr["status"] == "PENDING":
        body += f"<p><a href='/pay/{trx}/confirm'>Pay {taka(fr['amount'])}</a> &nbsp; <a href='/pay/{trx}/cancel'>Cancel</a></p>"
    return page("Payment", body)


@route("GET", r"/pay/([A-Z0-9]+)/(confirm|cancel)", auth=False)
def pay_action(r):
    trx, act = r.m.group(1), r.m.group(2)
    fr = gateway_request(trx)
    if fr["status"] == "PENDING":
        resolve(fr["id"], act == "confirm", "Cancelled at the payment page.")
    outcome = "success" if fr["status"] == "APPROVED" else "cancelled"
    # The checkout screen closes on a URL holding "deposit=success" (or "deposit=complete").
    return Raw(b"", status=302, headers=[("Location", f"{r.origin}/pay/{trx}/done?deposit={outcome}&trxId={trx}")])


@route("GET", r"/pay/([A-Z0-9]+)/done", auth=False)
def pay_done(r):
    fr = gateway_request(r.m.group(1))
    return page("Payment " + fr["status"].lower(), "<p>You can go back to the app.</p>")


# ---------------------------------------------------------------- operator (outside the app)

@route("GET", "/operator", auth=False)
def operator_state(r):
    with LOCK:
        return dict(
            players=[dict(id=p["id"], username=p["username"], balance=wallets[p["id"]]["cashBalance"],
                          sessions=sum(s["playerId"] == p["id"] and live(s) for s in sessions.values()))
                     for p in players.values()],
            pendingRequests=[x for x in requests_.values() if x["status"] == "PENDING"],
            openBets=[x for x in bets.values() if x["status"] == "PENDING"],
            tickets=[t["ticket"] for t in tickets.values()])


@route("POST", r"/operator/requests/([A-Za-z0-9_]+)/(approve|reject)", auth=False)
def operator_resolve(r):
    fr = resolve(r.m.group(1), r.m.group(2) == "approve", r.body.get("reason") or r.q.get("reason"))
    print(f"[operator] {fr['type']} {fr['id']} {fr['status']}", flush=True)
    return ok(fr)


@route("POST", r"/operator/bets/([A-Za-z0-9_]+)/settle", auth=False)
def operator_settle(r):
    result = str(r.body.get("result") or r.q.get("result") or "").upper()
    with LOCK:
        bet = bets.get(r.m.group(1))
        if not bet or bet["status"] != "PENDING" or result not in ("WON", "LOST"):
            raise ApiError(400, "Give a pending bet id and result WON or LOST.", "INVALID_REQUEST")
        bet.update(status=result, settledAt=iso(), payout=bet["potentialPayout"] if result == "WON" else 0.0)
        if result == "WON":
            move(bet["_pid"], bet["payout"], "BET_PAYOUT", "SPORTS_BET", bet["id"], bet["matchName"])
        text = f"Your bet on {bet['matchName']} {'won ' + taka(bet['payout']) if result == 'WON' else 'lost'}."
        publish(bet["_pid"], dict(type="BET_SETTLED", requestId=bet["id"], status=result, amount=bet["payout"], message=text),
                push=dict(title="Bet settled", body=text, screen="MY_BETS"))
    return ok(bet)


@route("POST", r"/operator/support/([A-Za-z0-9_]+)/reply", auth=False)
def operator_reply(r):
    text = str(r.body.get("text") or r.q.get("text") or "").strip()
    with LOCK:
        key, t = next(((k, t) for k, t in tickets.items() if t["ticket"]["id"] == r.m.group(1)), (None, None))
        if not t or not text:
            raise ApiError(400, "Give a ticket id and a text.", "INVALID_REQUEST")
        m = add_message(t, "ADMIN", CAT["config"]["support"]["agentName"], text, read_by_user=False)
        if key.startswith("u:"):
            publish(key[2:], dict(type="SUPPORT_REPLY", requestId=t["ticket"]["id"], message=text),
                    push=dict(title="Support replied", body=text, screen="LIVE_SUPPORT"))
    return ok(m)


@route("POST", "/operator/push", auth=False)
def operator_push(r):
    b = r.body
    if not b.get("title"):
        raise ApiError(400, "title is required.", "INVALID_REQUEST")
    with LOCK:
        targets = [p["id"] for p in players.values() if b.get("username") in (None, "", p["username"])]
        for pid in targets:
            publish(pid, dict(type="NOTICE", message=b["title"]),
                    push={k: b.get(k) for k in ("title", "body", "screen", "url", "image")})
    return ok(dict(players=len(targets)))


@route("POST", r"/operator/players/([A-Za-z0-9_.]+)/logout", auth=False)
def operator_logout(r):
    with LOCK:
        p = find_player(r.m.group(1))
        if not p:
            raise ApiError(404, "No such player.", "NOT_FOUND")
        ended = [s for s in sessions.values() if s["playerId"] == p["id"]]
        for s in ended:
            end_session(s)
    return ok(dict(ended=len(ended)))


# ---------------------------------------------------------------- HTTP plumbing

class Req:
    def __init__(self, h, query):
        self.h, self.q, self.body, self.s, self.m, self.headers_out = h, query, {}, None, None, []
        self.ip = h.client_address[0]
        self.origin = "http://" + (h.headers.get("Host") or f"127.0.0.1:{h.server.server_address[1]}")


class Handler(BaseHTTPRequestHandler):
    server_version = "WinBateStandIn/1.0"

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PATCH(self):
        self.dispatch("PATCH")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        r = Req(self, {k: v[0] for k, v in parse_qs(url.query).items()})
        try:
            found = [(rx.match(path), auth, fn) for m, rx, auth, fn in ROUTES if m == method and rx.match(path)]
            if not found:
                raise ApiError(404, f"No route for {method} {path}.", "NOT_FOUND")
            r.m, auth, fn = found[0]
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                r.body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, "The body must be JSON.", "INVALID_JSON")
            if not isinstance(r.body, dict):
                raise ApiError(400, "The body must be a JSON object.", "INVALID_JSON")
            r.s = session_of(self)
            if auth and not r.s:
                raise ApiError(401, "Your session has ended. Please log in again.", "UNAUTHORIZED")
            res = fn(r)
        except ApiError as e:
            res = (e.status, e.body)
        except Exception:
            traceback.print_exc()
            res = (500, dict(success=False, error="Server error.", errorCode="SERVER_ERROR"))
        if isinstance(res, Stream):
            return self.stream(r.s)
        if not isinstance(res, Raw):
            status, obj = res if isinstance(res, tuple) else (200, res)
            res = Raw(json.dumps(clean(obj), ensure_ascii=False).encode(), "application/json; charset=utf-8", status)
        self.send_response(res.status)
        self.send_header("Content-Type", res.ctype)
        self.send_header("Content-Length", str(len(res.body)))
        self.send_header("Cache-Control", "no-store")
        for k, v in r.headers_out + res.headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(res.body)

    def stream(self, s):
        """text/event-stream: one `data: <AccountEvent JSON>` line and a blank line per event."""
        q = queue.Queue()
        with LOCK:
            streams.setdefault(s["playerId"], []).append((s["token"], q))
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        try:
            self.wfile.write(b": connected\n\n")
            self.wfile.flush()
            while True:
                try:
                    ev = q.get(timeout=15)
                except queue.Empty:
                    if s["token"] not in sessions:
                        break
                    self.wfile.write(b": ping\n\n")
                else:
                    if ev is None:
                        break
                    self.wfile.write(f"data: {json.dumps(ev, ensure_ascii=False)}\n\n".encode())
                self.wfile.flush()
        except OSError:
            pass
        finally:
            with LOCK:
                streams[s["playerId"]] = [x for x in streams[s["playerId"]] if x[1] is not q]

    def log_message(self, fmt, *args):
        print(f"{datetime.now():%H:%M:%S} {self.address_string()} {fmt % args}", flush=True)


def main():
    global ARGS
    ap = argparse.ArgumentParser(description="Stand-in for the WinBate app's servers, for local runs.")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--session-ttl", type=int, default=43200, help="seconds a session lives without requests")
    ap.add_argument("--app-version", default="3.0.0", help="version that app/version announces")
    ap.add_argument("--app-build", type=int, default=252, help="build number that app/version announces")
    ap.add_argument("--maintenance", help="turns maintenance on with this message in mobile/config")
    ap.add_argument("--min-version", default="1.0.0", help="minimum version that mobile/config announces")
    ARGS = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    server.daemon_threads = True
    print(f"WinBate stand-in on http://127.0.0.1:{ARGS.port} (API under /api/v1/, operator under /operator)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
