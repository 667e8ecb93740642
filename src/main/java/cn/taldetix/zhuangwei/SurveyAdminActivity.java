/*
 * Admin screen that fetches the survey summary once in onCreate, keeps the response in data, and
 * rebuilds four sections from it: a two-by-two stat grid, a five-to-one star distribution, a
 * four-option completeness distribution and suggestion cards. Each render method clears its
 * container first, so a repeated render replaces the old views rather than appending to them.
 * copyAll reads the same stored response to build a plain-text report and puts it on the
 * clipboard; that report includes per-person rows that are never drawn on screen. Every view
 * outside the inflated layout is built in code, with sizes converted through dp.
 */
package cn.taldetix.zhuangwei;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问卷反馈汇总
 *
 * 展示：参与人数、平均评分、评分分布、功能完善度、文字优化建议；
 * "一键复制"生成结构化文字汇总并复制到剪贴板，便于直接粘贴发给机器人。
 *
 * 数据接口：/api/admin/survey。
 */
public class SurveyAdminActivity extends AppCompatActivity {

    /**
     * Set only after a successful load and not cleared afterwards; copyAll treats null as not yet
     * loaded.
     */
    private JSONObject data;            // 汇总原始数据

    private TextView countView;
    private GridLayout statGrid;
    private LinearLayout ratingList, compList, sugList;
    private TextView sugTitle;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_survey_admin);

        findViewById(R.id.saBack).setOnClickListener(v -> finish());
        countView = findViewById(R.id.saCount);
        statGrid = findViewById(R.id.saStatGrid);
        ratingList = findViewById(R.id.saRatingList);
        compList = findViewById(R.id.saCompList);
        sugTitle = findViewById(R.id.saSugTitle);
        sugList = findViewById(R.id.saSugList);
        // Before data is set, pressing copy only shows a toast.
        findViewById(R.id.saCopy).setOnClickListener(v -> copyAll());

        load();
    }

    // ============ 加载 ============
    private void load() {
        // The admin token from ZWData goes in the query string; on failure the previous screen and
        // data stay as they were.
        Api.get("/api/admin/survey?token=" + ZWData.token, new Api.Callback() {
            @Override public void onResult(JSONObject o, Exception err) {
                // Any error, missing body or ok not true counts as failure; when a body exists its
                // msg (default 加载失败) is shown even if err is also set, otherwise the network-error
                // text is shown.
                if (err != null || o == null || !o.optBoolean("ok")) {
                    Toast.makeText(SurveyAdminActivity.this,
                            o != null ? o.optString("msg", "加载失败") : "网络错误，请重试", Toast.LENGTH_LONG).show();
                    return;
                }
                // Stored before rendering so that copyAll works from the same response that is on
                // screen.
                data = o;
                render(o);
            }
        });
    }

    private void render(JSONObject o) {
        int total = o.optInt("total", 0);
        double avg = o.optDouble("avg_rating", 0);
        countView.setText(total > 0 ? "共 " + total + " 人" : "");

        JSONObject ratings = o.optJSONObject("ratings");
        JSONObject comp = o.optJSONObject("completeness");
        // Good ratings are the counts under keys "4" and "5"; a missing ratings object gives 0.
        int good = ratings != null ? (ratings.optInt("4", 0) + ratings.optInt("5", 0)) : 0;
        // Integer division truncates: 5 good of 7 gives 500/7 = 71, and 2 of 3 gives 66, while
        // distRow rounds the same share to 67.
        int goodPercent = total > 0 ? good * 100 / total : 0;
        // The count includes null entries, which renderSuggestions skips when drawing cards but
        // still counts in its title.
        int sugCount = o.optJSONArray("suggestions") != null ? o.optJSONArray("suggestions").length() : 0;

        renderStats(total, avg, goodPercent, sugCount);
        renderRatings(ratings, total);
        renderComp(comp, total);
        renderSuggestions(o.optJSONArray("suggestions"));
    }

    // ============ 数据概览 ============
    private void renderStats(int total, double avg, int goodPercent, int sugCount) {
        // Cleared and set to two columns, so the four cells always form a 2×2 grid.
        statGrid.removeAllViews();
        statGrid.setColumnCount(2);
        statGrid.addView(cell(String.valueOf(total), "参与人数", 0xFF1677FF));
        // A non-positive average shows a dash instead of 0.0; otherwise one decimal, e.g. 4.25
        // shows as 4.3.
        statGrid.addView(cell(avg > 0 ? String.format(Locale.CHINA, "%.1f", avg) : "—", "平均评分(星)", 0xFFFF8F1F));
        statGrid.addView(cell(goodPercent + "%", "4-5星占比", 0xFF00B578));
        statGrid.addView(cell(String.valueOf(sugCount), "文字建议(条)", 0xFF7C4DFF));
    }

    /** 数据格小卡：大字 + 小标签 */
    private View cell(String big, String label, int color) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setBackgroundResource(R.drawable.data_cell);
        c.setPadding(dp(2), dp(10), dp(2), dp(8));

        TextView b = new TextView(this);
        b.setText(big); b.setTextColor(color); b.setTextSize(18);
        b.setTypeface(null, Typeface.BOLD); b.setGravity(Gravity.CENTER);
        c.addView(b);

        TextView l = new TextView(this);
        l.setText(label); l.setTextColor(0xFF7A8AA0); l.setTextSize(11);
        l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(3);
        c.addView(l, lp);

        GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
        // Weight 1 with width 0 gives every cell an equal share of its row, so the two columns
        // split the grid width evenly whatever the text length.
        gp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        gp.width = 0;
        gp.setMargins(dp(3), dp(3), dp(3), dp(3));
        c.setLayoutParams(gp);
        return c;
    }

    // ============ 满意度分布 ============
    private void renderRatings(JSONObject ratings, int total) {
        ratingList.removeAllViews();
        // With no submissions only the placeholder is shown and no rows are built.
        if (total <= 0) { ratingList.addView(hint("还没有人提交问卷")); return; }
        for (int s = 5; s >= 1; s--) {
            // Stars missing from ratings show as 0 people.
            int m = ratings != null ? ratings.optInt(String.valueOf(s), 0) : 0;
            ratingList.addView(distRow(s + " 星", m, total, 0xFFFFB300));
        }
    }

    // ============ 功能完善度分布 ============
    private void renderComp(JSONObject comp, int total) {
        compList.removeAllViews();
        if (total <= 0) { compList.addView(hint("暂无数据")); return; }
        // The labels are also the keys read from completeness and are repeated in copyAll; they
        // must match the server keys exactly or the counts read as 0.
        String[] labels = {"很完善，日常够用", "基本满足，还有小问题", "部分功能缺失，影响使用", "很不完善，急需改进"};
        // colors[i] pairs with labels[i]; both arrays must keep four entries to match the loop
        // bound.
        int[] colors = {0xFF00B578, 0xFF1677FF, 0xFFFF8F1F, 0xFFF53F3F};
        for (int i = 0; i < 4; i++) {
            int m = comp == null ? 0 : comp.optInt(labels[i], 0);
            compList.addView(distRow(labels[i], m, total, colors[i]));
        }
    }

    // ============ 分布：文字 + 人数·占比 + 进度条 ============
    private View distRow(String label, int m, int total, int color) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.bottomMargin = dp(8);
        row.setLayoutParams(rp);

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView tl = new TextView(this);
        tl.setText(label); tl.setTextColor(0xFF33465C); tl.setTextSize(12);
        // Width 0 with weight 1 lets the label take all space left over by the count text on the
        // right.
        top.addView(tl, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Rounded percentage: 1 of 3 gives 33, 2 of 3 gives 67; a total of 0 gives 0 instead of
        // dividing by zero.
        int p = total > 0 ? Math.round(m * 100f / total) : 0;
        TextView tp = new TextView(this);
        tp.setText(m + " 人 · " + p + "%");
        // Zero counts are greyed out instead of using the row colour.
        tp.setTextColor(m > 0 ? color : 0xFFAAB6C4);
        tp.setTextSize(12); tp.setTypeface(null, Typeface.BOLD);
        top.addView(tp);
        row.addView(top);

        // 进度条：轨道 + 按占比填充
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable tr = new GradientDrawable();
        tr.setColor(0xFFEEF2F7); tr.setCornerRadius(dp(4));
        bar.setBackground(tr);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(7));
        bp.topMargin = dp(4);
        bar.setLayoutParams(bp);
        if (m > 0) {
            // The weight sum is total and the fill's weight is m, so the fill covers m/total of
            // the track: 3 of 12 fills a quarter; with m 0 no fill is added and only the track
            // shows.
            bar.setWeightSum(total);
            View fill = new View(this);
            GradientDrawable fd = new GradientDrawable();
            fd.setColor(color); fd.setCornerRadius(dp(4));
            fill.setBackground(fd);
            bar.addView(fill, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, m));
        }
        row.addView(bar);
        return row;
    }

    // ============ 优化建议清单 ============
    private void renderSuggestions(JSONArray sugs) {
        sugList.removeAllViews();
        // A null array is treated as empty; n also counts null entries, so the title can show more
        // than the number of cards drawn.
        int n = sugs == null ? 0 : sugs.length();
        sugTitle.setText("💡 优化建议（" + n + " 条）");
        if (n == 0) { sugList.addView(hint("暂无文字建议")); return; }
        for (int i = 0; i < n; i++) {
            JSONObject s = sugs.optJSONObject(i);
            if (s == null) continue;
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFF8FAFC); bg.setCornerRadius(dp(10));
            bg.setStroke(dp(1), 0xFFE8EDF3);
            card.setBackground(bg);
            card.setPadding(dp(10), dp(8), dp(10), dp(8));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.bottomMargin = dp(7);
            card.setLayoutParams(cp);

            TextView nm = new TextView(this);
            String br = s.optString("branch", "");
            // Branch is appended after a dot only when present, e.g. name N and branch B give "N ·
            // B".
            nm.setText(s.optString("name", "") + (br.isEmpty() ? "" : " · " + br));
            nm.setTextColor(0xFF1A1A1A); nm.setTextSize(13);
            nm.setTypeface(null, Typeface.BOLD);
            card.addView(nm);

            TextView tx = new TextView(this);
            tx.setText(s.optString("text", ""));
            tx.setTextColor(0xFF33465C); tx.setTextSize(13); tx.setLineSpacing(dp(2), 1f);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.topMargin = dp(4);
            card.addView(tx, tp);

            TextView tm = new TextView(this);
            tm.setText(s.optString("time", ""));
            tm.setTextColor(0xFFAAB6C4); tm.setTextSize(11);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mp.topMargin = dp(4);
            card.addView(tm, mp);

            sugList.addView(card);
        }
    }

    /**
     * Grey centred placeholder each section shows when it has nothing to list.
     */
    private View hint(String msg) {
        TextView t = new TextView(this);
        t.setText(msg); t.setTextColor(0xFFAAB6C4); t.setTextSize(13);
        t.setGravity(Gravity.CENTER); t.setPadding(0, dp(10), 0, dp(10));
        return t;
    }

    // ============ 一键复制汇总 ============
    private void copyAll() {
        if (data == null) { Toast.makeText(this, "数据尚未加载完成", Toast.LENGTH_SHORT).show(); return; }
        int total = data.optInt("total", 0);
        if (total == 0) { Toast.makeText(this, "还没有人提交问卷", Toast.LENGTH_SHORT).show(); return; }
        // Minute-precision timestamp taken at copy time, not at load time.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("【APP使用问卷反馈汇总】\n");
        sb.append("统计时间：").append(now).append("\n");
        sb.append("参与人数：").append(total).append(" 人｜平均评分：")
                .append(String.format(Locale.CHINA, "%.1f", data.optDouble("avg_rating", 0))).append(" 星\n\n");
        sb.append("一、满意度分布\n");
        JSONObject ratings = data.optJSONObject("ratings");
        for (int s = 5; s >= 1; s--) {
            int m = ratings == null ? 0 : ratings.optInt(String.valueOf(s), 0);
            sb.append(s).append("星：").append(m).append("人\n");
        }
        JSONObject comp = data.optJSONObject("completeness");
        sb.append("\n二、功能完善度\n");
        String[] labels = {"很完善，日常够用", "基本满足，还有小问题", "部分功能缺失，影响使用", "很不完善，急需改进"};
        for (String l : labels) {
            sb.append(l).append("：").append(comp == null ? 0 : comp.optInt(l, 0)).append("人\n");
        }
        // A missing rows array leaves this heading with nothing under it.
        JSONArray det = data.optJSONArray("rows");
        sb.append("\n三、逐人反馈\n");
        if (det != null) for (int i = 0; i < det.length(); i++) {
            JSONObject r = det.optJSONObject(i); if (r == null) continue;
            String a = r.optString("area", ""), b = r.optString("branch", "");
            // Numbering uses i + 1 even when a null entry is skipped, so the numbers can have
            // gaps.
            sb.append(i + 1).append(". ").append(r.optString("name", ""));
            // Parentheses appear when either field is set and the dot only when both are: area A
            // with branch B gives （A·B）, area A alone gives （A）.
            if (!a.isEmpty() || !b.isEmpty()) sb.append("（").append(a).append(a.isEmpty() || b.isEmpty() ? "" : "·").append(b).append("）");
            // rating and complete are read as strings, with a dash when missing.
            sb.append(" 评分").append(r.optString("rating", "—")).append("星｜")
                    .append(r.optString("complete", "—")).append("\n");
            String mod = r.optString("modules", ""), prob = r.optString("problems", ""), sug = r.optString("suggestion", "");
            String detail = r.optString("q2_desc", "");
            // Each detail line is added only when non-empty, indented under its person.
            if (!detail.isEmpty()) sb.append("   具体描述：").append(detail).append("\n");
            if (!mod.isEmpty()) sb.append("   需改进：").append(mod).append("\n");
            if (!prob.isEmpty()) sb.append("   遇到问题：").append(prob).append("\n");
            if (!sug.isEmpty()) sb.append("   建议：").append(sug).append("\n");
        }
        sb.append("\n四、优化建议原文\n");
        JSONArray sugs = data.optJSONArray("suggestions");
        if (sugs == null || sugs.length() == 0) {
            sb.append("（无）\n");
        } else for (int i = 0; i < sugs.length(); i++) {
            JSONObject s = sugs.optJSONObject(i); if (s == null) continue;
            // Here the branch is always wrapped in full-width parentheses, even when it is empty.
            sb.append("- ").append(s.optString("name", "")).append("（").append(s.optString("branch", ""))
                    .append("）：").append(s.optString("text", "")).append("\n");
        }
        // The closing instruction asks for a prioritized change list, so the copied text can be
        // pasted as a ready request.
        sb.append("\n请基于以上反馈，给出 APP 下一版本的优化清单（按优先级排序，说明改什么、为什么）。");

        // When getSystemService returns null, nothing is copied and a failure toast is shown.
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("问卷反馈汇总", sb.toString()));
            Toast.makeText(this, "已复制，可直接粘贴发给机器人", Toast.LENGTH_LONG).show();
        } else Toast.makeText(this, "复制失败，请重试", Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts dp to pixels rounding to nearest: at density 2.75, dp(7) = 19.25 + 0.5 → 19.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }
}
