package cn.taldetix.zhuangwei.stub;

/*
 * Stand-in for the platform server (the real one can't be had here): the form schemas of
 * the seed, the submissions they name, my records, router backfill, the daily fill and the
 * documents to sign. The uploaded photos are kept in s.state under "photos" by photoPath
 * ("<id>_<field>.jpg"), the path the approvals give them, and served under /safety_photos/.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class RecordRoutes {
    /** One signature: the document, who signed, when, and the PNG sent. */
    static class Sign {
        final String doc, account, time;
        final byte[] png;
        Sign(String doc, String account, String time, byte[] png) { this.doc = doc; this.account = account; this.time = time; this.png = png; }
    }

    static void register(StubServer s) throws Exception {
        JSONObject schemas = s.seed.getJSONObject("schemas");
        List<Sign> signs = new ArrayList<>();
        s.state.put("signs", signs);
        Map<String, byte[]> photos = new HashMap<>();
        s.state.put("photos", photos);
        s.files("/safety_photos/", photos::get);

        s.route("GET /api/form_schema", r -> {
            JSONObject a = r.user();
            String type = r.q("type");
            JSONObject sc = schemas.optJSONObject(type);
            if (sc == null) throw new StubServer.Fail("未知表单类型：" + type);
            JSONObject out = new JSONObject(sc.toString()).put("ok", true);
            if ("material".equals(type)) {
                JSONArray fields = out.getJSONArray("fields"), grid = new JSONArray(), stock = stock(s);
                for (int i = 0; i < stock.length(); i++) {
                    JSONObject it = stock.getJSONObject(i);
                    fields.put(new JSONObject().put("key", it.getString("key")).put("label", it.getString("label"))
                            .put("kind", "number").put("unit", it.getString("unit")).put("value", "0"));
                    grid.put(it.getString("key"));
                }
                out.put("grid_fields", grid).put("stock", stock);
            }
            if ("fill".equals(type)) {
                JSONObject today = todayFill(s, a);
                JSONArray fields = out.getJSONArray("fields");
                for (int i = 0; today != null && i < fields.length(); i++) {
                    JSONObject f = fields.getJSONObject(i);
                    if (today.getJSONObject("data").has(f.getString("key")))
                        f.put("value", today.getJSONObject("data").get(f.getString("key")).toString());
                }
            }
            return out;
        });

        Iterator<String> types = schemas.keys();
        while (types.hasNext()) {
            String type = types.next();
            s.route("POST " + schemas.getJSONObject(type).getString("submit"), r -> submit(s, type, r));
        }
        s.route("POST /api/fill", r -> submit(s, "fill", r));
        s.route("GET /api/fill", r -> {
            JSONObject today = todayFill(s, r.user());
            return StubServer.ok().put("record", today == null ? new JSONObject() : today.getJSONObject("data"));
        });

        s.route("GET /api/my_records", r -> {
            JSONObject a = r.user();
            String type = r.q("type");
            boolean zhicha = "zhicha".equals(type);
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject rec : s.records)
                if (rec.getString("account").equals(a.getString("name")) && rec.getString("type").equals(zhicha ? "fill" : type)) mine.add(rec);
            mine.sort((x, y) -> {
                int c = y.optString("date").compareTo(x.optString("date"));
                return c != 0 ? c : y.optInt("id") - x.optInt("id");
            });
            JSONArray rows = new JSONArray();
            for (JSONObject rec : mine) {
                JSONObject d = rec.getJSONObject("data");
                JSONObject row = new JSONObject().put("id", rec.getInt("id")).put("status", rec.getString("status"))
                        .put("date", rec.getString("date"));
                if (zhicha) {
                    String codes = d.optString("zhicha_codes", "");
                    if (codes.isEmpty()) continue;
                    row.put("title", "质差接入号 " + codes.split(",").length + " 个").put("sub", codes.replace(",", "、"));
                } else {
                    rowText(schemas.getJSONObject(type), d, row);
                    if (d.has("qty")) row.put("qty", d.getInt("qty"));
                }
                rows.put(row);
            }
            JSONObject out = StubServer.ok().put("rows", rows);
            if ("material".equals(type)) out.put("stock", stock(s));
            return out;
        });

        s.route("POST /api/router_backfill", r -> {
            JSONObject a = r.user();
            JSONObject rec = s.record(Integer.parseInt(r.body.optString("id", "0")));
            if (!rec.getString("account").equals(a.getString("name")) || !"router".equals(rec.getString("type")))
                throw new StubServer.Fail("记录不存在");
            if (!"已出库".equals(rec.getString("status"))) throw new StubServer.Fail("该单未出库，不能回填");
            JSONArray nums = new JSONArray();
            for (String n : r.body.optString("acc_numbers", "").split(",")) if (!n.trim().isEmpty()) nums.put(n.trim());
            int qty = Math.max(1, rec.getJSONObject("data").optInt("qty", 1));
            if (nums.length() != qty) throw new StubServer.Fail("该单出库 " + qty + " 台，需回填 " + qty + " 个接入号");
            rec.getJSONObject("data").put("acc_numbers", nums);
            rec.put("status", "已回填");
            return StubServer.ok().put("msg", "回填成功");
        });

        s.route("GET /api/docsign", r -> {
            JSONObject a = r.user();
            JSONArray pending = new JSONArray(), signed = new JSONArray();
            for (JSONObject doc : docsOf(s, a)) {
                String area = doc.getString("area");
                int target = 0, count = 0;
                for (int i = 0; i < s.accounts.length(); i++)
                    if (area.isEmpty() || area.equals(s.accounts.getJSONObject(i).getString("area"))) target++;
                String mine = "";
                for (Sign g : signs) if (g.doc.equals(doc.getString("id"))) {
                    count++;
                    if (g.account.equals(a.getString("name"))) mine = g.time;
                }
                JSONObject d = new JSONObject().put("id", doc.getString("id")).put("title", doc.getString("title"))
                        .put("publish_time", doc.getString("publish_time")).put("publisher", doc.getString("publisher"))
                        .put("signed_count", count).put("target_count", target).put("my_sign_time", mine);
                (mine.isEmpty() ? pending : signed).put(d);
            }
            return StubServer.ok().put("pending", pending).put("signed", signed);
        });

        s.route("POST /api/docsign/sign", r -> {
            JSONObject a = r.user();
            String id = r.body.optString("doc_id", "");
            JSONObject doc = null;
            for (JSONObject d : docsOf(s, a)) if (d.getString("id").equals(id)) doc = d;
            if (doc == null) throw new StubServer.Fail("文件不存在");
            for (Sign g : signs) if (g.doc.equals(id) && g.account.equals(a.getString("name"))) throw new StubServer.Fail("该文件已签署");
            byte[] png = r.files.get("sign_photo");
            if (png == null || png.length == 0) throw new StubServer.Fail("缺少签名图片");
            signs.add(new Sign(id, a.getString("name"), StubServer.now(), png));
            return StubServer.ok().put("msg", "签阅成功");
        });
    }

    /**
     * Checks the required fields of the type's schema, then stores the record. The daily fill is
     * one record a day per account: a later submit merges into it.
     */
    private static JSONObject submit(StubServer s, String type, StubServer.Req r) throws Exception {
        JSONObject a = r.user();
        JSONObject sc = s.seed.getJSONObject("schemas").getJSONObject(type);
        JSONObject today = "fill".equals(type) ? todayFill(s, a) : null;
        JSONObject data = today != null ? new JSONObject(today.getJSONObject("data").toString()) : new JSONObject();
        JSONArray files = new JSONArray();
        JSONArray fields = new JSONArray(sc.getJSONArray("fields").toString());
        if ("material".equals(type)) {
            JSONArray stock = stock(s);
            for (int i = 0; i < stock.length(); i++)
                fields.put(new JSONObject().put("key", stock.getJSONObject(i).getString("key")).put("kind", "number"));
        }
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String key = f.getString("key"), kind = f.optString("kind", "text");
            if ("info".equals(kind)) continue;
            if ("photo".equals(kind)) {
                if (r.files.containsKey(key)) files.put(key);
                else if (f.optBoolean("required")) throw new StubServer.Fail("请上传：" + f.optString("label"));
                continue;
            }
            Object v = r.body.opt(key);
            // list fields come as arrays in JSON mode and as a plain string in the other modes
            String val = v instanceof JSONArray ? join((JSONArray) v) : v == null ? null : v.toString().trim();
            if (val == null) { if (data.has(key)) continue; val = ""; }
            if ("number".equals(kind)) {
                data.put(key, Integer.parseInt(val.isEmpty() ? "0" : val));
            } else {
                if (f.optBoolean("required") && val.isEmpty()) throw new StubServer.Fail("请填写：" + f.optString("label"));
                data.put(key, val);
            }
        }
        if ("material".equals(type)) {
            JSONArray stock = stock(s);
            for (int i = 0; i < stock.length(); i++) {
                JSONObject it = stock.getJSONObject(i);
                if (data.optInt(it.getString("key")) > it.getInt("avail"))
                    throw new StubServer.Fail(it.getString("label") + " 可用量不足（可用 " + it.getInt("avail") + "）");
            }
        }
        if (today != null) {
            today.put("data", data).put("time", StubServer.now());
            return StubServer.ok().put("id", today.getInt("id"));
        }
        JSONObject rec = s.addRecord(a, type, data);
        rec.put("files", files);
        for (int i = 0; i < files.length(); i++) photos(s).put(photoPath(rec, files.getString(i)), r.files.get(files.getString(i)));
        if ("fill".equals(type)) rec.put("status", "已提交");
        return StubServer.ok().put("id", rec.getInt("id"));
    }

    /** The path a photo field of the record is stored and served under. */
    static String photoPath(JSONObject rec, String field) throws Exception { return rec.getInt("id") + "_" + field + ".jpg"; }

    @SuppressWarnings("unchecked")
    private static Map<String, byte[]> photos(StubServer s) { return (Map<String, byte[]>) s.state.get("photos"); }

    /** Today's fill record of the account, or null. */
    private static JSONObject todayFill(StubServer s, JSONObject a) throws Exception {
        for (JSONObject rec : s.records)
            if ("fill".equals(rec.getString("type")) && rec.getString("account").equals(a.getString("name"))
                    && rec.getString("date").equals(StubServer.today())) return rec;
        return null;
    }

    /** The material stock: avail = the seed's total less what every claim not rejected took. */
    private static JSONArray stock(StubServer s) throws Exception {
        JSONArray seed = s.seed.getJSONObject("schemas").getJSONObject("material").getJSONArray("stock"), out = new JSONArray();
        for (int i = 0; i < seed.length(); i++) {
            JSONObject it = seed.getJSONObject(i);
            int avail = it.getInt("total");
            for (JSONObject rec : s.records)
                if ("material".equals(rec.getString("type")) && !rec.getString("status").contains("驳"))
                    avail -= rec.getJSONObject("data").optInt(it.getString("key"));
            out.put(new JSONObject().put("key", it.getString("key")).put("label", it.getString("label"))
                    .put("unit", it.getString("unit")).put("avail", avail).put("threshold", it.getInt("threshold")));
        }
        return out;
    }

    /** A record's title (form title and its first select answer) and sub (up to three other answers). */
    private static void rowText(JSONObject sc, JSONObject d, JSONObject row) throws Exception {
        String title = sc.getString("title"), picked = null;
        List<String> sub = new ArrayList<>();
        JSONArray fields = sc.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String v = d.optString(f.getString("key"), ""), kind = f.optString("kind", "text");
            if (v.isEmpty() || "0".equals(v) || "photo".equals(kind) || "info".equals(kind)) continue;
            if (picked == null && "select".equals(kind)) { picked = v; title += " · " + v; }
            else if (sub.size() < 3) sub.add(f.optString("label") + " " + v + f.optString("unit", ""));
        }
        if (sc.has("stock")) {
            JSONArray st = sc.getJSONArray("stock");
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < st.length(); i++) {
                JSONObject it = st.getJSONObject(i);
                int n = d.optInt(it.getString("key"));
                if (n > 0) items.append(items.length() > 0 ? "、" : "").append(it.getString("label")).append("×").append(n).append(it.getString("unit"));
            }
            if (items.length() > 0) sub.add(0, items.toString());
        }
        row.put("title", title).put("sub", String.join(" · ", sub));
    }

    /** The seed's documents addressed to the account's area (an empty area: to everyone). */
    private static List<JSONObject> docsOf(StubServer s, JSONObject a) throws Exception {
        JSONArray docs = s.seed.getJSONArray("docs");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            if (d.getString("area").isEmpty() || d.getString("area").equals(a.getString("area"))) out.add(d);
        }
        return out;
    }

    private static String join(JSONArray arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) sb.append(i > 0 ? "," : "").append(arr.optString(i));
        return sb.toString();
    }
}
