package cn.taldetix.zhuangwei.stub;

/*
 * Stand-in for the platform server (the real one can't be had here): login, workbench,
 * favourites, password, feedback, the update download.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class AccountRoutes {
    /** The approval modules an admin's workbench counts, with their labels. */
    static final String[][] MODULES = {
        {"safety", "安全隐患"}, {"recovery", "终端回收"}, {"move", "移机结算"}, {"material", "材料申领"},
        {"router", "路由器领取"}, {"certificate", "证件审批"}, {"backpack", "安全帽登记"}, {"after_sale", "售后激活"}};

    static void register(StubServer s) {
        s.route("GET /api/app_version", r -> StubServer.ok()
                .put("code", s.seed.getJSONObject("app_version").getInt("code"))
                .put("name", s.seed.getJSONObject("app_version").getString("name"))
                .put("note", s.seed.getJSONObject("app_version").getString("note")));

        // The update package MainActivity downloads (a placeholder zip on the class path).
        s.files("/static/download/", name -> {
            if (!name.equals("装维管理端.apk")) return null;
            try (InputStream in = StubServer.class.getResourceAsStream("/download/placeholder.apk")) { return in.readAllBytes(); }
        });

        s.route("POST /api/unified_login", r -> {
            String name = r.body.optString("name").trim(), pwd = r.body.optString("password");
            JSONObject a = name.isEmpty() ? null : s.account(name);
            if (a == null) throw new StubServer.Fail("账号不存在");
            if (!a.getString("password").equals(pwd)) throw new StubServer.Fail("密码错误");
            return StubServer.ok().put("token", s.login(a)).put("admin", a.optBoolean("admin"))
                    .put("restricted_area", a.optString("restricted_area"));
        });

        Map<String, JSONArray> favs = new HashMap<>();
        s.state.put("home_favs", favs);
        List<JSONObject> feedback = new ArrayList<>();
        s.state.put("feedback", feedback);

        s.route("GET /api/workbench", r -> {
            JSONObject a = r.user();
            return workbench(s, a, favs.get(a.getString("name")));
        });

        s.route("GET /api/home_favs", r -> StubServer.ok().putOpt("favs", favs.get(r.user().getString("name"))));

        s.route("POST /api/home_favs", r -> {
            JSONObject a = r.user();
            JSONArray f = r.body.optJSONArray("favs");
            if (f == null) throw new StubServer.Fail("缺少常用应用列表");
            favs.put(a.getString("name"), f);
            return StubServer.ok().put("favs", f);
        });

        s.route("POST /api/profile/password", r -> {
            JSONObject a = r.user();
            if (!a.getString("password").equals(r.body.optString("old_password"))) throw new StubServer.Fail("原密码错误");
            String n = r.body.optString("new_password");
            if (n.length() < 6) throw new StubServer.Fail("新密码至少6位");
            a.put("password", n);
            return StubServer.ok();
        });

        s.route("POST /api/feedback", r -> {
            JSONObject a = r.user();
            String content = r.body.optString("content").trim();
            if (content.isEmpty()) throw new StubServer.Fail("反馈内容不能为空");
            feedback.add(new JSONObject().put("name", a.getString("name")).put("content", content).put("time", StubServer.now()));
            return StubServer.ok();
        });
    }

    /** The app's key for a module: the move module is entered as move_apply. */
    private static String key(String module) { return "move".equals(module) ? "move_apply" : module; }

    private static JSONObject workbench(StubServer s, JSONObject a, JSONArray favs) throws Exception {
        boolean admin = a.optBoolean("admin");
        String name = a.getString("name"), area = StubServer.areaName(a.optString("restricted_area"));
        String today = StubServer.today(), month = today.substring(0, 7);
        // The records this user sees: an admin those of the area (all when unrestricted), staff their own.
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject rec : s.records)
            if (admin ? area.isEmpty() || area.equals(rec.getString("area")) : name.equals(rec.getString("account"))) mine.add(rec);

        JSONArray todos = new JSONArray();
        Map<String, Integer> badges = new LinkedHashMap<>();
        int notify = 0, pending = 0, rejected = 0, fillToday = 0, fillMonth = 0;
        for (JSONObject rec : mine) {
            String st = rec.getString("status");
            if ("待审批".equals(st)) pending++;
            if ("已驳回".equals(st)) rejected++;
            if ("fill".equals(rec.getString("type")) && rec.getString("date").equals(today)) fillToday++;
            if ("fill".equals(rec.getString("type")) && rec.getString("date").startsWith(month)) fillMonth++;
        }
        if (admin) {
            for (String[] m : MODULES) {
                int n = 0;
                for (JSONObject rec : mine) if (m[0].equals(rec.getString("type")) && "待审批".equals(rec.getString("status"))) n++;
                if (n == 0) continue;
                todos.put(new JSONObject().put("key", key(m[0])).put("icon", "📋").put("text", m[1] + " " + n + " 条待审批"));
                badges.put(key(m[0]), n);
                notify += n;
            }
        } else {
            for (JSONObject rec : mine) {
                String st = rec.getString("status"), type = rec.getString("type"), text;
                if ("已驳回".equals(st)) text = "您提交的单据（" + rec.getString("date") + "）已被驳回，请修改后重新提交";
                else if ("router".equals(type) && "已出库".equals(st)) text = "路由器已出库，请回填接入号";
                else continue;
                todos.put(new JSONObject().put("key", key(type)).put("icon", "已驳回".equals(st) ? "↩" : "📶").put("text", text));
                badges.merge(key(type), 1, Integer::sum);
                notify++;
            }
        }
        int staff = 0;
        for (int i = 0; i < s.accounts.length(); i++) {
            JSONObject o = s.accounts.getJSONObject(i);
            if (!o.optBoolean("admin") && (area.isEmpty() || area.equals(o.getString("area")))) staff++;
        }
        JSONArray stat = new JSONArray()
                .put(stat("今日填报", fillToday))
                .put(stat(admin ? "待审批" : "待处理", admin ? pending : notify))
                .put(stat("本月填报", fillMonth))
                .put(admin ? stat("装维人员", staff) : stat("审批中", pending));
        JSONArray myData = new JSONArray()
                .put(new JSONObject().put("label", "待审批").put("value", pending))
                .put(new JSONObject().put("label", "已驳回").put("value", rejected))
                .put(new JSONObject().put("label", "已处理").put("value", mine.size() - pending - rejected));

        JSONObject user = new JSONObject().put("name", name).put("role_label", a.optString("role_label"))
                .put("area", a.getString("area")).put("branch", a.optString("branch"))
                .put("date", new SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA).format(new Date()));
        return StubServer.ok().put("admin", admin).put("user", user).put("todos", todos).put("notify", notify)
                .put("announcement", s.seed.getJSONObject("announcement")).put("stat", stat)
                .putOpt("favs", favs).put("my_data", myData)
                .put("channels", s.seed.getJSONObject("channels").getJSONArray(admin ? "admin" : "staff"))
                .put("fav_badges", new JSONObject(badges));
    }

    private static JSONObject stat(String label, int value) throws Exception {
        return new JSONObject().put("label", label).put("value", value);
    }
}
