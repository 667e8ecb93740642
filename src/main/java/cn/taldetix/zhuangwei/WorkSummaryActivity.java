/*
 * Shows a read-only daily reporting summary for the area passed in the launching intent, fetched
 * from the admin work endpoint. onCreate builds a fixed header (back arrow, date pill, rate label)
 * and a container that holds a loading row until load() gets a reply. Each successful response
 * overwrites selDate, the selectable date list and the field definitions, then renderAll rebuilds
 * every section from scratch as collapsible Fold cards: head counts, day totals, weekly branch
 * totals, quality-repair entries, and the unsubmitted and submitted lists. Choosing a date in the
 * dialog calls load again, so the whole screen always comes from one response.
 */
package cn.taldetix.zhuangwei;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 【今日填报汇总】本周分支统计/质差修复/未填报/已填报折叠区块。
 * 只读；按乡镇读取。
 */
public class WorkSummaryActivity extends AppCompatActivity {
    /**
     * Starts empty so the first request leaves out the date parameter and the server picks the
     * day; afterwards it holds sel_date from the latest response and feeds the Fold meta texts and
     * the dialog preselection.
     */
    private String selDate = "";
    private TextView dateView, rateView;
    private LinearLayout rootBox;
    private String area = "";
    /**
     * Field definitions (key, label, optional unit) from the latest response; their order decides
     * the order of metrics in the totals grid, branch cards and submitted cards, so it must be set
     * before renderAll runs.
     */
    private JSONArray fields = new JSONArray();
    /**
     * Selectable dates from the latest response, capped at 60; pickDate falls back to the current
     * selDate alone when this is empty.
     */
    private final List<String> dates = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sc = new ScrollView(this); sc.setFillViewport(true);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(10), dp(12), dp(24));
        sc.addView(root); setContentView(sc);
        // A missing extra becomes an empty string, which makes load omit the area parameter
        // entirely.
        area = getIntent().getStringExtra("area"); if (area == null) area = "";

        // 顶栏
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this); back.setText("←"); back.setTextColor(0xFF1E90FF); back.setTextSize(20); back.setPadding(0,0,dp(10),0);
        back.setOnClickListener(v -> finish()); top.addView(back);
        TextView t = new TextView(this); t.setText("今日填报汇总"); t.setTextColor(0xFF1A1A1A); t.setTextSize(18); t.setTypeface(null, Typeface.BOLD); top.addView(t);
        // Shows a dash until the first successful response writes selDate into it.
        dateView = pillBtn("—"); dateView.setOnClickListener(v -> pickDate());
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); dl.leftMargin = dp(10); top.addView(dateView, dl);
        rateView = new TextView(this); rateView.setTextColor(0xFF0E5FD8); rateView.setTextSize(13); rateView.setTypeface(null, Typeface.BOLD); rateView.setPadding(dp(8),0,0,0);
        top.addView(rateView);
        root.addView(top);

        rootBox = new LinearLayout(this); rootBox.setOrientation(LinearLayout.VERTICAL);
        // This placeholder stays if the first request fails, because the failure path only shows a
        // toast and never clears rootBox.
        rootBox.addView(loadingRow());
        root.addView(rootBox);

        // Initial request with the empty selDate, so the server's default day is shown.
        load(selDate);
    }

    /**
     * The token is always sent; date and area are appended only when non-empty, so a null or empty
     * value simply drops that parameter.
     */
    private void load(String date) {
        String url = "/api/admin/work?token=" + ZWData.token
                + (date != null && !date.isEmpty() ? "&date=" + date : "")
                + (area != null && !area.isEmpty() ? "&area=" + area : "");
        Api.get(url, new Api.Callback() {
            @Override
            public void onResult(JSONObject r, Exception e) {
                // Any transport error, missing body or ok not true shows a toast and returns,
                // leaving the previous screen and state untouched.
                if (e != null || r == null || !r.optBoolean("ok")) { Toast.makeText(WorkSummaryActivity.this, "加载失败，请检查网络", Toast.LENGTH_SHORT).show(); return; }
                selDate = r.optString("sel_date", "");
                dateView.setText(selDate);
                // The list is cleared before refilling so stale dates never mix in; at most the
                // first 60 entries are kept.
                JSONArray da = r.optJSONArray("dates"); dates.clear(); if (da != null) for (int i=0; i<da.length() && i<60; i++) dates.add(da.optString(i));
                // A missing fields array becomes an empty one, so the metric loops later add
                // nothing instead of failing.
                fields = r.optJSONArray("fields") != null ? r.optJSONArray("fields") : new JSONArray();
                int sub = r.optInt("submitted", 0), tot = r.optInt("total", 0);
                // Integer percent, truncated: 7 submitted of 9 gives 700/9 = 77; a total of 0
                // yields 0 instead of dividing by zero.
                int rate = tot > 0 ? sub * 100 / tot : 0;
                rateView.setText("填报率 " + rate + "%");
                renderAll(r, sub, tot);
            }
        });
    }

    /**
     * Clears the container and re-adds sections in a fixed order; sel_totals feeds both the totals
     * and the repair header, and rows feeds the three per-person sections.
     */
    private void renderAll(JSONObject r, int sub, int tot) {
        rootBox.removeAllViews();
        rootBox.addView(statGrid(sub, tot));                              // 数据概览
        rootBox.addView(renderTotals(r.optJSONObject("sel_totals")));
        rootBox.addView(renderWeekBranches(r.optJSONArray("week_branches"), r.optString("week_label","")));
        rootBox.addView(renderZhicha(r.optJSONArray("rows"), r.optJSONObject("sel_totals")));
        rootBox.addView(renderUnsub(r.optJSONArray("rows")));
        rootBox.addView(renderSub(r.optJSONArray("rows")));
    }

    // ===== 可折叠区块 =====
    private class Fold { LinearLayout head, body; TextView arrow;
        /**
         * Builds a header row (accent bar, bold title, meta text given weight 1 so the arrow sits
         * at the right edge) and an empty vertical body that callers fill before handing the Fold
         * to foldCard.
         */
        Fold(String title, String meta, int accent) {
            head = new LinearLayout(WorkSummaryActivity.this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPadding(dp(2), dp(10), dp(2), dp(6)); head.setClickable(true);
            View bar = new View(WorkSummaryActivity.this);
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(dp(4), dp(15)); bl.rightMargin = dp(7);
            bar.setLayoutParams(bl); bar.setBackgroundColor(accent); head.addView(bar);
            TextView ti = new TextView(WorkSummaryActivity.this); ti.setText(title); ti.setTextColor(0xFF16324E); ti.setTextSize(14.5f); ti.setTypeface(null, Typeface.BOLD); head.addView(ti);
            TextView me = new TextView(WorkSummaryActivity.this); me.setText(meta); me.setTextColor(0xFF8A94A6); me.setTextSize(12);
            LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); ml.leftMargin=dp(8); head.addView(me, ml);
            arrow = new TextView(WorkSummaryActivity.this); arrow.setText("▾"); arrow.setTextColor(0xFF8A94A6); arrow.setTextSize(14); head.addView(arrow);
            body = new LinearLayout(WorkSummaryActivity.this); body.setOrientation(LinearLayout.VERTICAL);
            // The body starts visible, so the first tap hides it and switches the arrow to ▸; the
            // arrow is always set from the new visibility.
            head.setOnClickListener(v -> { boolean open = body.getVisibility() != View.VISIBLE; body.setVisibility(open ? View.VISIBLE : View.GONE); arrow.setText(open ? "▾" : "▸"); });
        }
    }
    /**
     * Wraps one Fold's head and body in a card; those views can have only one parent, so each Fold
     * goes through foldCard once.
     */
    private View foldCard(Fold f) { LinearLayout mc = new LinearLayout(this); mc.setOrientation(LinearLayout.VERTICAL);
        mc.setBackgroundResource(R.drawable.card_sched); mc.setPadding(dp(12), dp(8), dp(12), dp(10));
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); ll.topMargin = dp(10); mc.setLayoutParams(ll);
        mc.addView(f.head); mc.addView(f.body); return mc; }

    // ===== 数据概览 3 格 =====
    private View statGrid(int sub, int tot) {
        GridLayout gl = new GridLayout(this); gl.setColumnCount(3);
        gl.addView(statCell(String.valueOf(sub), "已填报", 0xFF00B578));
        gl.addView(statCell(String.valueOf(tot), "应填报", 0xFF1677FF));
        // Can go negative when submitted exceeds total; the cell then shows 0 in gray, e.g. 12 of
        // 10 gives -2, displayed as 0.
        int un = tot - sub;
        gl.addView(statCell(String.valueOf(Math.max(0, un)), "未填报", un > 0 ? 0xFFF53F3F : 0xFF9AA5B1));
        return gl;
    }
    private View statCell(String value, String label, int color) {
        LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
        cell.setBackgroundResource(R.drawable.data_cell); cell.setPadding(dp(2), dp(10), dp(2), dp(8));
        TextView valueView = new TextView(this); valueView.setText(value); valueView.setTextColor(color); valueView.setTextSize(20); valueView.setTypeface(null,Typeface.BOLD); valueView.setGravity(Gravity.CENTER); cell.addView(valueView);
        TextView labelView = new TextView(this); labelView.setText(label); labelView.setTextColor(0xFF7A8AA0); labelView.setTextSize(11); labelView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(3); cell.addView(labelView, lp);
        // Width 0 with column weight 1 makes every cell share its row equally, giving three even
        // cells per row in the 3-column grids.
        GridLayout.LayoutParams cp = new GridLayout.LayoutParams(); cp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f); cp.width = 0; cp.setMargins(dp(3),dp(3),dp(3),dp(3));
        cell.setLayoutParams(cp); return cell;
    }

    // ===== 当日业务合计（指标 + 质差修复单数） =====
    private View renderTotals(JSONObject selTotals) {
        // The meta shows selDate, already updated by the response before renderAll is called.
        Fold f = new Fold("当日业务合计", selDate, 0xFF1677FF);
        // Without sel_totals the card keeps only its header and an empty body.
        if (selTotals != null) {
            GridLayout gl = new GridLayout(this); gl.setColumnCount(3);
            for (int i=0; i<fields.length(); i++) {
                JSONObject fd = fields.optJSONObject(i); if (fd == null) continue;
                // Each field's key is looked up in the totals; missing values show as 0.
                String v = String.valueOf(selTotals.optInt(fd.optString("key"), 0));
                // The unit is added in parentheses only when present, e.g. label A with unit 户
                // becomes A(户).
                gl.addView(statCell(v, fd.optString("label","") + (fd.optString("unit","").isEmpty()?"":"("+fd.optString("unit")+")"), 0xFF33465C));
            }
            // The repair count cell is always appended after all field cells.
            gl.addView(statCell(String.valueOf(selTotals.optInt("zhicha_count",0)), "质差修复(单)", 0xFF7C4DFF));
            f.body.addView(gl);
        }
        return foldCard(f);
    }

    // ===== 本周分支局统计（当周累计，城区优先） =====
    private View renderWeekBranches(JSONArray weekBranches, String weekLabel) {
        // The week label is inserted as given and is empty when the response lacks it.
        Fold f = new Fold("本周分支局统计", "本周 "+weekLabel+"（周一~周日）", 0xFF6A1B9A);
        TextView note = new TextView(this); note.setText("📅 " + weekLabel + " · 各分支局当周累计（城区排前 / 农村排后）");
        note.setTextColor(0xFF8A94A6); note.setTextSize(11.5f); note.setPadding(dp(2),dp(2),dp(2),dp(6)); f.body.addView(note);
        int n = weekBranches == null ? 0 : weekBranches.length();
        // An absent or empty list shows a hint and returns early, so no branch rows are attempted.
        if (n == 0) { TextView e = new TextView(this); e.setText("本周暂无填报数据"); e.setTextColor(0xFFAAB6C4); e.setTextSize(13); e.setGravity(Gravity.CENTER); e.setPadding(0,dp(10),0,dp(10)); f.body.addView(e); return foldCard(f); }
        // Rows keep the server's array order; nothing here sorts city branches first.
        for (int i=0; i<n; i++) { JSONObject b = weekBranches.optJSONObject(i); if (b != null) f.body.addView(branchRow(b)); }
        return foldCard(f);
    }
    private View branchRow(JSONObject branch) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable();
        // A branch counts as city when its area text contains 城区, which picks the blue palette for
        // background, border and tag; otherwise green.
        boolean city = branch.optString("area","").contains("城区"); gd.setColor(city ? 0xFFF0F7FF : 0xFFF6FBF4);
        gd.setCornerRadius(dp(9)); gd.setStroke(dp(1), city ? 0xFFD8E8FA : 0xFFDFF0DC); card.setBackground(gd);
        card.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); cl.bottomMargin = dp(6); card.setLayoutParams(cl);
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView bn = new TextView(this); bn.setText(branch.optString("branch","")); bn.setTextColor(0xFF16324E); bn.setTextSize(13.5f); bn.setTypeface(null,Typeface.BOLD); head.addView(bn);
        // The area tag shows the area text with 岳池 removed.
        TextView at = new TextView(this); at.setText(branch.optString("area","").replace("岳池","")); at.setTextColor(city ? 0xFF1677FF : 0xFF0E9F6E); at.setTextSize(10.5f); at.setTypeface(null,Typeface.BOLD);
        GradientDrawable tagBg = new GradientDrawable(); tagBg.setColor(city ? 0xFFE3F0FF : 0xFFE4F6EC); tagBg.setCornerRadius(dp(8)); at.setBackground(tagBg); at.setPadding(dp(7),dp(1),dp(7),dp(1));
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); al.leftMargin=dp(6); head.addView(at, al);
        TextView days = new TextView(this); days.setText(branch.optInt("days",0)+" 人次"); days.setTextColor(0xFF8A94A6); days.setTextSize(11.5f);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); dl.leftMargin=dp(8); head.addView(days, dl);
        int zc = branch.optInt("zhicha_count",0);
        // The repair tag appears only for a positive count.
        if (zc > 0) { TextView zt = new TextView(this); zt.setText("质差 " + zc); zt.setTextColor(0xFF7C4DFF); zt.setTextSize(11.5f); zt.setTypeface(null,Typeface.BOLD); head.addView(zt); }
        card.addView(head);
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<fields.length(); i++) { JSONObject fd = fields.optJSONObject(i); if (fd == null) continue;
            // Lists only positive metrics, in fields order, joined by two spaces: values 3, 0, 5
            // for fields A, B, C give "A 3  C 5".
            int v = branch.optInt(fd.optString("key"), 0); if (v > 0) { if (sb.length()>0) sb.append("  "); sb.append(fd.optString("label","")).append(" ").append(v); } }
        // With no positive metric a gray placeholder is shown instead of an empty line.
        TextView dt = new TextView(this); dt.setText(sb.length()==0 ? "本周无业务量" : sb.toString()); dt.setTextColor(sb.length()==0 ? 0xFFAAB6C4 : 0xFF33465C); dt.setTextSize(12); dt.setSingleLine(false);
        LinearLayout.LayoutParams dtl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); dtl.topMargin = dp(3); card.addView(dt, dtl);
        return card;
    }

    // ===== 质差修复 =====
    private View renderZhicha(JSONArray rows, JSONObject selTotals) {
        // The header total comes from sel_totals, not from summing the rows, so the two can
        // disagree.
        int tot = selTotals == null ? 0 : selTotals.optInt("zhicha_count", 0);
        Fold f = new Fold("质差修复", tot + " 单（" + selDate + "）", 0xFF7C4DFF);
        int ppl = 0;
        if (rows != null) for (int i=0; i<rows.length(); i++) { JSONObject r = rows.optJSONObject(i); if (r == null) continue;
            // Only rows with a positive repair count get a card; ppl counts those cards.
            int zc = r.optInt("zhicha_count",0); if (zc <= 0) continue; ppl++;
            f.body.addView(zcCard(r, zc)); }
        // Shown only when no row qualified, including when rows is missing.
        if (ppl == 0) f.body.addView(plainHint("今日暂无质差修复录入"));
        return foldCard(f);
    }
    private View zcCard(JSONObject r, int zc) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable(); gd.setColor(0xFFF8F4FF);
        gd.setCornerRadius(dp(9)); gd.setStroke(dp(1), 0xFFE7DDFF); card.setBackground(gd);
        card.setPadding(dp(10), dp(7), dp(10), dp(7));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); cl.bottomMargin = dp(6); card.setLayoutParams(cl);
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView nm = new TextView(this); nm.setText(r.optString("name","") + " · " + r.optString("branch","")); nm.setTextColor(0xFF2B3A55); nm.setTextSize(13); nm.setTypeface(null,Typeface.BOLD);
        head.addView(nm, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        TextView ct = new TextView(this); ct.setText(zc + " 单"); ct.setTextColor(0xFF7C4DFF); ct.setTextSize(14); ct.setTypeface(null,Typeface.BOLD); head.addView(ct);
        card.addView(head);
        // The codes line is added only when the string is non-empty and is shown verbatim.
        String codes = r.optString("zhicha_codes",""); if (!codes.isEmpty()) { TextView cd = new TextView(this); cd.setText(codes); cd.setTextColor(0xFF6B7A90); cd.setTextSize(12);
            LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); dl.topMargin=dp(3); card.addView(cd, dl); }
        return card;
    }

    // ===== 未填报名单 =====
    private View renderUnsub(JSONArray rows) {
        // Counts before building so the header can show the number; a missing submitted flag reads
        // as false, so such rows count as unsubmitted.
        int un = 0; if (rows != null) for (int i=0; i<rows.length(); i++) { JSONObject r = rows.optJSONObject(i); if (r != null && !r.optBoolean("submitted")) un++; }
        Fold f = new Fold("未填报名单", un + " 人（" + selDate + "）", 0xFFF53F3F);
        // The second pass applies the same test as the count, so header and list always agree.
        if (rows != null) for (int i=0; i<rows.length(); i++) { JSONObject r = rows.optJSONObject(i); if (r == null || r.optBoolean("submitted")) continue;
            f.body.addView(unsubRow(r)); }
        // Shown when nobody is unsubmitted, including when rows is missing.
        if (un == 0) f.body.addView(lineGreen("全员已填报 ✓"));
        return foldCard(f);
    }
    private View unsubRow(JSONObject r) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(R.drawable.todo_item); row.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); rl.bottomMargin = dp(6); row.setLayoutParams(rl);
        TextView dot = new TextView(this); dot.setText("●"); dot.setTextColor(0xFFF53F3F); dot.setTextSize(10); row.addView(dot);
        TextView nm = new TextView(this); nm.setText(r.optString("name","") + " · " + r.optString("branch","")); nm.setTextColor(0xFF2B3A55); nm.setTextSize(13); nm.setTypeface(null,Typeface.BOLD);
        LinearLayout.LayoutParams nmp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); nmp.leftMargin = dp(7); row.addView(nm, nmp);
        TextView st = new TextView(this); st.setText("未填报"); st.setTextColor(0xFFD9534F); st.setTextSize(11); row.addView(st);
        return row;
    }

    // ===== 已填报明细 =====
    private View renderSub(JSONArray rows) {
        // Same two-pass pattern as the unsubmitted list, but only rows whose submitted flag is
        // true.
        int sub = 0; if (rows != null) for (int i=0; i<rows.length(); i++) { JSONObject r = rows.optJSONObject(i); if (r != null && r.optBoolean("submitted")) sub++; }
        Fold f = new Fold("已填报明细", sub + " 人（" + selDate + "）", 0xFF00B578);
        if (rows != null) for (int i=0; i<rows.length(); i++) { JSONObject r = rows.optJSONObject(i); if (r == null || !r.optBoolean("submitted")) continue;
            f.body.addView(subRow(r)); }
        if (sub == 0) f.body.addView(plainHint("暂无填报记录"));
        return foldCard(f);
    }
    private View subRow(JSONObject r) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable(); gd.setColor(0xFFF8FAFC);
        gd.setCornerRadius(dp(10)); gd.setStroke(dp(1), 0xFFE8EDF3); card.setBackground(gd);
        card.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); cl.bottomMargin = dp(7); card.setLayoutParams(cl);
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView nm = new TextView(this); nm.setText(r.optString("name","") + " · " + r.optString("branch","")); nm.setTextColor(0xFF1A1A1A); nm.setTextSize(14); nm.setTypeface(null,Typeface.BOLD);
        head.addView(nm, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // Strings longer than 16 characters are cut to positions 11–16, so a value shaped like
        // YYYY-MM-DD HH:MM:SS shows as HH:MM; shorter strings appear whole.
        TextView timeView = new TextView(this); String updatedAt = r.optString("updated_at",""); timeView.setText(updatedAt.length()>16 ? updatedAt.substring(11,16) : updatedAt); timeView.setTextColor(0xFF9AA5B1); timeView.setTextSize(11); head.addView(timeView);
        card.addView(head);
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<fields.length(); i++) { JSONObject fd = fields.optJSONObject(i); if (fd == null) continue;
            // Same positive-only metric summary as the branch cards, read from the person's own
            // row.
            int v = r.optInt(fd.optString("key"), 0); if (v > 0) { if (sb.length()>0) sb.append("  "); sb.append(fd.optString("label","")).append(" ").append(v); } }
        int zc = r.optInt("zhicha_count",0); String codes = r.optString("zhicha_codes","");
        // Repair count follows the metrics, with the codes appended in full-width parentheses when
        // present.
        if (zc > 0) { if (sb.length()>0) sb.append("  "); sb.append("质差修复 ").append(zc); if (!codes.isEmpty()) sb.append("（").append(codes).append("）"); }
        // The reason text is appended last and only when non-empty.
        String cp = r.optString("cp_reason",""); if (!cp.isEmpty()) { if (sb.length()>0) sb.append("  "); sb.append("未发起原因：").append(cp); }
        // A submitted row with no metrics, repairs or reason gets the gray all-zero placeholder.
        TextView dt = new TextView(this); dt.setText(sb.length()==0 ? "无业务量（全 0 已提交）" : sb.toString()); dt.setTextColor(sb.length()==0 ? 0xFFAAB6C4 : 0xFF33465C); dt.setTextSize(12); dt.setSingleLine(false);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); dl.topMargin = dp(5); card.addView(dt, dl);
        return card;
    }

    // ===== helpers =====
    private TextView pillBtn(String t) { TextView p = new TextView(this); p.setText(t); p.setTextColor(0xFF0E5FD8); p.setTextSize(12.5f); p.setTypeface(null, Typeface.BOLD);
        // Rounded light-blue background makes the text look like a pill button; clickability is
        // set here so callers only attach a listener.
        GradientDrawable gd = new GradientDrawable(); gd.setColor(0xFFEAF2FF); gd.setCornerRadius(dp(14)); p.setBackground(gd); p.setPadding(dp(12),dp(5),dp(12),dp(5)); p.setClickable(true); return p; }
    private View loadingRow(){ TextView l = new TextView(this); l.setText("加载中..."); l.setTextColor(0xFF8A94A6); l.setGravity(Gravity.CENTER); l.setPadding(0,dp(20),0,dp(20)); return l; }
    private View plainHint(String s){ TextView h = new TextView(this); h.setText(s); h.setTextColor(0xFFAAB6C4); h.setTextSize(13); h.setGravity(Gravity.CENTER); h.setPadding(0,dp(10),0,dp(10)); return h; }
    private View lineGreen(String s){ TextView h = new TextView(this); h.setText(s); h.setTextColor(0xFF00A066); h.setTextSize(13); h.setGravity(Gravity.CENTER); h.setPadding(0,dp(10),0,dp(10)); return h; }

    /**
     * Adds selDate when the list is empty so the dialog always has at least one item; the next
     * successful load clears and replaces this list.
     */
    private void pickDate() {
        if (dates.isEmpty()) dates.add(selDate);
        final String[] items = dates.toArray(new String[0]);
        // indexOf returns -1 when selDate is not in the list, which is clamped to preselect the
        // first item.
        int sel = Math.max(0, dates.indexOf(selDate));
        // Choosing an item dismisses the dialog and reloads with that exact string as the date
        // parameter; cancel changes nothing.
        new AlertDialog.Builder(this).setTitle("选择日期")
                .setSingleChoiceItems(items, sel, (dlg, which) -> { dlg.dismiss(); load(items[which]); })
                .setNegativeButton("取消", null).show();
    }
    /**
     * Converts dp to pixels, rounding to nearest: density 1.5 and 5 dp give 7.5 + 0.5 = 8 px.
     */
    private int dp(int v) { return (int)(getResources().getDisplayMetrics().density * v + 0.5f); }
}
