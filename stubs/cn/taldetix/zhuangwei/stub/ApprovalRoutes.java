package cn.taldetix.zhuangwei.stub;

/*
 * Stand-in for the platform server (the real one can't be had here): approvals and the
 * after-sale flow, computed from the records the staff submitted (s.records).
 * An after-sale record keeps its stage on itself: status 待审批 / 已退回 / 待打包 / 已邮寄售后 /
 * 已寄回班组 / 已领取, batch_id, returned, return_reason and the time of each stage. The batches
 * live in s.state under "after_sale_batches": {id, status 开放 / 已寄出, title, remark, shipped_at}.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class ApprovalRoutes {
    private static final String ACTION_PATH = "/api/admin/pending/action";
    private static final Map<String, String> LABELS = Map.of("safety", "安全隐患上报", "recovery", "终端回收登记",
            "move", "同网格移机审批申请", "material", "材料申领", "router", "路由器领取登记",
            "certificate", "证件审批", "backpack", "安全帽登记");

    static void register(StubServer s) {
        s.route("GET /api/admin/pending", r -> {
            r.admin();
            String area = r.area();
            JSONArray rows = new JSONArray();
            for (JSONObject rec : s.records) {
                if (!rec.getString("type").equals(r.q("module")) || !"待审批".equals(rec.getString("status"))) continue;
                if (!area.isEmpty() && !area.equals(rec.getString("area"))) continue;
                JSONObject data = rec.getJSONObject("data");
                List<String> sub = new ArrayList<>();
                for (String k : iter(data)) {
                    String v = data.optString(k);
                    if (!k.endsWith("_photo") && !v.isEmpty()) sub.add(v);
                }
                rows.put(new JSONObject().put("id", rec.getInt("id")).put("submitter", rec.getString("account"))
                        .put("date", rec.getString("date")).put("title", LABELS.getOrDefault(rec.getString("type"), ""))
                        .put("sub", String.join(" · ", sub)).put("before_photo", photo(rec, "before_photo"))
                        .put("after_photo", photo(rec, "after_photo")));
            }
            return StubServer.ok().put("action_path", ACTION_PATH).put("rows", rows);
        });

        s.route("POST " + ACTION_PATH, r -> {
            r.admin();
            JSONObject rec = pending(s, r.body.optString("id"));
            String comment = r.body.optString("comment").trim();
            if ("approve".equals(r.body.optString("action")))
                rec.put("status", "router".equals(rec.getString("type")) ? "已出库" : "已通过");
            else if ("reject".equals(r.body.optString("action"))) {
                if (comment.isEmpty()) throw new StubServer.Fail("请填写驳回理由");
                rec.put("status", "已驳回");
            } else throw new StubServer.Fail("未知操作");
            rec.put("comment", comment);
            return StubServer.ok().put("msg", rec.getString("status"));
        });

        s.route("POST /api/admin/recovery/action", r -> {
            r.admin();
            if (!"batch_approve".equals(r.body.optString("action"))) throw new StubServer.Fail("未知操作");
            JSONArray ids = r.body.optJSONArray("ids");
            if (ids == null || ids.length() == 0) throw new StubServer.Fail("请先勾选要批准的单据");
            List<JSONObject> recs = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject rec = pending(s, ids.optString(i));
                if (!"recovery".equals(rec.getString("type"))) throw new StubServer.Fail("非回收单据");
                recs.add(rec);
            }
            for (JSONObject rec : recs) rec.put("status", "已通过");
            return StubServer.ok().put("msg", "已批量通过 " + recs.size() + " 条");
        });

        s.route("GET /api/admin/after_sale", r -> {
            r.admin();
            String area = r.area(), view = r.q("view");
            List<JSONObject> recs = new ArrayList<>();
            for (JSONObject rec : s.records)
                if ("after_sale".equals(rec.getString("type")) && (area.isEmpty() || area.equals(rec.getString("area")))) recs.add(rec);
            JSONObject open = openBatch(s);
            switch (view) {
                case "work": {
                    String month = StubServer.today().substring(0, 7);
                    JSONObject stats = new JSONObject();
                    for (String k : new String[]{"待审批", "待打包", "已邮寄售后", "已寄回班组", "总"}) stats.put(k, 0);
                    for (JSONObject rec : recs) if (rec.getString("date").startsWith(month)) {
                        String st = rec.getString("status");
                        if (stats.has(st)) stats.put(st, stats.getInt(st) + 1);
                        stats.put("总", stats.getInt("总") + 1);
                    }
                    JSONObject out = StubServer.ok().put("stats", stats).put("sel_month", month)
                            .put("open_pending", open == null ? 0 : count(recs, "待打包", open.getString("id")))
                            .put("pending_approve", count(recs, "待审批", null)).put("rejected_n", count(recs, "已退回", null));
                    return open == null ? out : out.put("open_batch", new JSONObject().put("id", open.getString("id")));
                }
                case "batches": {
                    JSONArray out = new JSONArray();
                    List<JSONObject> newest = new ArrayList<>(batches(s));
                    Collections.reverse(newest);
                    for (JSONObject b : newest) {
                        int n = 0, back = 0, done = 0;
                        for (JSONObject rec : recs) if (b.getString("id").equals(rec.optString("batch_id"))) {
                            n++;
                            if (rec.has("sent_back_at")) back++;
                            if (rec.has("picked_at")) done++;
                        }
                        if (n > 0) out.put(new JSONObject().put("id", b.getString("id")).put("status", b.getString("status"))
                                .put("n", n).put("back_n", back).put("done_n", done)
                                .put("shipped_at", b.optString("shipped_at")).put("remark", b.optString("remark")));
                    }
                    return StubServer.ok().put("batches", out);
                }
                case "batch": {
                    JSONArray rows = new JSONArray();
                    for (JSONObject rec : recs) if (r.q("bid").equals(rec.optString("batch_id")))
                        rows.put(new JSONObject().put("name", rec.getString("account")).put("ttype", rec.getJSONObject("data").optString("ttype"))
                                .put("serial", rec.getJSONObject("data").optString("serial")).put("step", rec.getString("status"))
                                .put("picked_at", rec.optString("picked_at")));
                    return StubServer.ok().put("rows", rows);
                }
            }
            String stage = Map.of("pending", "待审批", "approved", "待打包", "shipped", "已邮寄售后", "back", "已寄回班组").get(view);
            if (stage == null) throw new StubServer.Fail("未知视图");
            JSONArray rows = new JSONArray();
            for (JSONObject rec : recs) {
                String st = rec.getString("status");
                if (!st.equals(stage) && !("pending".equals(view) && "已退回".equals(st))) continue;
                JSONObject data = rec.getJSONObject("data");
                String serial = data.optString("serial");
                JSONObject row = new JSONObject().put("id", rec.getInt("id")).put("name", rec.getString("account"))
                        .put("branch", rec.optString("branch")).put("ttype", data.optString("ttype")).put("serial", serial)
                        .put("batch_id", rec.optString("batch_id")).put("return_reason", rec.optString("return_reason", data.optString("return_reason")))
                        .put("remark", data.optString("remark")).put("suspect", serial.length() < 8)
                        .put("returned", rec.optBoolean("returned")).put("created_at", rec.getString("time"));
                for (String t : new String[]{"handover_time", "shipped_at", "sent_back_at"}) row.put(t, rec.optString(t));
                rows.put(row);
            }
            return StubServer.ok().put("rows", rows);
        });

        s.route("POST /api/admin/after_sale/action", r -> {
            r.admin();
            String action = r.body.optString("action"), now = StubServer.now();
            if ("ship_batch".equals(action) || "edit_batch".equals(action)) {
                JSONObject b = null;
                for (JSONObject x : batches(s)) if (x.getString("id").equals(r.body.optString("batch_id"))) b = x;
                if (b == null) throw new StubServer.Fail("批次不存在");
                if ("edit_batch".equals(action)) {
                    b.put("title", r.body.optString("title")).put("remark", r.body.optString("remark"));
                    return StubServer.ok().put("msg", "批次备注已保存");
                }
                if (!"开放".equals(b.getString("status"))) throw new StubServer.Fail("该批次已寄出");
                int n = 0;
                for (JSONObject rec : s.records)
                    if ("待打包".equals(rec.optString("status")) && b.getString("id").equals(rec.optString("batch_id"))) {
                        rec.put("status", "已邮寄售后").put("shipped_at", now); n++;
                    }
                if (n == 0) throw new StubServer.Fail("该批次无待打包终端");
                b.put("status", "已寄出").put("shipped_at", now);
                return StubServer.ok().put("msg", "批次 " + b.getString("id") + " 已整批邮寄 " + n + " 台");
            }
            String from, to, time;
            switch (action) {
                case "approve": case "approve_all": from = "待审批"; to = "待打包"; time = "handover_time"; break;
                case "reject": from = "待审批"; to = "已退回"; time = "returned_at"; break;
                case "ship": from = "待打包"; to = "已邮寄售后"; time = "shipped_at"; break;
                case "back": from = "已邮寄售后"; to = "已寄回班组"; time = "sent_back_at"; break;
                case "mark_pick": from = "已寄回班组"; to = "已领取"; time = "picked_at"; break;
                default: throw new StubServer.Fail("未知操作");
            }
            String reason = r.body.optString("reason").trim();
            if ("reject".equals(action) && reason.isEmpty()) throw new StubServer.Fail("请填写退回原因");
            List<JSONObject> recs = new ArrayList<>();
            if ("approve_all".equals(action)) {
                String area = r.area();
                for (JSONObject rec : s.records) if ("after_sale".equals(rec.getString("type")) && from.equals(rec.getString("status"))
                        && (area.isEmpty() || area.equals(rec.getString("area")))) recs.add(rec);
            } else {
                JSONArray ids = r.body.optJSONArray("ids");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject rec = s.record(Integer.parseInt(ids.optString(i)));
                    if ("after_sale".equals(rec.getString("type")) && from.equals(rec.getString("status"))) recs.add(rec);
                }
            }
            if (recs.isEmpty()) throw new StubServer.Fail("没有处于「" + from + "」的终端");
            JSONObject open = openBatch(s);
            if ("待打包".equals(to) && open == null) {
                open = new JSONObject().put("id", "SH" + StubServer.today().replace("-", "") + "-" + (batches(s).size() + 1)).put("status", "开放");
                batches(s).add(open);
            }
            for (JSONObject rec : recs) {
                rec.put("status", to).put(time, now);
                if ("待打包".equals(to)) rec.put("batch_id", open.getString("id"));
                if ("reject".equals(action)) rec.put("returned", true).put("return_reason", reason);
            }
            // The open batch closes once none of its terminals waits for packing any more.
            if ("ship".equals(action) && open != null && count(s.records, "待打包", open.getString("id")) == 0)
                open.put("status", "已寄出").put("shipped_at", now);
            return StubServer.ok().put("msg", "已处理 " + recs.size() + " 台：" + to);
        });
    }

    /** The record with that id, which must still wait for approval. */
    private static JSONObject pending(StubServer s, String id) throws Exception {
        JSONObject rec = s.record(Integer.parseInt(id));
        if (!"待审批".equals(rec.getString("status"))) throw new StubServer.Fail("该单据已处理");
        return rec;
    }

    /** The stored photo's path for a photo field, "" when none was uploaded. */
    private static String photo(JSONObject rec, String field) throws Exception {
        JSONArray files = rec.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) if (field.equals(files.optString(i))) return RecordRoutes.photoPath(rec, field);
        return "";
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> batches(StubServer s) {
        return (List<JSONObject>) s.state.computeIfAbsent("after_sale_batches", k -> new ArrayList<JSONObject>());
    }

    private static JSONObject openBatch(StubServer s) throws Exception {
        for (JSONObject b : batches(s)) if ("开放".equals(b.getString("status"))) return b;
        return null;
    }

    /** Records with that status (and of that batch when bid is given). */
    private static int count(List<JSONObject> recs, String status, String bid) {
        int n = 0;
        for (JSONObject rec : recs)
            if (status.equals(rec.optString("status")) && (bid == null || bid.equals(rec.optString("batch_id")))) n++;
        return n;
    }

    private static Iterable<String> iter(JSONObject o) { return o::keys; }
}
