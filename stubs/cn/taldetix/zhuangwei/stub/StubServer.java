package cn.taldetix.zhuangwei.stub;

/*
 * Stand-in for the platform server that the admin app talks to (the real one can't be had here).
 * A small working replacement on the JDK's com.sun.net.httpserver: state lives in memory, starts
 * from stubs/seed.json and every answer is computed from it and from what the app sent.
 * The routes are registered by AccountRoutes, SurveyRoutes, RecordRoutes, ApprovalRoutes and
 * ReportRoutes.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {
    /** One endpoint: answers the request with a JSON body. */
    public interface Route { JSONObject handle(Req r) throws Exception; }

    /** Files under a path: the bytes for the rest of the path, null when there are none. */
    public interface Files { byte[] get(String name) throws Exception; }

    /** Thrown by a route to answer {"ok":false,"msg":message}. */
    public static class Fail extends RuntimeException {
        public Fail(String msg) { super(msg); }
    }

    /** A parsed request: query, body fields (JSON, url-encoded or multipart text) and files. */
    public class Req {
        public final String method, path;
        public final Map<String, String> query = new HashMap<>();
        public JSONObject body = new JSONObject();
        public final Map<String, byte[]> files = new HashMap<>();

        Req(String method, String path) { this.method = method; this.path = path; }

        public String q(String k) { String v = query.get(k); return v == null ? "" : v; }

        /** The account whose session the token names, from the query or the body. */
        public JSONObject user() {
            String t = query.containsKey("token") ? query.get("token") : body.optString("token", "");
            JSONObject a = sessions.get(t);
            if (a == null) throw new Fail("登录已失效，请重新登录");
            return a;
        }

        /** The area the query or the body names, else the account's own restricted area ("" all). */
        public String area() throws Exception {
            String a = areaName(query.containsKey("area") ? q("area") : body.optString("area"));
            return a.isEmpty() ? areaName(user().optString("restricted_area")) : a;
        }

        /** The user(), who must be an admin. */
        public JSONObject admin() throws Exception {
            JSONObject a = user();
            if (!a.optBoolean("admin")) throw new Fail("无管理权限");
            return a;
        }
    }

    public final JSONObject seed;
    /** Accounts of the seed, changed in place (passwords). */
    public final JSONArray accounts;
    /** token → account */
    public final Map<String, JSONObject> sessions = new HashMap<>();
    /**
     * Every record the app submitted: {id, type, account, area, branch, status, date (yyyy-MM-dd),
     * time (yyyy-MM-dd HH:mm), data {the submitted fields}, files [file field names]}.
     */
    public final List<JSONObject> records = new ArrayList<>();
    private int nextId = 1;
    /** Shared by the parts for the state they keep of their own. */
    public final Map<String, Object> state = new HashMap<>();

    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;

    public static StubServer start(int port) throws Exception { return new StubServer(port); }

    private StubServer(int port) throws Exception {
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        accounts = seed.getJSONArray("accounts");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        AccountRoutes.register(this);
        SurveyRoutes.register(this);
        RecordRoutes.register(this);
        ApprovalRoutes.register(this);
        ReportRoutes.register(this);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); }

    /** Registers a route under "GET /api/..." or "POST /api/...". */
    public void route(String methodAndPath, Route r) { routes.put(methodAndPath, r); }

    /** Serves files under prefix ("/x/"): 200 with their bytes, or 404. */
    public void files(String prefix, Files f) {
        http.createContext(prefix, ex -> {
            byte[] b = null;
            try {
                synchronized (this) { b = f.get(ex.getRequestURI().getPath().substring(prefix.length())); }
            } catch (Exception ignored) {
            }
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
            ex.close();
        });
    }

    public synchronized JSONObject addRecord(JSONObject account, String type, JSONObject data) throws Exception {
        JSONObject r = new JSONObject();
        r.put("id", nextId++).put("type", type).put("account", account.getString("name"))
                .put("area", account.getString("area")).put("branch", account.optString("branch"))
                .put("status", "待审批").put("date", today()).put("time", now()).put("data", data)
                .put("files", new JSONArray());
        records.add(r);
        return r;
    }

    public JSONObject record(int id) throws Exception {
        for (JSONObject r : records) if (r.getInt("id") == id) return r;
        throw new Fail("记录不存在");
    }

    public JSONObject account(String name) throws Exception {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("name").equals(name) || a.optString("phone").equals(name)) return a;
        }
        return null;
    }

    /** Logs an account in: a new session token. */
    public String login(JSONObject account) {
        String t = UUID.randomUUID().toString().replace("-", "");
        sessions.put(t, account);
        return t;
    }

    /** The app's area codes: "city" → 岳池城区, "rural" → 岳池农村, anything else → "" (all). */
    public static String areaName(String code) {
        if ("city".equals(code)) return "岳池城区";
        if ("rural".equals(code)) return "岳池农村";
        return "";
    }

    public static String today() { return new SimpleDateFormat("yyyy-MM-dd").format(new Date()); }

    public static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

    public static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    private void serve(HttpExchange ex) {
        JSONObject out;
        try {
            String raw = ex.getRequestURI().getRawQuery();
            Req r = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath());
            parseForm(raw, r.query);
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/json")) r.body = new JSONObject(new String(body, StandardCharsets.UTF_8));
            else if (type.startsWith("application/x-www-form-urlencoded")) {
                Map<String, String> f = new HashMap<>();
                parseForm(new String(body, StandardCharsets.UTF_8), f);
                for (Map.Entry<String, String> e : f.entrySet()) r.body.put(e.getKey(), e.getValue());
            } else if (type.startsWith("multipart/form-data")) parseMultipart(type.substring(type.indexOf("boundary=") + 9), body, r);
            Route route = routes.get(r.method + " " + r.path);
            if (route == null) out = failure("接口不存在: " + r.path);
            else synchronized (this) { out = route.handle(r); }
        } catch (Fail f) {
            out = failure(f.getMessage());
        } catch (Exception e) {
            out = failure("服务器错误: " + e);
        }
        try {
            byte[] b = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (Exception ignored) {
        }
    }

    private static JSONObject failure(String msg) {
        Map<String, Object> m = new HashMap<>();
        m.put("ok", false); m.put("msg", msg);
        return new JSONObject(m);
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Text parts go into the body, file parts (those with a filename) into files. */
    private static void parseMultipart(String boundary, byte[] body, Req r) throws Exception {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split("--" + boundary)) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) r.files.put(name, bytes);
            else r.body.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) != -1) buf.write(b, 0, n);
        return buf.toByteArray();
    }
}
