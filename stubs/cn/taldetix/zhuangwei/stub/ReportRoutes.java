package cn.taldetix.zhuangwei.stub;

/*
 * Stand-in for the platform server (the real one can't be had here): the admin reports.
 * The daily summary, the fill dashboard, the daily review and the performance figures are summed
 * from the fill records (their data holds the values of the seed's "fill" schema fields,
 * zhicha_codes the comma-joined codes); the spare lists come from the seed's "spare" stock, applications and
 * pick-ups.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

class ReportRoutes {
    private static final DateTimeFormatter WEEK = DateTimeFormatter.ofPattern("MM.dd");

    static void register(StubServer s) {
        s.route("GET /api/admin/work", r -> work(s, r));
        s.route("GET /api/admin/fill_stats", r -> fillStats(s, r));
        s.route("GET /api/admin/fupan", r -> fupan(s, r));
        s.route("GET /api/admin/spare_lists", r -> spareLists(s, r));
        s.route("GET /api/admin/perf", r -> perf(s, r));
    }

    /** Daily summary of one day (sel_date, today when not given) for WorkSummaryActivity. */
    private static JSONObject work(StubServer s, StubServer.Req r) throws Exception {
        r.admin();
        String area = r.area();
        String date = r.q("date").isEmpty() ? StubServer.today() : r.q("date");
        List<JSONObject> recs = fills(s, area, "", "9999");
        TreeSet<String> dates = new TreeSet<>(Comparator.reverseOrder());
        dates.add(StubServer.today());
        for (JSONObject rec : recs) dates.add(rec.getString("date"));
        List<JSONObject> day = fills(s, area, date, date);
        LocalDate mon = LocalDate.parse(date).with(DayOfWeek.MONDAY), sun = mon.plusDays(6);
        // Branches of the week, city ones first.
        Map<String, List<JSONObject>> byBranch = new TreeMap<>();
        for (JSONObject rec : fills(s, area, mon.toString(), sun.toString()))
            byBranch.computeIfAbsent((rec.getString("area").contains("城区") ? "0" : "1") + rec.getString("branch"), k -> new ArrayList<>()).add(rec);
        JSONArray weekBranches = new JSONArray();
        for (List<JSONObject> l : byBranch.values())
            weekBranches.put(sum(s, l).put("branch", l.get(0).getString("branch")).put("area", l.get(0).getString("area")));
        JSONArray rows = new JSONArray();
        int submitted = 0;
        List<JSONObject> staff = staff(s, area);
        for (JSONObject a : staff) {
            JSONObject rec = null;
            for (JSONObject x : day) if (x.getString("account").equals(a.getString("name"))) rec = x;
            JSONObject row = rec == null ? new JSONObject() : sum(s, List.of(rec));
            row.put("name", a.getString("name")).put("branch", a.optString("branch")).put("submitted", rec != null);
            if (rec != null) {
                submitted++;
                JSONObject d = rec.getJSONObject("data");
                row.put("updated_at", rec.getString("time")).put("cp_reason", d.optString("cp_reason"))
                        .put("zhicha_codes", d.optString("zhicha_codes"));
            }
            rows.put(row);
        }
        JSONArray fields = new JSONArray();
        for (JSONObject f : numFields(s))
            fields.put(new JSONObject().put("key", f.getString("key")).put("label", f.getString("label")).put("unit", f.optString("unit")));
        return StubServer.ok().put("sel_date", date).put("dates", new JSONArray(dates)).put("fields", fields)
                .put("submitted", submitted).put("total", staff.size()).put("sel_totals", sum(s, day))
                .put("week_label", mon.format(WEEK) + "-" + sun.format(WEEK)).put("week_branches", weekBranches)
                .put("rows", rows);
    }

    /** FillFragment's dashboard: today, this week and this month, city and rural each. */
    private static JSONObject fillStats(StubServer s, StubServer.Req r) throws Exception {
        r.admin();
        LocalDate today = LocalDate.now(), mon = today.with(DayOfWeek.MONDAY), sun = mon.plusDays(6);
        String month = today.toString().substring(0, 7);
        return StubServer.ok().put("day", period(s, today.toString(), today.toString()))
                .put("week", period(s, mon.toString(), sun.toString()).put("label", mon.format(WEEK) + "-" + sun.format(WEEK)))
                .put("month", period(s, month + "-01", month + "-31").put("label", month));
    }

    private static JSONObject period(StubServer s, String from, String to) throws Exception {
        JSONObject p = new JSONObject();
        for (String code : new String[]{"city", "rural"}) {
            JSONObject t = sum(s, fills(s, StubServer.areaName(code), from, to));
            JSONArray fields = new JSONArray();
            for (JSONObject f : numFields(s))
                fields.put(new JSONObject().put("label", f.getString("label")).put("value", t.getInt(f.getString("key"))).put("unit", f.optString("unit")));
            p.put(code, new JSONObject().put("days", t.getInt("days")).put("fields", fields).put("zhicha_count", t.getInt("zhicha_count")));
        }
        return p;
    }

    /**
     * Today's review: with an area (asked for, or the admin's restricted one) only that area's
     * section, else city and rural; text is the same review as the copied message.
     */
    private static JSONObject fupan(StubServer s, StubServer.Req r) throws Exception {
        r.admin();
        String area = r.area(), today = StubServer.today();
        LocalDate mon = LocalDate.now().with(DayOfWeek.MONDAY);
        JSONObject out = StubServer.ok().put("combined", false).put("area_only", !area.isEmpty());
        StringBuilder text = new StringBuilder("【每日复盘】" + today);
        for (String code : new String[]{"city", "rural"}) {
            String name = StubServer.areaName(code);
            if (!area.isEmpty() && !area.equals(name)) continue;
            List<JSONObject> staff = staff(s, name), day = fills(s, name, today, today);
            JSONObject t = sum(s, day);
            JSONArray branches = new JSONArray();
            for (JSONObject a : staff) {
                String b = a.optString("branch");
                boolean seen = false;
                for (int i = 0; i < branches.length(); i++) seen |= branches.getJSONObject(i).getString("branch").equals(b);
                if (seen) continue;
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject rec : day) if (rec.getString("branch").equals(b)) mine.add(rec);
                JSONObject bt = sum(s, mine);
                branches.put(new JSONObject().put("branch", b).put("cp", bt.getInt("cp")).put("next", bt.getInt("next")));
            }
            // Breaking zero: any of the business fields (the ones outside the fault group) above 0.
            JSONArray weekNames = new JSONArray(), broken = new JSONArray();
            List<JSONObject> week = fills(s, name, mon.toString(), today);
            for (JSONObject a : staff) {
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject rec : week) if (rec.getString("account").equals(a.getString("name"))) mine.add(rec);
                if (!items(s, sum(s, mine), false).isEmpty()) weekNames.put(a.getString("name"));
            }
            for (JSONObject rec : day) {
                String items = items(s, sum(s, List.of(rec)), false);
                if (!items.isEmpty()) broken.put(new JSONObject().put("name", rec.getString("account")).put("branch", rec.getString("branch")).put("items", items));
            }
            int rate = staff.isEmpty() ? 0 : weekNames.length() * 100 / staff.size();
            out.put(code, new JSONObject().put("fttr", t.getInt("fttr")).put("zhiping", t.getInt("zhiping"))
                    .put("cp", t.getInt("cp")).put("next", t.getInt("next")).put("branches", branches)
                    .put("week_broken", weekNames.length()).put("rate", rate).put("total_people", staff.size())
                    .put("week_names", weekNames).put("broken", broken));
            text.append("\n\n").append(name).append("：FTTR升级 ").append(t.getInt("fttr")).append(" 个，天翼智屏 ")
                    .append(t.getInt("zhiping")).append(" 台，当日CP结队 ").append(t.getInt("cp")).append(" 单，次日预约上门 ")
                    .append(t.getInt("next")).append(" 单\n本周累计破零 ").append(weekNames.length()).append(" 人，破零率 ")
                    .append(rate).append("%（应到 ").append(staff.size()).append(" 人）：").append(join(weekNames, "、"))
                    .append("\n今日破零 ").append(broken.length()).append(" 人");
            for (int i = 0; i < broken.length(); i++) {
                JSONObject b = broken.getJSONObject(i);
                text.append("\n· ").append(b.getString("name")).append("（").append(b.getString("branch")).append("）").append(b.getString("items"));
            }
        }
        return out.put("text", text.toString());
    }

    /**
     * stock: units not picked up; pending: applications not yet fully given out; personal: every
     * pick-up; direct: the pick-ups entered directly.
     */
    private static JSONObject spareLists(StubServer s, StubServer.Req r) throws Exception {
        r.admin();
        JSONObject spare = s.seed.getJSONObject("spare");
        JSONArray stock = spare.getJSONArray("stock"), apps = spare.getJSONArray("applications"), picks = spare.getJSONArray("pickups");
        List<JSONObject> inStock = new ArrayList<>();
        for (int i = 0; i < stock.length(); i++) {
            JSONObject u = stock.getJSONObject(i);
            boolean out = false;
            for (int k = 0; k < picks.length(); k++) out |= picks.getJSONObject(k).getString("serial").equals(u.getString("serial"));
            if (!out) inStock.add(u);
        }
        JSONArray rows = new JSONArray();
        switch (r.q("type")) {
            case "stock":
                for (JSONObject u : inStock) rows.put(u);
                break;
            case "pending":
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject a = apps.getJSONObject(i);
                    int out = 0, cand = 0;
                    for (int k = 0; k < picks.length(); k++) {
                        JSONObject p = picks.getJSONObject(k);
                        if (p.getString("name").equals(a.getString("name")) && p.getString("otype").equals(a.getString("want_type"))
                                && p.getString("picked_at").compareTo(a.getString("apply_at")) >= 0) out++;
                    }
                    for (JSONObject u : inStock) if (u.getString("otype").equals(a.getString("want_type"))) cand++;
                    if (out < a.getInt("quantity")) rows.put(new JSONObject(a.toString()).put("out_count", out).put("cand_n", cand));
                }
                break;
            case "personal":
            case "direct":
                for (int k = 0; k < picks.length(); k++)
                    if ("personal".equals(r.q("type")) || picks.getJSONObject(k).optBoolean("direct")) rows.put(picks.getJSONObject(k));
                break;
            default:
                throw new StubServer.Fail("未知清单类型");
        }
        return StubServer.ok().put("rows", rows);
    }

    /**
     * A month's business totals per staff member and the pay they earn at the seed's rates: an
     * admin gets the area's staff, a field worker their own row.
     */
    private static JSONObject perf(StubServer s, StubServer.Req r) throws Exception {
        JSONObject me = r.user();
        String month = r.q("month").isEmpty() ? StubServer.today().substring(0, 7) : r.q("month");
        List<JSONObject> people = me.optBoolean("admin") ? staff(s, r.area()) : List.of(me);
        JSONObject rates = s.seed.getJSONObject("rates");
        JSONArray perf = new JSONArray(), salary = new JSONArray();
        for (JSONObject a : people) {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject rec : fills(s, "", month + "-01", month + "-31"))
                if (rec.getString("account").equals(a.getString("name"))) mine.add(rec);
            JSONObject t = sum(s, mine);
            String items = items(s, t, true);
            perf.put(new JSONObject().put("label", a.getString("name") + " · " + a.optString("branch"))
                    .put("value", items.isEmpty() ? "本月无业务量" : "填报 " + t.getInt("days") + " 天 · " + items));
            int pay = 0;
            for (Iterator<String> it = rates.keys(); it.hasNext(); ) { String k = it.next(); pay += t.optInt(k) * rates.getInt(k); }
            salary.put(new JSONObject().put("label", a.getString("name")).put("value", pay + " 元"));
        }
        return StubServer.ok().put("perf", perf).put("salary", salary);
    }

    // ---- helpers ----

    /** Staff accounts of the area ("" all). */
    private static List<JSONObject> staff(StubServer s, String area) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < s.accounts.length(); i++) {
            JSONObject a = s.accounts.getJSONObject(i);
            if (!a.optBoolean("admin") && (area.isEmpty() || area.equals(a.getString("area")))) out.add(a);
        }
        return out;
    }

    /**
     * Fill records of the area ("" all) dated from..to (yyyy-MM-dd, inclusive); RecordRoutes keeps
     * one a day per account.
     */
    private static List<JSONObject> fills(StubServer s, String area, String from, String to) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject rec : s.records) {
            String d = rec.optString("date");
            if ("fill".equals(rec.optString("type")) && (area.isEmpty() || area.equals(rec.optString("area")))
                    && d.compareTo(from) >= 0 && d.compareTo(to) <= 0) out.add(rec);
        }
        return out;
    }

    /** The schema's number fields. */
    private static List<JSONObject> numFields(StubServer s) throws Exception {
        JSONArray a = s.seed.getJSONObject("schemas").getJSONObject("fill").getJSONArray("fields");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) if ("number".equals(a.getJSONObject(i).optString("kind"))) out.add(a.getJSONObject(i));
        return out;
    }

    /** Totals of the records: each number field, zhicha_count (the codes) and days (records). */
    private static JSONObject sum(StubServer s, List<JSONObject> recs) throws Exception {
        JSONObject t = new JSONObject().put("days", recs.size()).put("zhicha_count", 0);
        for (JSONObject f : numFields(s)) t.put(f.getString("key"), 0);
        for (JSONObject rec : recs) {
            JSONObject d = rec.getJSONObject("data");
            for (JSONObject f : numFields(s)) { String k = f.getString("key"); t.put(k, t.getInt(k) + d.optInt(k)); }
            String codes = d.optString("zhicha_codes");
            t.put("zhicha_count", t.getInt("zhicha_count") + (codes.isEmpty() ? 0 : codes.split(",").length));
        }
        return t;
    }

    /**
     * "label n" of the totals above 0, joined by " · ": the business fields, or with all every
     * number field and the quality repairs.
     */
    private static String items(StubServer s, JSONObject t, boolean all) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (JSONObject f : numFields(s)) {
            int v = t.getInt(f.getString("key"));
            if (v > 0 && (all || !"fault".equals(f.optString("group"))))
                sb.append(sb.length() > 0 ? " · " : "").append(f.getString("label")).append(' ').append(v);
        }
        if (all && t.getInt("zhicha_count") > 0) sb.append(sb.length() > 0 ? " · " : "").append("质差修复 ").append(t.getInt("zhicha_count"));
        return sb.toString();
    }

    private static String join(JSONArray a, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; a != null && i < a.length(); i++) sb.append(i > 0 ? sep : "").append(a.optString(i));
        return sb.toString();
    }
}
