#!/usr/bin/env python3
"""Stand-in for the app's backend (the real one can't be had here).

Serves every path that CommunityClient (with its extension files), ChatClient and LabClient call,
with the JSON keys they read, from state kept in memory; each answer is computed from what it was
sent. The lab sheet reader hands the picture to Debian's tesseract; the chat reply writer and the
interpretation writer are plain stand-ins built from what they were sent.

    python3 stubs/server/backend.py --host 127.0.0.2 --port 8765 [--version-code 2 --version-name 1.1.0]
"""
import argparse
import datetime
import email.parser
import email.policy
import json
import mimetypes
import os
import random
import re
import subprocess
import tempfile
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

# Fault codes that a chat question may name: code -> (title, equipment).
FAULT_CODES = {
    "E01": ("出粮口堵塞", "自动喂食器"),
    "E02": ("粮桶缺粮", "自动喂食器"),
    "E03": ("电机过载", "自动喂食器"),
    "W01": ("水箱缺水", "智能饮水机"),
    "W02": ("滤芯需更换", "智能饮水机"),
    "L01": ("猫砂不足", "自动猫砂盆"),
    "L02": ("集便仓已满", "自动猫砂盆"),
    "L03": ("称重传感器异常", "自动猫砂盆"),
}


class Fail(Exception):
    def __init__(self, status, reason):
        super().__init__(reason)
        self.status, self.reason = status, reason


class State:
    def __init__(self, upload_dir, version):
        self.lock = threading.RLock()
        self.upload_dir = upload_dir
        self.version = version
        self.ids = {}
        self.users = {}          # id -> user dict
        self.devices = {}        # device id -> anonymous user id
        self.tokens = {}         # token -> user id
        self.codes = {}          # phone -> code
        self.posts = {}
        self.comments = {}
        self.likes = set()       # (user, post)
        self.reports = {}        # id -> report
        self.follows = {}        # (follower, followee) -> time
        self.friends = set()     # frozenset({a, b})
        self.messages = []
        self.moments = {}
        self.reminders = {}
        self.lab_reports = {}
        self.ranges = {}         # lab item name -> (low, high), learnt from the sheets read

    def next_id(self, kind):
        self.ids[kind] = self.ids.get(kind, 0) + 1
        return self.ids[kind]

    def new_user(self, nickname="", **kw):
        uid = self.next_id("user")
        u = dict(id=uid, nickname=nickname or f"毛孩家长{uid}", avatar="🐾", avatar_url=None, username=None,
                 password=None, phone=None, joined=time.time(), pet=None,
                 invite=f"PAW{uid:04d}{random.randint(10, 99)}")
        u.update(kw)
        self.users[uid] = u
        return u


def ago(t):
    s = int(time.time() - t)
    if s < 60:
        return "刚刚"
    if s < 3600:
        return f"{s // 60}分钟前"
    if s < 86400:
        return f"{s // 3600}小时前"
    return f"{s // 86400}天前"


def day(s):
    try:
        return datetime.date.fromisoformat(s)
    except (TypeError, ValueError):
        raise Fail(400, "日期格式应为 YYYY-MM-DD")


def num(v):
    return int(v) if float(v).is_integer() else float(v)


# ---- lab sheet reading ------------------------------------------------------------------------

ITEM = re.compile(r"^([A-Za-z\u4e00-\u9fff][\w\u4e00-\u9fff%#\-]*)\s*[:：]?\s+([-+]?\d+(?:\.\d+)?)\s*[↑↓]?\s*(\S*?)\s+"
                  r"(\d+(?:\.\d+)?)\s*[-~–—]\s*(\d+(?:\.\d+)?)$")
FIELDS = {"pet_name": r"(?:pet|name|宠物名?|姓名|名字)", "pet_breed": r"(?:breed|品种)", "date": r"(?:date|日期)"}


def read_sheet(text):
    items, meta, candidates = [], {}, 0
    for raw in text.splitlines():
        line = raw.strip()
        if not line:
            continue
        for key, label in FIELDS.items():
            m = re.match(label + r"\s*[:：]\s*(\S+)", line, re.I)
            if m and key not in meta:
                meta[key] = m.group(1)
        if re.search(r"\d", line):
            candidates += 1
        m = ITEM.match(line)
        if not m:
            continue
        name, value, unit, low, high = m.group(1), float(m.group(2)), m.group(3), float(m.group(4)), float(m.group(5))
        flag = "high" if value > high else "low" if value < low else ""
        items.append(dict(name=name, value=num(value), unit=unit, ref_low=num(low), ref_high=num(high), flag=flag))
    abnormal = [f"{i['name']}{'偏高' if i['flag'] == 'high' else '偏低'}" for i in items if i["flag"]]
    confidence = round(len(items) / candidates, 2) if candidates else 0.0
    return dict(pet_name=meta.get("pet_name", ""), pet_breed=meta.get("pet_breed", ""), date=meta.get("date", ""),
                items=items, abnormal=abnormal, confidence=confidence, skew=0.0, raw_text=text)


def ocr(data):
    with tempfile.NamedTemporaryFile(suffix=".img") as f:
        f.write(data)
        f.flush()
        r = subprocess.run(["tesseract", f.name, "stdout", "-l", "chi_sim+eng", "--psm", "6"],
                           capture_output=True, timeout=120)
    if r.returncode != 0:
        raise Fail(400, "图片无法识别，请重新拍摄")
    return r.stdout.decode("utf-8", "replace")


def interpret(body):
    items = body.get("items") or []
    bad = [i for i in items if i.get("flag") in ("high", "low")]
    who = body.get("pet_name") or "毛孩"
    if not bad:
        return f"{who}这次的 {len(items)} 项指标都在参考范围内，状态不错，按时复查就好。"
    lines = [f"{who}这次有 {len(bad)} 项指标不在参考范围内："]
    for i in bad:
        rng = f"{i.get('ref_low')}-{i.get('ref_high')}"
        lines.append(f"· {i['name']} {i['value']}{i.get('unit', '')}，{'高于' if i['flag'] == 'high' else '低于'}参考范围 {rng}")
    lines.append("单项轻微波动不一定是病，请结合精神、食欲和兽医的检查一起判断。")
    return "\n".join(lines)


# ---- the handler ------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    st: State = None

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")

    def send(self, status, obj=None, raw=None, ctype="application/json; charset=utf-8"):
        data = raw if raw is not None else json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlparse(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        self.raw = self.rfile.read(length) if length else b""
        for m, pattern, fn in ROUTES:
            match = re.fullmatch(pattern, url.path)
            if m == method and match:
                try:
                    with self.st.lock:
                        result = fn(self, *[int(g) for g in match.groups()])
                    if result is not None:
                        self.send(200, result)
                except Fail as e:
                    self.send(e.status, {"reason": e.reason})
                return
        self.send(404, {"reason": "没有这个接口"})

    # -- request helpers
    def body(self):
        try:
            return json.loads(self.raw or b"{}")
        except ValueError:
            raise Fail(400, "请求格式不对")

    def file(self):
        head = f"Content-Type: {self.headers.get('Content-Type', '')}\r\n\r\n".encode()
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + self.raw)
        for part in msg.iter_parts() if msg.is_multipart() else []:
            if part.get_param("name", header="content-disposition") == "file":
                return part.get_filename() or "file", part.get_content_type(), part.get_payload(decode=True) or b""
        raise Fail(400, "没有收到文件")

    def me(self):
        st = self.st
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Bearer "):
            uid = st.tokens.get(auth[7:])
            if uid is None:
                raise Fail(401, "登录已过期，请重新登录")
            return st.users[uid]
        device = self.headers.get("X-Device-Id") or "unknown"
        if device not in st.devices:
            st.devices[device] = st.new_user()["id"]
        return st.users[st.devices[device]]

    def user(self, uid):
        if uid not in self.st.users:
            raise Fail(404, "用户不存在")
        return self.st.users[uid]


# ---- JSON views -------------------------------------------------------------------------------

def profile(st, u):
    posts = sum(1 for p in st.posts.values() if p["user"] == u["id"] and not p["hidden"])
    return dict(nickname=u["nickname"], avatar=u["avatar"], avatar_url=u["avatar_url"], post_count=posts,
                username=u["username"], phone=u["phone"])


def post_json(st, p, me):
    u = st.users[p["user"]]
    return dict(id=p["id"], user_id=u["id"], nickname=u["nickname"], avatar=u["avatar"], avatar_url=u["avatar_url"],
                pet_tag=p["pet_tag"], content=p["content"], image_url=p["image_url"], video_url=p["video_url"],
                video_poster=None, likes=sum(1 for _, pid in st.likes if pid == p["id"]),
                comments=sum(1 for c in st.comments.values() if c["post"] == p["id"]),
                liked=(me["id"], p["id"]) in st.likes, time_ago=ago(p["time"]), is_mine=p["user"] == me["id"])


def comment_json(st, c):
    u = st.users[c["user"]]
    return dict(id=c["id"], nickname=u["nickname"], avatar=u["avatar"], avatar_url=u["avatar_url"], content=c["content"],
                time_ago=ago(c["time"]), parent_id=c["parent"], image_url=c["image_url"])


def brief(u):
    return dict(id=u["id"], nickname=u["nickname"], avatar=u["avatar"], avatar_url=u["avatar_url"])


def reminder_json(r):
    left = (day(r["next_date"]) - datetime.date.today()).days
    return dict(id=r["id"], type=r["type"], title=r["title"], next_date=r["next_date"], repeat_days=r["repeat_days"],
                days_left=left)


def moment_json(m):
    return dict(id=m["id"], content=m["content"], image_url=m["image_url"], visibility=m["visibility"],
                time_ago=ago(m["time"]))


def with_range(st, item):
    low, high = st.ranges.get(item.get("name"), (item.get("ref_low"), item.get("ref_high")))
    return dict(name=item.get("name", ""), value=item.get("value", 0), unit=item.get("unit", ""), ref_low=low,
                ref_high=high, flag=item.get("flag", ""))


# ---- accounts ---------------------------------------------------------------------------------

def login_answer(st, u):
    token = uuid.uuid4().hex
    st.tokens[token] = u["id"]
    return {"token": token, "profile": profile(st, u)}


def check_code(st, phone, code):
    if not phone or not code:
        raise Fail(400, "请填写手机号和验证码")
    if st.codes.get(phone) != code:
        raise Fail(400, "验证码不正确")
    del st.codes[phone]


def register(h):
    st, b = h.st, h.body()
    username, password = (b.get("username") or "").strip(), b.get("password") or ""
    if not username or not password:
        raise Fail(400, "用户名和密码不能为空")
    if len(password) < 6:
        raise Fail(400, "密码至少 6 位")
    if any(u["username"] == username for u in st.users.values()):
        raise Fail(409, "用户名已被占用")
    return login_answer(st, st.new_user(b.get("nickname") or username, username=username, password=password))


def login(h):
    st, b = h.st, h.body()
    username, password = (b.get("username") or "").strip(), b.get("password") or ""
    if not username or not password:
        raise Fail(400, "用户名和密码不能为空")
    u = next((u for u in st.users.values() if u["username"] == username), None)
    if u is None or u["password"] != password:
        raise Fail(401, "用户名或密码错误")
    return login_answer(st, u)


def send_code(h):
    phone = (h.body().get("phone") or "").strip()
    if not re.fullmatch(r"1\d{10}", phone):
        raise Fail(400, "请输入 11 位手机号")
    code = f"{random.randint(0, 999999):06d}"
    h.st.codes[phone] = code
    return {"code": code}


def phone_login(h):
    st, b = h.st, h.body()
    phone = (b.get("phone") or "").strip()
    check_code(st, phone, (b.get("code") or "").strip())
    u = next((u for u in st.users.values() if u["phone"] == phone), None) or st.new_user(phone=phone)
    return login_answer(st, u)


def bind_phone(h):
    st, b, me = h.st, h.body(), h.me()
    phone = (b.get("phone") or "").strip()
    check_code(st, phone, (b.get("code") or "").strip())
    if any(u["phone"] == phone and u["id"] != me["id"] for u in st.users.values()):
        raise Fail(409, "这个手机号已绑定其他账号")
    me["phone"] = phone
    return {"profile": profile(st, me)}


def reset_password(h):
    st, b = h.st, h.body()
    phone = (b.get("phone") or "").strip()
    check_code(st, phone, (b.get("code") or "").strip())
    if len(b.get("password") or "") < 6:
        raise Fail(400, "密码至少 6 位")
    u = next((u for u in st.users.values() if u["phone"] == phone), None)
    if u is None:
        raise Fail(404, "这个手机号还没有账号")
    u["password"] = b["password"]
    return {"ok": True}


def update_profile(h):
    st, b, me = h.st, h.body(), h.me()
    if "nickname" in b and not b["nickname"].strip():
        raise Fail(400, "昵称不能为空")
    if b.get("username") and any(u["username"] == b["username"] and u["id"] != me["id"] for u in st.users.values()):
        raise Fail(409, "用户名已被占用")
    for key in ("nickname", "avatar", "avatar_url", "username"):
        if key in b:
            me[key] = b[key]
    return {"profile": profile(st, me)}


def public_profile(h, uid):
    st, me, u = h.st, h.me(), h.user(uid)
    return {"profile": dict(
        brief(u), joined=datetime.date.fromtimestamp(u["joined"]).isoformat(),
        post_count=profile(st, u)["post_count"], moment_count=len(visible_moments(st, me, u["id"])), pet=u["pet"],
        is_following=(me["id"], uid) in st.follows, follower_count=sum(1 for _, b in st.follows if b == uid))}


def invite(h):
    me = h.me()
    return {"code": me["invite"], "friends": sum(1 for f in h.st.friends if me["id"] in f)}


def redeem(h):
    st, me = h.st, h.me()
    code = (h.body().get("code") or "").strip().upper()
    other = next((u for u in st.users.values() if u["invite"] == code), None)
    if other is None:
        raise Fail(404, "邀请码不存在")
    if other["id"] == me["id"]:
        raise Fail(400, "不能添加自己")
    if frozenset((me["id"], other["id"])) in st.friends:
        raise Fail(409, "你们已经是好友了")
    st.friends.add(frozenset((me["id"], other["id"])))
    return {"message": f"已和 {other['nickname']} 成为好友"}


def friends(h):
    st, me = h.st, h.me()
    ids = [i for f in st.friends if me["id"] in f for i in f if i != me["id"]]
    return {"friends": [brief(st.users[i]) for i in sorted(ids)]}


# ---- community --------------------------------------------------------------------------------

def list_posts(h):
    st, me = h.st, h.me()
    cursor, limit = int(h.query.get("cursor") or 0), max(1, int(h.query.get("limit") or 20))
    shown = sorted((p for p in st.posts.values() if not p["hidden"] and (not cursor or p["id"] < cursor)),
                   key=lambda p: -p["id"])
    page = shown[:limit]
    return {"posts": [post_json(st, p, me) for p in page], "next_cursor": page[-1]["id"] if len(shown) > limit else 0}


def create_post(h):
    st, b, me = h.st, h.body(), h.me()
    content = (b.get("content") or "").strip()
    if not content:
        raise Fail(400, "内容不能为空")
    p = dict(id=st.next_id("post"), user=me["id"], content=content, pet_tag=b.get("pet_tag") or "",
             image_url=b.get("image_url"), video_url=b.get("video_url"), time=time.time(), hidden=False)
    st.posts[p["id"]] = p
    return {"post": post_json(st, p, me)}


def the_post(st, pid):
    p = st.posts.get(pid)
    if p is None or p["hidden"]:
        raise Fail(404, "帖子不存在或已下架")
    return p


def like(h, pid):
    st, me = h.st, h.me()
    the_post(st, pid)
    st.likes ^= {(me["id"], pid)}
    return {"liked": (me["id"], pid) in st.likes, "likes": sum(1 for _, p in st.likes if p == pid)}


def delete_post(h, pid):
    st, me = h.st, h.me()
    if the_post(st, pid)["user"] != me["id"]:
        raise Fail(403, "只能删除自己的帖子")
    del st.posts[pid]
    return {"ok": True}


def list_comments(h, pid):
    st = h.st
    the_post(st, pid)
    return {"comments": [comment_json(st, c) for c in st.comments.values() if c["post"] == pid]}


def add_comment(h, pid):
    st, b, me = h.st, h.body(), h.me()
    the_post(st, pid)
    content = (b.get("content") or "").strip()
    if not content and not b.get("image_url"):
        raise Fail(400, "评论不能为空")
    parent = b.get("parent_id")
    if parent is not None and st.comments.get(parent, {}).get("post") != pid:
        raise Fail(400, "回复的评论不存在")
    c = dict(id=st.next_id("comment"), post=pid, user=me["id"], content=content, parent=parent,
             image_url=b.get("image_url"), time=time.time())
    st.comments[c["id"]] = c
    return {"comment": comment_json(st, c)}


def report(h, pid):
    st, me = h.st, h.me()
    p = the_post(st, pid)
    reason = (h.body().get("reason") or "").strip()
    if not reason:
        raise Fail(400, "请选择举报原因")
    if any(r["post"] == pid and r["user"] == me["id"] for r in st.reports.values()):
        raise Fail(409, "你已经举报过这个帖子了")
    r = dict(id=st.next_id("report"), post=pid, user=me["id"], reason=reason, time=time.time())
    st.reports[r["id"]] = r
    count = sum(1 for x in st.reports.values() if x["post"] == pid)
    if count >= 3:
        p["hidden"] = True
    return {"reports": count}


def my_reports(h):
    st, me = h.st, h.me()
    items = []
    for r in sorted(st.reports.values(), key=lambda r: -r["id"]):
        if r["user"] != me["id"]:
            continue
        p = st.posts.get(r["post"])
        handled = p is None or p["hidden"]
        items.append(dict(id=r["id"], post_id=r["post"], reason=r["reason"], time_ago=ago(r["time"]),
                          post_content=p["content"] if p else "", post_author=st.users[p["user"]]["nickname"] if p else "",
                          handled=handled, result=("已下架" if p else "已删除") if handled else "待处理",
                          has_video=bool(p and p["video_url"]), has_image=bool(p and p["image_url"])))
    return {"items": items}


def upload(h):
    name, ctype, data = h.file()
    if not data:
        raise Fail(400, "文件是空的")
    ext = os.path.splitext(name)[1] or mimetypes.guess_extension(ctype or "") or ""
    stored = uuid.uuid4().hex + ext
    with open(os.path.join(h.st.upload_dir, stored), "wb") as f:
        f.write(data)
    return {"url": f"/uploads/{stored}"}


def serve_upload(h):
    name = os.path.basename(urlparse(h.path).path)
    path = os.path.join(h.st.upload_dir, name)
    if not os.path.isfile(path):
        raise Fail(404, "文件不存在")
    with open(path, "rb") as f:
        h.send(200, raw=f.read(), ctype=mimetypes.guess_type(name)[0] or "application/octet-stream")


# ---- pet, lab reports, reminders ----------------------------------------------------------------

def get_pet(h):
    return {"pet": h.me()["pet"]}


def save_pet(h):
    b, me = h.body(), h.me()
    if not (b.get("name") or "").strip():
        raise Fail(400, "请填写毛孩的名字")
    me["pet"] = {k: b.get(k, "") for k in ("name", "species", "breed", "birthday", "gender", "note")}
    me["pet"].update(avatar_url=b.get("avatar_url"), weight=b.get("weight"))
    return {"pet": me["pet"]}


def save_lab_report(h):
    st, b, me = h.st, h.body(), h.me()
    items = [with_range(st, i) for i in b.get("items") or []]
    if not items:
        raise Fail(400, "没有可保存的指标")
    r = dict(id=st.next_id("lab"), user=me["id"], report_date=str(day(b.get("report_date"))), items=items,
             abnormal=b.get("abnormal") or [], interpretation=b.get("interpretation") or "",
             confidence=b.get("confidence") or 0)
    st.lab_reports[r["id"]] = r
    return {"id": r["id"]}


def my_lab_reports(st, me):
    return sorted((r for r in st.lab_reports.values() if r["user"] == me["id"]), key=lambda r: (r["report_date"], r["id"]))


def list_lab_reports(h):
    rs = my_lab_reports(h.st, h.me())
    return {"reports": [dict(id=r["id"], report_date=r["report_date"], abnormal_count=sum(1 for i in r["items"] if i["flag"]),
                             item_count=len(r["items"])) for r in reversed(rs)]}


def get_lab_report(h, rid):
    r = h.st.lab_reports.get(rid)
    if r is None or r["user"] != h.me()["id"]:
        raise Fail(404, "化验单不存在")
    return {"report": {k: r[k] for k in ("id", "report_date", "items", "abnormal", "interpretation")}}


def trend(h):
    by_name = {}
    for r in my_lab_reports(h.st, h.me()):
        for i in r["items"]:
            t = by_name.setdefault(i["name"], dict(name=i["name"], unit=i["unit"], ref_low=i["ref_low"],
                                                   ref_high=i["ref_high"], points=[]))
            t["points"].append(dict(date=r["report_date"], value=i["value"]))
    return {"items": list(by_name.values())}


def the_reminder(h, rid):
    r = h.st.reminders.get(rid)
    if r is None or r["user"] != h.me()["id"]:
        raise Fail(404, "提醒不存在")
    return r


def list_reminders(h):
    me = h.me()
    rs = sorted((r for r in h.st.reminders.values() if r["user"] == me["id"]), key=lambda r: r["next_date"])
    return {"items": [reminder_json(r) for r in rs]}


def add_reminder(h):
    st, b, me = h.st, h.body(), h.me()
    if not (b.get("title") or "").strip():
        raise Fail(400, "请填写提醒内容")
    repeat = int(b.get("repeat_days") or 0)
    if repeat < 0:
        raise Fail(400, "重复天数不能为负")
    r = dict(id=st.next_id("reminder"), user=me["id"], type=b.get("type") or "其他", title=b["title"].strip(),
             next_date=str(day(b.get("next_date"))), repeat_days=repeat)
    st.reminders[r["id"]] = r
    return {"item": reminder_json(r)}


def reminder_done(h, rid):
    r = the_reminder(h, rid)
    if r["repeat_days"] > 0:
        r["next_date"] = str(day(r["next_date"]) + datetime.timedelta(days=r["repeat_days"]))
    else:
        del h.st.reminders[rid]
    return {"ok": True}


def delete_reminder(h, rid):
    the_reminder(h, rid)
    del h.st.reminders[rid]
    return {"ok": True}


# ---- moments, follows, messages -------------------------------------------------------------------

def visible_moments(st, me, uid):
    own = uid == me["id"]
    friend = frozenset((me["id"], uid)) in st.friends
    return [m for m in sorted(st.moments.values(), key=lambda m: -m["id"])
            if m["user"] == uid and (own or friend or m["visibility"] == "public")]


def list_moments(h):
    st, me = h.st, h.me()
    uid = int(h.query.get("user_id") or 0) or me["id"]
    return {"items": [moment_json(m) for m in visible_moments(st, me, h.user(uid)["id"])]}


def create_moment(h):
    st, b, me = h.st, h.body(), h.me()
    if not (b.get("content") or "").strip():
        raise Fail(400, "写点什么再发布吧")
    m = dict(id=st.next_id("moment"), user=me["id"], content=b["content"].strip(), image_url=b.get("image_url"),
             visibility="friends" if b.get("visibility") == "friends" else "public", time=time.time())
    st.moments[m["id"]] = m
    return {"item": moment_json(m)}


def delete_moment(h, mid):
    m = h.st.moments.get(mid)
    if m is None or m["user"] != h.me()["id"]:
        raise Fail(404, "记录不存在")
    del h.st.moments[mid]
    return {"ok": True}


def follow(h, uid):
    st, me = h.st, h.me()
    h.user(uid)
    if uid == me["id"]:
        raise Fail(400, "不能关注自己")
    if (me["id"], uid) in st.follows:
        del st.follows[(me["id"], uid)]
    else:
        st.follows[(me["id"], uid)] = time.time()
    return {"following": (me["id"], uid) in st.follows}


def following(h):
    st, me = h.st, h.me()
    return {"items": [brief(st.users[b]) for (a, b) in st.follows if a == me["id"]]}


def followers(h, uid):
    st, me = h.st, h.me()
    uid = uid or me["id"]
    items = []
    for (a, b), t in sorted(st.follows.items(), key=lambda kv: -kv[1]):
        if b == uid:
            u = st.users[a]
            items.append(dict(brief(u), posts=profile(st, u)["post_count"], is_following=(me["id"], a) in st.follows,
                              is_me=a == me["id"], followed_at=datetime.date.fromtimestamp(t).isoformat()))
    return {"items": items}


def send_message(h, uid):
    st, me = h.st, h.me()
    h.user(uid)
    content = (h.body().get("content") or "").strip()
    if not content:
        raise Fail(400, "消息不能为空")
    if uid == me["id"]:
        raise Fail(400, "不能给自己发私信")
    st.messages.append(dict(id=len(st.messages) + 1, sender=me["id"], to=uid, content=content, time=time.time(), read=False))
    return {"ok": True}


def conversations(h):
    st, me = h.st, h.me()
    last = {}
    for m in st.messages:
        if me["id"] in (m["sender"], m["to"]):
            last[m["to"] if m["sender"] == me["id"] else m["sender"]] = m
    items = []
    for peer, m in sorted(last.items(), key=lambda kv: -kv[1]["id"]):
        u = st.users[peer]
        unread = sum(1 for x in st.messages if x["sender"] == peer and x["to"] == me["id"] and not x["read"])
        items.append(dict(user_id=peer, nickname=u["nickname"], avatar=u["avatar"], avatar_url=u["avatar_url"],
                          last=m["content"], time_ago=ago(m["time"]), unread=unread, from_me=m["sender"] == me["id"]))
    return {"items": items}


def dialogue(h, uid):
    st, me, u = h.st, h.me(), h.user(uid)
    items = []
    for m in st.messages:
        if {m["sender"], m["to"]} == {me["id"], uid}:
            if m["to"] == me["id"]:
                m["read"] = True
            items.append(dict(id=m["id"], content=m["content"], from_me=m["sender"] == me["id"], time_ago=ago(m["time"])))
    return {"peer": dict(user_id=uid, nickname=u["nickname"], avatar=u["avatar"], avatar_url=u["avatar_url"]), "items": items}


# ---- version, chat, lab -------------------------------------------------------------------------

def version(h):
    return dict(h.st.version, downloadUrl="/download/app.apk")


def match_codes(text):
    found = dict.fromkeys(c.upper() for c in re.findall(r"\b[A-Za-z]\d{2}\b", text or ""))
    return [dict(code=c, title=FAULT_CODES[c][0], equipment=FAULT_CODES[c][1]) for c in found if c in FAULT_CODES]


def chat(h):
    question = (h.body().get("question") or "").strip()
    if not question:
        raise Fail(400, "问题不能为空")
    refs = match_codes(question)
    reply = [f"关于「{question}」："]
    for r in refs:
        reply.append(f"{r['equipment']}的 {r['code']} 表示{r['title']}，请先断电检查对应部件再重新启动。")
    if not refs:
        reply.append("先观察毛孩的精神、食欲和大小便，")
        reply.append("有异常请及时带去看兽医。")
    frames = [{"refs": refs}] + [{"text": t} for t in reply]
    data = "".join(f"data: {json.dumps(f, ensure_ascii=False)}\n\n" for f in frames).encode()
    h.send(200, raw=data, ctype="text/event-stream; charset=utf-8")


def codes(h):
    return {"codes": match_codes(h.body().get("text"))}


def analyze(h):
    _, _, data = h.file()
    result = read_sheet(ocr(data))
    for i in result["items"]:
        h.st.ranges[i["name"]] = (i["ref_low"], i["ref_high"])
    return result


def interpret_route(h):
    return {"text": interpret(h.body())}


ROUTES = [
    ("GET", r"/api/user/me", lambda h: profile(h.st, h.me())),
    ("POST", r"/api/user/profile", update_profile),
    ("POST", r"/api/auth/register", register),
    ("POST", r"/api/auth/login", login),
    ("POST", r"/api/auth/send-code", send_code),
    ("POST", r"/api/auth/phone-login", phone_login),
    ("POST", r"/api/user/phone", bind_phone),
    ("POST", r"/api/auth/phone/bind", bind_phone),
    ("POST", r"/api/auth/reset-password", reset_password),
    ("GET", r"/api/user/(\d+)/profile", public_profile),
    ("GET", r"/api/invite", invite),
    ("POST", r"/api/invite/redeem", redeem),
    ("GET", r"/api/friends", friends),
    ("GET", r"/api/community/posts", list_posts),
    ("POST", r"/api/community/posts", create_post),
    ("POST", r"/api/community/posts/(\d+)/like", like),
    ("DELETE", r"/api/community/posts/(\d+)", delete_post),
    ("GET", r"/api/community/posts/(\d+)/comments", list_comments),
    ("POST", r"/api/community/posts/(\d+)/comments", add_comment),
    ("POST", r"/api/community/posts/(\d+)/report", report),
    ("GET", r"/api/community/my-reports", my_reports),
    ("POST", r"/api/upload", upload),
    ("GET", r"/uploads/[\w.]+", serve_upload),
    ("GET", r"/api/pet", get_pet),
    ("POST", r"/api/pet", save_pet),
    ("POST", r"/api/lab-reports", save_lab_report),
    ("GET", r"/api/lab-reports", list_lab_reports),
    ("GET", r"/api/lab-reports/trend", trend),
    ("GET", r"/api/lab-reports/(\d+)", get_lab_report),
    ("GET", r"/api/reminders", list_reminders),
    ("POST", r"/api/reminders", add_reminder),
    ("POST", r"/api/reminders/(\d+)/done", reminder_done),
    ("DELETE", r"/api/reminders/(\d+)", delete_reminder),
    ("GET", r"/api/moments", list_moments),
    ("POST", r"/api/moments", create_moment),
    ("DELETE", r"/api/moments/(\d+)", delete_moment),
    ("POST", r"/api/follow/(\d+)", follow),
    ("GET", r"/api/following", following),
    ("GET", r"/api/users/(\d+)/followers", followers),
    ("GET", r"/api/messages", conversations),
    ("GET", r"/api/messages/(\d+)", dialogue),
    ("POST", r"/api/messages/(\d+)", send_message),
    ("GET", r"/api/version", version),
    ("POST", r"/api/chat", chat),
    ("POST", r"/api/chat/codes", codes),
    ("POST", r"/api/lab/analyze", analyze),
    ("POST", r"/api/lab/interpret", interpret_route),
]


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.2")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--uploads", default=None, help="folder for uploaded files (a new temporary one by default)")
    ap.add_argument("--version-code", type=int, default=1)
    ap.add_argument("--version-name", default="1.0.0")
    ap.add_argument("--version-size", type=int, default=18 * 1024 * 1024)
    ap.add_argument("--version-notes", default="修复了一些问题，体验更顺滑")
    a = ap.parse_args()
    uploads = a.uploads or tempfile.mkdtemp(prefix="rallafen-uploads-")
    os.makedirs(uploads, exist_ok=True)
    Handler.st = State(uploads, dict(versionCode=a.version_code, versionName=a.version_name, size=a.version_size,
                                     notes=a.version_notes))
    server = ThreadingHTTPServer((a.host, a.port), Handler)
    print(f"backend stand-in on http://{a.host}:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
