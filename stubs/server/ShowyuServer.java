// Stand-in for the app's backend (https://api.example/showyu/api/v1/), which can't be had: a small
// working server on com.sun.net.httpserver (HTTPS on 443 with the build's test certificate, named by
// -Djavax.net.ssl.trustStore; plain HTTP on 80 for the files and pages it links) with its state in memory, seeded from
// stubs/server/seed.json. Every reply is {"result":{"code":0,"message":""},"data":...}; images are
// plain PNG placeholders made here, the release APK is the build's resource package (a package the
// package manager parses), and verification codes are printed in place of an SMS.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ShowyuServer implements HttpHandler, ShowyuServerMBean {
    static final String HOST = "api.example", BASE = "http://" + HOST + "/showyu/", API = "/showyu/api/v1/";
    static final int START_POINTS = 100, FREE_PLAYS = 5, PLAY_COST = 8, DRAW_COST = 10, STAKE = 5, PUZZLE_POINTS = 2;
    static final int[] PRIZES = {1, 5, 10, 15, 20, 30, 40, 50, 100}, WEIGHTS = {30, 25, 15, 10, 8, 5, 3, 3, 1};
    static final String[] USER_FIELDS = {"id", "staff_id", "phone", "nickname", "sex", "head_image", "store_id",
            "position", "description", "type", "signin_num", "report_num", "created_at", "is_president"};

    final JSONObject seed;
    final Map<String, JSONObject> users = new LinkedHashMap<>(); // by phone
    final Map<String, String> tokens = new HashMap<>(), codes = new HashMap<>(); // token -> phone, phone -> code
    final Map<String, byte[]> files = new HashMap<>(); // uploads and the release APK, by name under files/
    final List<JSONObject> pointsLog = new ArrayList<>(), orders = new ArrayList<>(), quizLogs = new ArrayList<>(),
            plays = new ArrayList<>(), puzzleRecords = new ArrayList<>(), draws = new ArrayList<>(), bets = new ArrayList<>();
    final Random random = new Random();
    long dayOffset;
    int nextId = 1000;

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    ShowyuServer() throws Exception {
        seed = (JSONObject) expand(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), UTF_8)));
        for (JSONObject u : list("users")) {
            u.put("created_at", now());
            users.put(u.getString("phone"), u);
        }
        for (JSONObject r : list("puzzle_records")) puzzleRecords.add(obj("pic_id", r.get("pic_id"), "uid", r.get("user_id"), "time", r.get("time")));
        for (JSONObject r : list("draws")) draws.add(obj("id", r.get("id"), "uid", r.get("user_id"), "created_at", r.get("created_at"))); // a draw whose prize is gone
        files.put(apkName(), Files.readAllBytes(Paths.get(System.getProperty("showyu.release.apk", "target/showyu-resources.ap_"))));
    }

    // ---- start, control, test accessors

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[showyu-server] listening on " + BASE);
        Thread.currentThread().join();
    }

    /** Binds ports 80 and 443 on the address api.example resolves to; does nothing if this JVM already runs it. */
    public static synchronized void start() {
        try {
            MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
            synchronized (beans) {
                if (beans.isRegistered(name())) return;
                ShowyuServer server = new ShowyuServer();
                InetAddress address = InetAddress.getByName(HOST);
                HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls()));
                ExecutorService executor = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "showyu-server");
                    t.setDaemon(true);
                    return t;
                });
                for (HttpServer s : new HttpServer[]{http, https}) {
                    s.createContext("/", server);
                    s.setExecutor(executor);
                }
                Thread starter = new Thread(() -> { // a daemon parent makes the dispatchers daemons too
                    http.start();
                    https.start();
                });
                starter.setDaemon(true);
                starter.start();
                starter.join();
                beans.registerMBean(server, name());
            }
        } catch (Exception e) {
            throw new IllegalStateException("showyu server failed to start", e);
        }
    }

    /** TLS with the key pair in the store the build made, which the JVM also trusts. */
    static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static ObjectName name() throws Exception {
        return new ObjectName("server:type=ShowyuServer");
    }

    static String ctl(String op, String arg, int n) {
        start();
        try {
            return (String) ManagementFactory.getPlatformMBeanServer().invoke(name(), "control", new Object[]{op, arg, n},
                    new String[]{String.class.getName(), String.class.getName(), int.class.getName()});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last verification code sent to this phone (null if none). */
    public static String lastCode(String phone) {
        return ctl("code", phone, 0);
    }

    public static void setPoints(String phone, int points) {
        ctl("points", phone, points);
    }

    public static int points(String phone) {
        return Integer.parseInt(ctl("points", phone, -1));
    }

    public static void expireToken(String token) {
        ctl("expire", token, 0);
    }

    /** The push registration id the phone's last login sent (null if none). */
    public static String registrationId(String phone) {
        return ctl("regid", phone, 0);
    }

    /** Moves the server's clock on by whole days (new game period, fresh daily free plays). */
    public static void advanceDays(int days) {
        ctl("days", null, days);
    }

    /** Sets the version get_release_version.json offers (its APK stays the seed's); returns the old one. */
    public static String setReleaseVersion(String version) {
        return ctl("release", version, 0);
    }

    @Override
    public synchronized String control(String op, String arg, int n) {
        try {
            switch (op) {
                case "release": {
                    String old = seed.getJSONObject("release").getString("version");
                    seed.getJSONObject("release").put("version", arg);
                    return old;
                }
                case "code":
                    return codes.get(arg);
                case "points":
                    JSONObject u = users.get(arg);
                    if (n >= 0) u.put("points", n);
                    return String.valueOf(u.getInt("points"));
                case "expire":
                    tokens.remove(arg);
                    return null;
                case "regid":
                    return users.get(arg).optString("registration_id", null);
                case "days":
                    dayOffset += n;
                    return String.valueOf(today());
                default:
                    throw new IllegalArgumentException(op);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> parts = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            body(ex, p, parts);
            if (path.startsWith(API) && ex instanceof HttpsExchange) { // the API answers over TLS only
                int code = 0;
                String message = "";
                Object data;
                synchronized (this) {
                    try {
                        String token = p.getOrDefault("token", "");
                        JSONObject me = token.isEmpty() ? null : users.get(tokens.get(token));
                        if (!token.isEmpty() && me == null) throw new Fail(2003, "登录已失效，请重新登录");
                        data = api(path.substring(API.length()), p, parts, me);
                    } catch (Fail f) {
                        code = f.code;
                        message = f.getMessage();
                        data = null;
                    }
                }
                System.out.println("[showyu-server] " + ex.getRequestMethod() + " " + path + " -> " + code + " " + message);
                JSONObject reply = obj("result", obj("code", code, "message", message), "data", data == null ? JSONObject.NULL : data);
                send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(UTF_8));
            } else if (path.startsWith("/showyu/files/")) {
                file(ex, path.substring("/showyu/files/".length()));
            } else if (path.startsWith("/showyu/pages/")) {
                String html = page(path.substring("/showyu/pages/".length()));
                send(ex, html == null ? 404 : 200, "text/html;charset=UTF-8", html == null ? new byte[0] : html.getBytes(UTF_8));
            } else if (path.equals("/h5/game/forward/index.html")) {
                send(ex, 200, "text/html;charset=UTF-8", html("转发有礼", "<button onclick=\"android.closeActivity()\">返回</button>").getBytes(UTF_8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static void form(String s, Map<String, String> into) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    /** Form body into params; a multipart body gives its fields to params and its files to parts. */
    static void body(HttpExchange ex, Map<String, String> p, Map<String, byte[]> parts) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) {
            form(new String(body, UTF_8), p);
            return;
        }
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"(?:; *filename=\"([^\"]*)\")?").matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            byte[] data = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(ISO_8859_1);
            if (m.group(2) == null) {
                p.put(m.group(1), new String(data, UTF_8));
            } else {
                p.put(m.group(1), m.group(2));
                parts.put(m.group(1), data);
            }
        }
    }

    /** Serves an upload or the APK (honouring Range), or else a placeholder PNG for the name. */
    void file(HttpExchange ex, String name) throws IOException {
        byte[] b;
        synchronized (this) {
            b = files.get(name);
        }
        if (b == null && !name.matches(".*\\.(png|jpg|jpeg)")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (b == null) b = png(name);
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive" : name.endsWith(".png") ? "image/png" : "image/jpeg";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (!m.find()) {
            send(ex, 200, type, b);
            return;
        }
        long from = Long.parseLong(m.group(1)), to = m.group(2).isEmpty() ? b.length - 1 : Math.min(Long.parseLong(m.group(2)), b.length - 1);
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        send(ex, 206, type, Arrays.copyOfRange(b, (int) from, (int) to + 1));
    }

    /** pages/article_ID.html and pages/recommend_ID.html: the article's text as a plain page. */
    String page(String name) throws JSONException {
        Matcher m = Pattern.compile("(article|recommend)_(\\w+)\\.html").matcher(name);
        JSONObject a = m.matches() ? find(m.group(1) + "s", m.group(2)) : null;
        if (a == null) return null;
        StringBuilder body = new StringBuilder("<p>" + a.optString("text", a.optString("content_text")) + "</p>");
        JSONArray pages = a.optJSONArray("pages");
        for (int i = 0; pages != null && i < pages.length(); i++) {
            body.append("<img src=\"").append(pages.getJSONObject(i).getString("pic")).append("\" width=\"100%\"><p>")
                    .append(pages.getJSONObject(i).getString("content")).append("</p>");
        }
        return html(a.getString("title"), body.toString());
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }

    // ---- API

    Object api(String op, Map<String, String> p, Map<String, byte[]> parts, JSONObject me) throws Exception {
        switch (op) {
            case "verification_code/send.json": {
                String phone = str(p, "phone");
                if (!phone.matches("1\\d{10}")) throw new Fail(1, "请输入正确的手机号");
                if ("2".equals(p.get("type")) && !users.containsKey(phone)) throw new Fail(9, "该手机号未注册");
                if ("1".equals(p.get("type")) && users.containsKey(phone)) throw new Fail(8, "该手机号已注册");
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(phone, code);
                System.out.println("[showyu-server] SMS to " + phone + ": verification code " + code);
                return null;
            }
            case "verification_code/check.json":
                checkCode(p);
                return null;
            case "user/register": {
                String phone = str(p, "phone");
                checkCode(p);
                if (users.containsKey(phone)) throw new Fail(8, "该手机号已注册");
                if (str(p, "password").isEmpty() || str(p, "nickname").isEmpty()) throw new Fail(1, "请填写密码和昵称");
                JSONObject u = obj("id", id(), "phone", phone, "password", str(p, "password"), "nickname", str(p, "nickname"),
                        "sex", str(p, "sex"), "age", str(p, "age"), "head_image", str(p, "head_image"), "type", 1, "points", 0, "created_at", now());
                users.put(phone, u);
                codes.remove(phone);
                addPoints(u, START_POINTS, "新用户注册");
                return session(u);
            }
            case "user/login.json": {
                JSONObject u = users.get(str(p, "phone"));
                if (u == null) throw new Fail(9, "该手机号未注册");
                if (!md5(u.getString("password") + str(p, "secure_str")).equalsIgnoreCase(str(p, "password"))) throw new Fail(2, "密码错误");
                if (p.containsKey("registration_id")) u.put("registration_id", p.get("registration_id")); // the push target
                return session(u);
            }
            case "user/query_user_info.json":
                return pub(need(me));
            case "user/find_password.json": {
                JSONObject u = users.get(str(p, "phone"));
                if (u == null) throw new Fail(9, "该手机号未注册");
                checkCode(p);
                if (str(p, "new_password").isEmpty()) throw new Fail(1, "请输入新密码");
                u.put("password", str(p, "new_password"));
                codes.remove(str(p, "phone"));
                return null;
            }
            case "user/modify_info": {
                JSONObject u = need(me);
                for (String k : new String[]{"nickname", "sex", "head_image"}) if (p.containsKey(k)) u.put(k, p.get(k));
                return pub(u);
            }
            case "file/upload.json": {
                byte[] img = parts.get("img");
                if (img == null || img.length == 0) throw new Fail(1, "没有收到图片");
                String f = str(p, "img"), name = "upload/" + id() + (f.contains(".") ? f.substring(f.lastIndexOf('.')).toLowerCase() : ".jpg");
                files.put(name, img);
                return obj("urls", obj("origin", BASE + "files/" + name));
            }
            case "system/query_global_config.json": {
                String key = str(p, "key");
                JSONObject c;
                if (key.equals("splash.bg.image")) {
                    c = new JSONObject(seed.getJSONObject("splash").toString());
                } else if (key.equals("notice")) {
                    JSONObject n = seed.getJSONObject("notice");
                    c = obj("value", n.getJSONObject("value").toString(), "updated_at", n.get("updated_at"));
                } else if (key.equals("banners")) {
                    JSONArray main = seed.getJSONObject("banners").optJSONArray(str(p, "place"));
                    c = obj("value", obj("main", main == null ? new JSONArray() : main).toString());
                } else {
                    throw new Fail(9, "没有该配置");
                }
                return p.containsKey("last_update") && c.optLong("updated_at") <= num(p, "last_update", 0) ? null : c;
            }
            case "system/list_message": {
                need(me);
                JSONArray out = new JSONArray();
                for (JSONObject m : list("messages")) {
                    if (m.getLong("id") <= num(p, "last_id", 0)) continue;
                    JSONObject extras = obj("message_type", m.get("message_type"), "desc", m.get("desc"));
                    out.put(obj("id", m.get("id"), "timestamp", m.get("timestamp"), "content", obj("content", m.get("content"), "extras", extras).toString()));
                }
                return out;
            }
            case "system/get_release_version.json": {
                JSONObject r = seed.getJSONObject("release");
                if (compareVersions(p.getOrDefault("version", "0"), r.getString("version")) >= 0) return null;
                return new JSONObject(r.toString()).put("url", BASE + "files/" + apkName());
            }
            case "points/query_points":
                return obj("points", need(me).getInt("points"));
            case "points/list_points_log":
                return page(mine(pointsLog, need(me)), p);
            case "shop/list_item":
                return page(list("items"), p);
            case "shop/query_item":
                return item(p);
            case "shop/exchange_item": {
                JSONObject u = need(me), it = item(p);
                if (str(p, "name").isEmpty() || str(p, "address").isEmpty() || str(p, "phone").isEmpty()) throw new Fail(1, "请填写收货信息");
                if (it.getInt("surplus") <= 0) throw new Fail(5, "库存不足");
                if (u.getInt("points") < it.getInt("points")) throw new Fail(6, "积分不足");
                it.put("surplus", it.getInt("surplus") - 1);
                addPoints(u, -it.getInt("points"), "兑换" + it.getString("name"));
                JSONObject order = obj("id", id(), "uid", u.get("id"), "item", obj("id", it.get("id"), "name", it.get("name"), "pic", it.get("pic")),
                        "amount", it.get("points"), "status", 1, "created_at", now(), "name", str(p, "name"), "address", str(p, "address"), "phone", str(p, "phone"));
                orders.add(order);
                return order;
            }
            case "shop/list_order":
                return page(mine(orders, need(me)), p);
            case "extend/recommend/list_app_recommend": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject r : list("recommends")) if (r.getString("app_id").equals(str(p, "app_id"))) rows.add(recommend(r));
                return page(rows, p);
            }
            case "extend/recommend/get_recommend_detail": {
                JSONObject r = find("recommends", str(p, "article_id"));
                if (r == null || !(str(p, "app_id").isEmpty() || r.getString("app_id").equals(str(p, "app_id")))) throw new Fail(4, "文章不存在");
                r.put("view_count", r.getInt("view_count") + 1);
                return obj("article", recommend(r));
            }
            case "extend/recommend/list_reply": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject r : list("replies")) {
                    if (r.getString("article_id").equals(str(p, "article_id")) && r.getString("app_id").equals(str(p, "app_id"))) {
                        rows.add(0, obj("id", r.get("id"), "content", obj("text", r.get("text")).toString(), "created_at", r.get("created_at"), "user_id", r.get("user_id")));
                    }
                }
                JSONObject replies = page(rows, p);
                Set<JSONObject> authors = new LinkedHashSet<>();
                for (int i = 0; i < replies.getJSONArray("rows").length(); i++) authors.add(byId(replies.getJSONArray("rows").getJSONObject(i).getString("user_id")));
                JSONArray us = new JSONArray();
                for (JSONObject u : authors) {
                    if (u != null) us.put(obj("id", u.get("id"), "nickname", u.get("nickname"), "name", u.get("nickname"), "head_image", u.optString("head_image"),
                            "position", u.optString("position"), "level_label", u.optString("level_label"), "sex", u.optInt("sex"), "type", u.optInt("type", 1)));
                }
                return obj("users", us, "replies", replies);
            }
            case "article/list_article": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject a : list("articles")) rows.add(obj("id", a.get("id"), "title", a.get("title"), "icon_url", a.get("icon_url")));
                return page(rows, p);
            }
            case "article/query_article": {
                JSONObject a = find("articles", str(p, "article_id"));
                if (a == null) throw new Fail(4, "文章不存在");
                return obj("article", obj("id", a.get("id"), "title", a.get("title"), "type", String.valueOf(a.getInt("type")), "icon_url", a.get("icon_url"),
                        "url", a.optString("url"), "content", a.has("pages") ? obj("pages", a.get("pages")).toString() : ""));
            }
            case "game/list_game":
                return page(list("games"), p);
            case "game/knowledge/list_question_detail": {
                need(me);
                JSONArray out = new JSONArray();
                for (JSONObject q : list("questions")) out.put(obj("id", q.get("id"), "title", q.get("title"), "type", q.get("type"), "answer_list", q.get("options")));
                return out;
            }
            case "game/knowledge/save_knowledge": {
                JSONObject u = need(me), picks = new JSONObject();
                JSONArray data = new JSONArray(str(p, "data"));
                for (int i = 0; i < data.length(); i++) {
                    JSONObject d = data.getJSONObject(i), answer = d.optJSONObject("answer");
                    if (answer != null) picks.put(d.getJSONObject("question").getString("id"), answer.getString("id"));
                }
                int right = 0, total = 0, best = u.optInt("best_right");
                for (JSONObject q : list("questions")) {
                    total++;
                    if (q.getString("answer").equals(picks.optString(q.getString("id")))) right++;
                }
                JSONObject log = obj("id", id(), "uid", u.get("id"), "right_count", right, "total", total, "created_at", now(), "picks", picks);
                quizLogs.add(log);
                if (right > best) {
                    u.put("best_right", right);
                    // 5 right earn 5 points, each one more earns 1: a new best pays what it adds
                    if (right >= 5) addPoints(u, right - (best >= 5 ? best : 0), "知识冲顶");
                }
                return obj("id", log.get("id"), "right_count", right, "max_right_count", best);
            }
            case "game/knowledge/get_knowledge_detail": {
                JSONObject log = byId(quizLogs, need(me), str(p, "id"));
                if (log == null) throw new Fail(4, "答题记录不存在");
                JSONArray out = new JSONArray();
                for (JSONObject q : list("questions")) {
                    JSONArray options = new JSONArray(), o = q.getJSONArray("options");
                    for (int i = 0; i < o.length(); i++) options.put(obj("id", o.getJSONObject(i).get("id"), "value", o.getJSONObject(i).get("content")));
                    out.put(obj("answer_options", options.toString(),
                            "question", obj("id", q.get("id"), "title", q.get("title"), "type", q.get("type"), "analysis", q.get("analysis"), "default_answer", q.get("answer")),
                            "answer", obj("id", log.getJSONObject("picks").optString(q.getString("id"))).toString()));
                }
                return obj("answer", out);
            }
            case "game/knowledge/list_knowledge_log":
                return page(mine(quizLogs, need(me)), p);
            case "game/beautybean/get_play_times":
                return playsToday(need(me));
            case "game/beautybean/save_play_info": {
                JSONObject u = need(me);
                if (p.containsKey("id")) { // end of a round: bean points become points, 10 to 1
                    JSONObject play = byId(plays, u, str(p, "id"));
                    if (play == null || play.optBoolean("ended")) throw new Fail(4, "游戏记录不存在");
                    int points = (int) Math.max(0, num(p, "bean_points", 0)) / 10;
                    play.put("ended", true).put("points", points);
                    if (points > 0) addPoints(u, points, "美豆大作战");
                    return obj("points", points);
                }
                boolean paid = playsToday(u) >= FREE_PLAYS;
                if (paid && u.getInt("points") < PLAY_COST) throw new Fail(6, "积分不足");
                if (paid) addPoints(u, -PLAY_COST, "美豆大作战");
                JSONObject play = obj("id", id(), "uid", u.get("id"), "day", today(), "paid", paid);
                plays.add(play);
                return obj("id", play.get("id"));
            }
            case "game/puzzle/list_picture": {
                JSONObject u = need(me);
                JSONArray out = new JSONArray();
                for (JSONObject pic : list("puzzles")) out.put(obj("id", pic.get("id"), "url", pic.get("url"), "status", solved(u, pic.getString("id")) ? 1 : 0));
                return out;
            }
            case "game/puzzle/get_top_list": {
                need(me);
                Map<String, Long> best = new HashMap<>();
                for (JSONObject r : puzzleRecords) if (r.getString("pic_id").equals(str(p, "pic_id"))) best.merge(r.getString("uid"), r.getLong("time"), Long::min);
                List<Map.Entry<String, Long>> ranked = new ArrayList<>(best.entrySet());
                ranked.sort(Map.Entry.comparingByValue());
                List<JSONObject> rows = new ArrayList<>();
                for (Map.Entry<String, Long> e : ranked) {
                    JSONObject u = byId(e.getKey());
                    rows.add(obj("time", e.getValue(), "user", obj("id", u.get("id"), "nickname", u.get("nickname"), "phone", u.get("phone"))));
                }
                return page(rows, p);
            }
            case "game/puzzle/save_play_info": {
                JSONObject u = need(me);
                String pic = str(p, "pic_id");
                long time = num(p, "time", 0);
                if (find("puzzles", pic) == null || time <= 0) throw new Fail(1, "拼图记录无效");
                int points = solved(u, pic) ? 0 : PUZZLE_POINTS; // only the first solve of a picture pays
                puzzleRecords.add(obj("pic_id", pic, "uid", u.get("id"), "time", time, "created_at", now()));
                if (points > 0) addPoints(u, points, "美女拼图");
                return obj("points", points);
            }
            case "game/lottery/draw_prize": {
                JSONObject u = need(me);
                if (u.getInt("points") < DRAW_COST) throw new Fail(6, "您的积分不足！");
                int r = random.nextInt(Arrays.stream(WEIGHTS).sum()), i = 0;
                while (r >= WEIGHTS[i]) r -= WEIGHTS[i++];
                addPoints(u, -DRAW_COST, "翻牌抽奖");
                addPoints(u, PRIZES[i], "翻牌中奖");
                draws.add(obj("id", id(), "uid", u.get("id"), "created_at", now(), "prize", obj("points", PRIZES[i])));
                return obj("points", PRIZES[i]);
            }
            case "game/lottery/get_play_log":
                return page(mine(draws, need(me)), p);
            case "game/difference/get_play_info": {
                JSONObject u = need(me);
                return new JSONArray().put(period(u, today(), false)).put(period(u, today() - 1, true));
            }
            case "game/difference/save_play_info": {
                JSONObject u = need(me);
                int stake = (int) num(p, "stake_count", 0);
                if (!str(p, "topic_id").equals(String.valueOf(today()))) throw new Fail(1, "本期话题已结束");
                if (bet(u, today()) != null) throw new Fail(1, "本期您已投注");
                if (stake < 1 || stake > 6 || !str(p, "choice").matches("[AB]")) throw new Fail(1, "投注无效");
                if (u.getInt("points") < stake * STAKE) throw new Fail(6, "积分不足");
                addPoints(u, -stake * STAKE, "少数派投注");
                bets.add(obj("uid", u.get("id"), "period", today(), "stake_count", stake, "choice", str(p, "choice")));
                return null;
            }
            case "game/difference/save_win_points": {
                JSONObject u = need(me);
                long last = today() - 1;
                JSONObject bet = bet(u, last);
                if (!str(p, "topic_id").equals(String.valueOf(last))) throw new Fail(1, "只能领取上一期的积分");
                if (bet == null || win(u, last) <= 0) throw new Fail(1, "没有可领取的积分");
                if (bet.optBoolean("claimed")) throw new Fail(1, "积分已领取");
                bet.put("claimed", true);
                addPoints(u, win(u, last), "少数派奖励");
                return obj("points", win(u, last));
            }
            default:
                throw new Fail(404, "unknown endpoint " + op);
        }
    }

    // ---- rules and records

    JSONObject need(JSONObject me) {
        if (me == null) throw new Fail(2003, "请先登录");
        return me;
    }

    void checkCode(Map<String, String> p) {
        String code = codes.get(str(p, "phone"));
        if (code == null || !code.equals(str(p, "code"))) throw new Fail(10, "验证码错误");
    }

    JSONObject session(JSONObject u) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.getString("phone"));
        return obj("token", token, "im_token", md5(token), "user", pub(u));
    }

    static JSONObject pub(JSONObject u) throws JSONException {
        return new JSONObject(u, USER_FIELDS);
    }

    void addPoints(JSONObject u, int delta, String why) throws JSONException {
        u.put("points", u.getInt("points") + delta);
        pointsLog.add(obj("uid", u.get("id"), "icon", BASE + "files/points_" + (delta >= 0 ? "in" : "out") + ".png",
                "name", why, "points", (delta >= 0 ? "+" : "") + delta, "created_at", now()));
    }

    JSONObject item(Map<String, String> p) throws JSONException {
        JSONObject it = find("items", str(p, "item_id"));
        if (it == null) throw new Fail(4, "商品不存在");
        return it;
    }

    JSONObject recommend(JSONObject r) throws JSONException {
        int replies = 0;
        for (JSONObject x : list("replies")) if (x.getString("article_id").equals(r.getString("id")) && x.getString("app_id").equals(r.getString("app_id"))) replies++;
        JSONArray images = new JSONArray(), urls = r.optJSONArray("images");
        for (int i = 0; urls != null && i < urls.length(); i++) images.put(obj("url", urls.get(i)));
        JSONObject out = new JSONObject(r.toString()).put("url", BASE + "pages/recommend_" + r.getString("id") + ".html").put("reply_num", replies)
                .put("content_image", obj("images", images).toString());
        out.remove("images");
        return out;
    }

    int playsToday(JSONObject u) throws JSONException {
        int n = 0;
        for (JSONObject play : plays) if (play.get("uid").equals(u.get("id")) && play.getLong("day") == today()) n++;
        return n;
    }

    boolean solved(JSONObject u, String pic) throws JSONException {
        for (JSONObject r : puzzleRecords) if (r.get("uid").equals(u.get("id")) && r.getString("pic_id").equals(pic)) return true;
        return false;
    }

    /** One period (a day) of the minority bet; the topic id is the period's day number. */
    JSONObject period(JSONObject u, long day, boolean last) throws JSONException {
        JSONObject t = topic(day), bet = bet(u, day);
        int[] c = stakes(day);
        JSONObject choice = obj("first", t.get("first"), "second", t.get("second"));
        JSONObject e = obj("topic", obj("id", String.valueOf(day), "title", t.get("title"), "choice", choice.toString()),
                "stats", obj("points", (c[0] + c[1]) * STAKE));
        if (bet != null) e.put("log", obj("choice", bet.get("choice"), "stake_count", bet.get("stake_count")));
        if (last) {
            e.getJSONObject("stats").put("first_count", c[0]).put("second_count", c[1]);
            e.put("win_points", win(u, day)).put("status", bet != null && bet.optBoolean("claimed") ? 1 : 0);
        }
        return e;
    }

    JSONObject topic(long day) throws JSONException {
        JSONArray topics = seed.getJSONArray("topics");
        return topics.getJSONObject((int) Math.floorMod(day, (long) topics.length()));
    }

    /** Stakes on A and B in a period: the topic's seeded stakes of other players plus the bets placed. */
    int[] stakes(long day) throws JSONException {
        JSONObject t = topic(day);
        int[] c = {t.optInt("first_count"), t.optInt("second_count")};
        for (JSONObject b : bets) if (b.getLong("period") == day) c["A".equals(b.getString("choice")) ? 0 : 1] += b.getInt("stake_count");
        return c;
    }

    JSONObject bet(JSONObject u, long day) throws JSONException {
        for (JSONObject b : bets) if (b.get("uid").equals(u.get("id")) && b.getLong("period") == day) return b;
        return null;
    }

    /** The side with fewer stakes wins (a tie goes to B); its players share the pool by stake. */
    int win(JSONObject u, long day) throws JSONException {
        JSONObject bet = bet(u, day);
        int[] c = stakes(day);
        String winner = c[0] >= c[1] ? "B" : "A";
        if (bet == null || !winner.equals(bet.getString("choice"))) return 0;
        return (c[0] + c[1]) * STAKE * bet.getInt("stake_count") / c[winner.equals("A") ? 0 : 1];
    }

    // ---- helpers

    long now() {
        return System.currentTimeMillis() + dayOffset * 86_400_000L;
    }

    long today() {
        return LocalDate.now().toEpochDay() + dayOffset;
    }

    String id() {
        return String.valueOf(nextId++);
    }

    String apkName() throws JSONException {
        return "showyu-" + seed.getJSONObject("release").getString("version") + ".apk";
    }

    static String str(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    static long num(Map<String, String> p, String key, long def) {
        try {
            return Long.parseLong(str(p, key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    List<JSONObject> list(String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    JSONObject find(String key, String id) throws JSONException {
        for (JSONObject o : list(key)) if (o.getString("id").equals(id)) return o;
        return null;
    }

    JSONObject byId(String userId) throws JSONException {
        for (JSONObject u : users.values()) if (u.getString("id").equals(userId)) return u;
        return null;
    }

    static JSONObject byId(List<JSONObject> records, JSONObject u, String id) throws JSONException {
        for (JSONObject r : records) if (r.getString("id").equals(id) && r.get("uid").equals(u.get("id"))) return r;
        return null;
    }

    /** The user's records, newest first. */
    static List<JSONObject> mine(List<JSONObject> records, JSONObject u) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : records) if (r.get("uid").equals(u.get("id"))) out.add(r);
        Collections.reverse(out);
        return out;
    }

    static JSONObject page(List<JSONObject> rows, Map<String, String> p) {
        long page = Math.max(1, num(p, "page", 1)), size = Math.max(1, num(p, "size", 20));
        JSONArray out = new JSONArray();
        for (long i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) out.put(rows.get((int) i));
        return obj("rows", out, "total", rows.size(), "page", page, "size", size);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    static int part(String[] v, int i) {
        String digits = i < v.length ? v[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Seed strings "files/..." and "pages/..." become URLs on this server. */
    static Object expand(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                o.put(key, expand(o.get(key)));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, expand(a.get(i)));
        } else if (v instanceof String && ((String) v).matches("(files|pages)/.*")) {
            return BASE + v;
        }
        return v;
    }

    /** A PNG in one colour per name; "_WxH" in the name sets the size (else 240x240). A puzzle picture shades
     *  that colour from left to right and from top to bottom, so that each of its tiles differs. */
    static byte[] png(String name) throws IOException {
        Matcher m = Pattern.compile("_(\\d+)x(\\d+)\\.").matcher(name);
        boolean sized = m.find();
        int w = sized ? Integer.parseInt(m.group(1)) : 240, h = sized ? Integer.parseInt(m.group(2)) : 240;
        int rgb = name.hashCode() & 0x7F7F7F | 0x606060;
        int shade = name.startsWith("puzzle_") ? 128 : 0;
        byte[] row = new byte[1 + w * 3];
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    row[1 + x * 3] = (byte) ((rgb >> 16 & 0xFF) + shade * x / w);
                    row[2 + x * 3] = (byte) ((rgb >> 8 & 0xFF) + shade * y / h);
                    row[3 + x * 3] = (byte) rgb;
                }
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(o, "IDAT", pixels.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        o.writeInt(data.length);
        o.write(type.getBytes(ISO_8859_1));
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}
