/*
 * Stand-in for the app's HTTP server (GlobalData.server, "kugou/public/index.php/..." and "manxiangs/..."):
 * login, token check, password change, push switches, logout, home message, avatar/badge images, the home grid
 * pages and the main page, register verification and guild pages, version file and APK, short-video link parse,
 * messages, and the mic-link rooms (check, room token, room users). Users, tokens, rooms, videos and messages are
 * kept in memory (the public static seed data below, which tests may read and change).
 * start() binds 127.0.0.1 on an ephemeral port and sets the "manxiang.server" system property to its base URL.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Answers each request from the static seed maps. PNG images, videos, the APK and the version file
 * are served directly; every other path goes through route while the AppServer class lock is held,
 * so the handler threads read and change users, tokens and rooms one at a time. route strips the
 * mobile prefix and folds the /app/appmain/key/value path segments into the parameters. It finds
 * the caller only when both the token and the registerid match, so a later login to the same
 * account stops the earlier device's requests from matching. A null reply gives a 404, text
 * starting with "<" is sent as HTML, any other text is sent as JSON, and a thrown exception gives
 * a 500 with the exception's text. The clan login path sends its own 302 redirect and returns an
 * empty string, and send then writes nothing because a response code is already set.
 */
public class AppServer {

    // ================================================================ seed data (tests may read and change it)

    /** The newest version the version file names ("version_newest"). */
    public static String newestVersion = "1.0.0";
    /** The APK served under manxiangs/lastest/manxiangshuju.apk (none, a 404, while null). */
    public static byte[] apkBytes = makeApk();

    public static class Day {
        public String date;          // yyyy-MM-dd
        public int income;           // 星豆
        public int liveminute;
        public int visitors;
        public int senders;
        public int songs;
    }

    public static class Message {
        public String id, title, time, isread;   // isread "0"/"1"

        public Message(String id, String title, String time, String isread) {
            this.id = id;
            this.title = title;
            this.time = time;
            this.isread = isread;
        }
    }

    public static class User {
        public String account, password, nickname, monthincome, fanxinRoomid, level;
        public String token = null, registerid = null;           // the latest login
        public final Map<String, String> push = new HashMap<>();  // msg1..msg6 -> "0"/"1"
        public final List<Day> days = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();
        public final Map<String, Integer> senders = new LinkedHashMap<>();  // 土豪 -> 星币

        public Day day(String date) {
            for (Day d : days) {
                if (d.date.equals(date)) return d;
            }
            return null;
        }
    }

    public static class Video {
        public String id;
        public byte[] bytes;

        public Video(String id, byte[] bytes) {
            this.id = id;
            this.bytes = bytes;
        }
    }

    /** account -> user. */
    public static final Map<String, User> USERS = new LinkedHashMap<>();
    /** mic-link room name -> password ("" = none). */
    public static final Map<String, String> ROOMS = new LinkedHashMap<>();
    /** share link -> video. */
    public static final Map<String, Video> VIDEOS = new LinkedHashMap<>();

    static {
        // 账号 / 密码 / 昵称 / monthincome(结尾 1、2 为两种原生首页，其他为网页首页) / 直播间号 / 等级
        addUser("zhubo01", "123456", "小象主播", "1", "1001", "5", 1);
        addUser("zhubo02", "654321", "大象主播", "2", "1002", "12", 2);
        addUser("huizhang03", "888888", "象群会长", "0", "1003", "20", 3);

        ROOMS.put("8001", "1234");
        ROOMS.put("8002", "");

        VIDEOS.put("https://v.douyin.com/abc123/", new Video("abc123", makeVideo("abc123")));
        VIDEOS.put("https://v.douyin.com/xyz789/", new Video("xyz789", makeVideo("xyz789")));
    }

    /** Days from 44 days ago to today; every 7th day (counted from today) has no live show. Figures grow with k. */
    private static void addUser(String account, String password, String nickname, String monthincome,
                                String room, String level, int k) {
        User u = new User();
        u.account = account;
        u.password = password;
        u.nickname = nickname;
        u.monthincome = monthincome;
        u.fanxinRoomid = room;
        u.level = level;
        for (int i = 1; i <= 6; i++) u.push.put("msg" + i, "1");
        LocalDate today = LocalDate.now();
        for (int i = 44; i >= 0; i--) {
            if (i % 7 == 6) continue;
            Day d = new Day();
            d.date = today.minusDays(i).toString();
            d.income = k * 10000 + (i % 5) * 1000;
            d.liveminute = 60 + (i % 4) * 30;
            d.visitors = k * 100 + i;
            d.senders = k + i % 3;
            d.songs = i % 4;
            u.days.add(d);
        }
        for (int i = 1; i <= 25; i++) {
            u.messages.add(new Message(account + "-" + i, nickname + " 消息" + i,
                    today.minusDays(i).toString() + " 12:00:00", i % 2 == 0 ? "1" : "0"));
        }
        u.senders.put("土豪甲", 88888 * k);
        u.senders.put("土豪乙", 6666 * k);
        u.senders.put("土豪丙", 520 * k);
        USERS.put(account, u);
    }

    // ================================================================ server

    private static AppServer instance;
    /** Base URL with trailing slash, e.g. http://127.0.0.1:41234/ */
    public static String base;
    private final HttpServer server;

    public static synchronized AppServer start() {
        if (instance == null) {
            try {
                instance = new AppServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            base = "http://127.0.0.1:" + instance.server.getAddress().getPort() + "/";
        }
        // Set on every start: a test sandbox of another class loader may have pointed it at its own servers.
        System.setProperty("manxiang.server", base);
        return instance;
    }

    private AppServer() throws IOException {
        server = listen("AppServer", this::handle);
    }

    /** An HTTP server on a free loopback port, serving every path with the handler on daemon threads. */
    static HttpServer listen(String name, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static final String MOBILE = "/kugou/public/index.php/mobile/";
    private static final String CLAN = "/kugou/public/index.php/clanapp/";

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(64, 64, path.hashCode() & 0xffffff));
            } else if (path.startsWith("/videos/") && path.endsWith(".mp4")) {
                Video v = null;
                for (Video video : VIDEOS.values()) {
                    if (path.equals("/videos/" + video.id + ".mp4")) v = video;
                }
                if (v == null) send(ex, 404, "text/plain", bytes("not found"));
                else send(ex, 200, "video/mp4", v.bytes);
            } else if (path.equals("/manxiangs/lastest/manxiangshuju.apk") && apkBytes != null) {
                send(ex, 200, "application/vnd.android.package-archive", apkBytes);
            } else if (path.startsWith("/manxiangs/") && path.endsWith("/manxiang.txt")) {
                send(ex, 200, "text/plain; charset=utf-8", bytes(new JSONObject().put("version_newest", newestVersion).toString()));
            } else {
                String text;
                synchronized (AppServer.class) {
                    text = route(ex, path, p);
                }
                if (text == null) {
                    send(ex, 404, "text/plain", bytes("not found"));
                } else if (text.startsWith("<")) {
                    send(ex, 200, "text/html; charset=utf-8", bytes(text));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", bytes(text));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", bytes(String.valueOf(e)));
        }
    }

    /** The reply text for a data route (JSON or HTML), or null for an unknown path. */
    private String route(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        String key = path.startsWith(MOBILE) ? path.substring(MOBILE.length()) : path;
        if (key.startsWith("app/appmain/")) {
            p.putAll(pathParams(path, MOBILE + "app/appmain"));
            key = "app/appmain";
        }
        User me = byToken(p.get("token"), p.get("registerid"));
        switch (key) {
            case "login/login": {
                User u = USERS.get(p.getOrDefault("username", ""));
                if (u == null || !u.password.equals(p.get("password"))) {
                    return fail("0", "账号或密码错误");
                }
                u.token = newToken();
                u.registerid = p.getOrDefault("registerid", "");
                JSONObject json = homeMessage(u, LocalDate.now().toString());
                json.put("code", "1").put("msg", "登录成功").put("token", u.token)
                        .put("monthincome", u.monthincome).put("fanxin_roomid", u.fanxinRoomid);
                return json.toString();
            }
            case "login/checkRegisterid":
                if (me == null) return fail("0", "您已在其他设备登录");
                return new JSONObject().put("code", "1").put("msg", "ok").put("token", me.token).toString();
            case "login/updatePassword": {
                User u = USERS.get(p.getOrDefault("username", ""));
                if (u == null || !u.password.equals(p.get("oldpassword"))) {
                    return fail("0", "账号或旧密码错误");
                }
                u.password = p.getOrDefault("newpassword", "");
                u.token = newToken();
                return new JSONObject().put("code", "1").put("msg", "密码修改成功").put("token", u.token).toString();
            }
            case "login/loginout":
                if (me == null) return fail("0", "token无效");
                me.token = null;
                return new JSONObject().put("code", "1").put("msg", "退出成功").toString();
            case "login/douyinVideoUrl": {
                Video v = VIDEOS.get(p.getOrDefault("url", "").trim());
                if (v == null) return fail("0", "解析失败");
                return new JSONObject().put("code", "1").put("url", base + "videos/" + v.id + ".mp4")
                        .put("img", base + "images/cover_" + v.id + ".png").toString();
            }
            case "login/getMaxApk":
                return "\"" + base + p.getOrDefault("filename", "") + "\"";
            case "star/changePushState": {
                if (me == null) return fail("0", "token无效");
                for (int i = 1; i <= 6; i++) {
                    String v = p.get("msg" + i);
                    if (v != null) me.push.put("msg" + i, v);
                }
                return new JSONObject().put("code", "1").put("msg", "ok").put("push", new JSONObject(me.push)).toString();
            }
            case "star/homemessage":
                if (me == null) return fail("0", "token无效");
                return homeMessage(me, p.getOrDefault("date", LocalDate.now().toString())).put("code", "1").toString();
            case "star/starmess": {
                if (me == null) return fail("0", "token无效");
                String isread = p.getOrDefault("isread", "2");
                List<Message> list = new ArrayList<>();
                for (Message m : me.messages) {
                    if (!(isread.equals("0") || isread.equals("1")) || m.isread.equals(isread)) list.add(m);
                }
                int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
                int size = Math.max(1, Integer.parseInt(p.getOrDefault("pagesize", "10")));
                JSONArray data = new JSONArray();
                for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
                    Message m = list.get(i);
                    data.put(new JSONObject().put("id", m.id).put("title", m.title).put("time", m.time).put("isread", m.isread));
                }
                return new JSONObject().put("code", "1").put("total", list.size()).put("data", data).toString();
            }
            case "room/checkRoomExist": {
                if (me == null) return fail("-1", "登录已失效，请重新登录");
                String room = p.getOrDefault("roomname", "");
                if (!ROOMS.containsKey(room)) return fail("0", "房间不存在");
                if (!ROOMS.get(room).equals(p.getOrDefault("password", ""))) return fail("3", "房间密码错误");
                return new JSONObject().put("code", "1").put("msg", "房间存在").toString();
            }
            case "room/roomToken": {
                String room = p.getOrDefault("roomname", "");
                if (me == null || !ROOMS.containsKey(room)) return null;
                return RoomTokens.sign("manxiang", room, me.fanxinRoomid, System.currentTimeMillis() / 1000 + 3600, "user");
            }
            case "room/roomUsers": {
                if (me == null) return fail("-1", "登录已失效，请重新登录");
                String room = p.getOrDefault("roomname", "");
                JSONArray users = new JSONArray();
                for (String userId : SignalServer.roomUsers(room)) {
                    users.put(new JSONObject().put("userId", userId));
                }
                JSONArray data = new JSONArray().put(new JSONObject().put("roomName", room).put("users", users));
                return new JSONObject().put("code", "2").put("data", data).toString();
            }
            case "app/authenlication": {
                User u = USERS.get(p.getOrDefault("username", ""));
                boolean ok = u != null && u.password.equals(p.get("password"));
                return page("注册验证", "<p>账号：" + esc(p.getOrDefault("username", "")) + "</p><p>"
                        + (ok ? "验证通过，" + esc(u.nickname) + "，直播间 " + u.fanxinRoomid : "账号或密码错误，验证失败") + "</p>");
            }
            case "app/appmain":
                if (me == null) return page("漫象数据", "<p>登录已失效，请重新登录</p>");
                return page("漫象数据", "<p>" + esc(me.nickname) + "（直播间 " + me.fanxinRoomid + "）</p>"
                        + "<p>本月收益：" + monthSum(me, LocalDate.now().toString(), "income") + "</p>"
                        + "<p><a href=\"" + base + "kugou/public/index.php/mobile/app/appincome\">我的收益</a></p>"
                        + "<p><a href=\"weixin://wap/pay?prepayid=" + me.account + "\">充值</a></p>"
                        + "<p><button onclick=\"contact.showMsg('conversion')\">连麦</button>"
                        + "<button onclick=\"contact.showMsg('setting')\">设置</button></p>");
            case "app/appvisitor":
                return dayPage(me, "我的访客", p, "visitors");
            case "app/appshowtime":
                return dayPage(me, "我的时长", p, "liveminute");
            case "app/appincome":
                return dayPage(me, "我的收益", p, "income");
            case "app/apprealsong":
                return dayPage(me, "真唱数据", p, "songs");
            case "app/senderlist": {
                if (me == null) return page("我的土豪", "<p>登录已失效，请重新登录</p>");
                StringBuilder sb = new StringBuilder("<table>");
                for (Map.Entry<String, Integer> e : me.senders.entrySet()) {
                    sb.append("<tr><td>").append(esc(e.getKey())).append("</td><td>").append(e.getValue()).append("</td></tr>");
                }
                return page("我的土豪", sb.append("</table>").toString());
            }
            case "app/appprogress":
                if (me == null) return page("我的进度", "<p>登录已失效，请重新登录</p>");
                return page("我的进度", "<p>等级：" + me.level + "</p><p>" + esc(p.getOrDefault("date", "")) + " 月收益："
                        + monthSum(me, p.getOrDefault("date", LocalDate.now().toString()), "income") + "</p>");
            case "app/appmeslist": {
                if (me == null) return page("我的消息", "<p>登录已失效，请重新登录</p>");
                StringBuilder sb = new StringBuilder("<ul>");
                for (Message m : me.messages) {
                    sb.append("<li>").append(esc(m.title)).append(" ").append(m.time).append(m.isread.equals("0") ? " 未读" : "").append("</li>");
                }
                return page("我的消息", sb.append("</ul>").toString());
            }
        }
        if (path.startsWith(CLAN + "login/applogin")) {
            User u = USERS.get(p.getOrDefault("username", ""));
            if (u == null || !u.password.equals(p.get("password"))) {
                return page("会长后台", "<p>账号或密码错误</p>");
            }
            ex.getResponseHeaders().set("Location", base + "kugou/public/index.php/clanapp/index/index.html?username=" + u.account);
            send(ex, 302, "text/html; charset=utf-8", bytes(""));
            return "";
        }
        if (path.equals(CLAN + "index/index.html")) {
            User u = USERS.get(p.getOrDefault("username", ""));
            if (u == null) return page("会长后台", "<p>请先登录</p>");
            StringBuilder sb = new StringBuilder("<p>会长：" + esc(u.nickname) + "</p><table>");
            for (User m : USERS.values()) {
                sb.append("<tr><td>").append(esc(m.nickname)).append("</td><td>")
                        .append(monthSum(m, LocalDate.now().toString(), "income")).append("</td></tr>");
            }
            return page("会长后台", sb.append("</table><p><a href=\"").append(base)
                    .append("kugou/public/index.php/clanapp/login/loginout\">退出登录</a></p>").toString());
        }
        if (path.equals(CLAN + "login/loginout")) {
            return page("会长后台", "<p>已退出登录</p>");
        }
        return null;
    }

    // ================================================================ data

    private static User byToken(String token, String registerid) {
        if (token == null || token.isEmpty()) return null;
        for (User u : USERS.values()) {
            if (token.equals(u.token) && u.registerid != null && u.registerid.equals(registerid)) return u;
        }
        return null;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The home message of user u for the month of date (yyyy-MM-dd); "today" is the value on that date. */
    public static JSONObject homeMessage(User u, String date) throws Exception {
        String month = date.substring(0, 7);
        Day on = u.day(date);
        JSONArray income = new JSONArray(), livetime = new JSONArray(), levels = new JSONArray();
        int senders = 0, visitors = 0, unread = 0;
        for (Day d : u.days) {
            if (!d.date.startsWith(month)) continue;
            income.put(new JSONObject().put("date", d.date).put("income", d.income));
            livetime.put(new JSONObject().put("date", d.date).put("liveminute", d.liveminute));
            levels.put(new JSONObject().put("date", d.date).put("count", d.songs));
            senders += d.senders;
            visitors += d.visitors;
        }
        for (Message m : u.messages) {
            if (m.isread.equals("0")) unread++;
        }
        return new JSONObject()
                .put("starinfo", new JSONObject().put("userlogo", base + "images/logo_" + u.account + ".png")
                        .put("nickname", u.nickname).put("badgeicon", base + "images/badge_" + u.level + ".png"))
                .put("thirtydaySenderNum", senders)
                .put("vistorByRoomid", visitors)
                .put("workDay", livetime.length())
                .put("thirtydayIncome", new JSONObject().put("today", on == null ? 0 : on.income).put("month", income))
                .put("thirtydayLivetime", new JSONObject().put("today", on == null ? 0 : on.liveminute).put("month", livetime))
                .put("starProgress", new JSONObject().put("level", u.level))
                .put("starmess", unread)
                .put("monthLevelNum", levels);
    }

    private static int value(Day d, String field) {
        switch (field) {
            case "income": return d.income;
            case "liveminute": return d.liveminute;
            case "visitors": return d.visitors;
            default: return d.songs;
        }
    }

    private static int monthSum(User u, String date, String field) {
        int sum = 0;
        for (Day d : u.days) {
            if (d.date.startsWith(date.substring(0, 7))) sum += value(d, field);
        }
        return sum;
    }

    private static String dayPage(User me, String title, Map<String, String> p, String field) {
        if (me == null) return page(title, "<p>登录已失效，请重新登录</p>");
        String date = p.getOrDefault("date", LocalDate.now().toString());
        StringBuilder sb = new StringBuilder("<p>" + esc(date.substring(0, 7)) + " 合计：" + monthSum(me, date, field) + "</p><table>");
        for (Day d : me.days) {
            if (d.date.startsWith(date.substring(0, 7))) {
                sb.append("<tr><td>").append(d.date).append("</td><td>").append(value(d, field)).append("</td></tr>");
            }
        }
        return page(title, sb.append("</table>").toString());
    }

    private static String fail(String code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg).toString();
    }

    private static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>"
                + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ================================================================ http helpers

    /** Form fields from the query string and an url-encoded POST body. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), map);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), map);
        return map;
    }

    private static void parseForm(String s, Map<String, String> map) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** ".../name/key1/value1/key2/value2" -> {key1: value1, key2: value2} */
    private static Map<String, String> pathParams(String path, String prefix) {
        Map<String, String> map = new HashMap<>();
        String[] parts = path.substring(prefix.length()).split("/");
        for (int i = 1; i + 1 < parts.length; i += 2) {
            map.put(parts[i], parts[i + 1]);
        }
        return map;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (ex.getResponseCode() != -1) return;   // already answered (redirect)
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A w x h PNG of one RGB colour. */
    public static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16 & 0xff);
                    raw.write(rgb >> 8 & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /** Some bytes standing for the newest APK (a zip header and filler), 64 KiB so downloads report progress. */
    private static byte[] makeApk() {
        byte[] b = new byte[64 * 1024];
        b[0] = 'P';
        b[1] = 'K';
        b[2] = 3;
        b[3] = 4;
        for (int i = 4; i < b.length; i++) b[i] = (byte) i;
        return b;
    }

    /** Some bytes standing for a video file ("ftyp" box header and the id). */
    private static byte[] makeVideo(String id) {
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        byte[] body = bytes(id);
        byte[] b = new byte[32 * 1024];
        System.arraycopy(head, 0, b, 0, head.length);
        System.arraycopy(body, 0, b, head.length, body.length);
        return b;
    }
}
