/*
 * Builds the fill page, and what it shows depends on the static ZWData.admin flag read when the
 * view is created. Employees get a grid of module tiles, with modules named in ZWData.favs first
 * and the rest after, plus a row of record chips. Tapping a tile or chip starts an activity and
 * passes a "type" or "module" extra that names the module. Admins get the grid and record cards
 * hidden, and on each resume a dashboard is fetched from the admin stats endpoint with
 * ZWData.token. The dashboard is drawn as collapsible period sections, each holding city and rural
 * cards of number cells.
 */
package cn.taldetix.zhuangwei;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 填报页：员工为应用宫格 + 业务记录入口；管理员为填报数据看板 */
public class FillFragment extends Fragment {

    // {模块key, 图标色, 图标字, 名称}
    private static final Object[][] MODULES_ZW = {
            {"fill", "#1677FF", "✍", "今日业务填报"},
            {"move_apply", "#1677FF", "➜", "同网格移机"},
            {"safety", "#F53F3F", "!", "安全隐患"},
            {"recovery", "#00B578", "⟳", "终端回收"},
            {"material", "#FF8F1F", "▣", "材料领用"},
            {"after_sale", "#00A9C0", "📤", "寄售后激活"},
            {"router", "#00A9C0", "📶", "路由器领取"},
            {"docsign", "#54657C", "📄", "文件签阅"},
    };
    /**
     * Rows use the same {key, colour, icon, title} layout as MODULES_ZW, and renderGrid picks this
     * table when ZWData.admin is true; openModule sends "work" and "survey" to their own
     * activities before the generic approval route.
     */
    private static final Object[][] MODULES_ADMIN = {
            {"work", "#1677FF", "Σ", "今日填报汇总"},
            {"safety", "#F53F3F", "!", "隐患审批"},
            {"recovery", "#00B578", "⟳", "回收审批"},
            {"move_apply", "#1677FF", "➜", "移机审批"},
            {"material", "#FF8F1F", "▣", "材料审批"},
            {"router", "#00A9C0", "📶", "路由器领取审批"},
            {"survey", "#7C4DFF", "📋", "问卷调查汇总"},
    };
    /**
     * Rows are {icon, label, type}; the label is shown after the icon on a chip, and the type is
     * passed unchanged as the "type" extra to RecordActivity.
     */
    private static final String[][] RECORDS = {
            {"📝", "日报记录", "fill"},
            {"🛠", "质差记录", "zhicha"},
            {"🚨", "隐患记录", "safety"},
            {"📱", "回收台账", "recovery"},
            {"➜", "移机记录", "move"},
            {"▣", "材料记录", "material"},
            {"📤", "售后记录", "after_sale"},
            {"📶", "路由记录", "router"},
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
        // attachToRoot is false because the fragment returns this view and the framework adds it
        // to the container itself.
        View v = inflater.inflate(R.layout.fragment_fill, container, false);
        // 管理应用：管理员与员工统一入口
        v.findViewById(R.id.fManage).setOnClickListener(x ->
                startActivity(new Intent(getActivity(), ManageFavsActivity.class)));
        // The role is read once here, so the grid and records are built only for employees; the
        // admin dashboard is filled later in onResume, not here.
        if (ZWData.admin) {
            // 管理员：隐藏应用宫格与业务记录，只看数据看板
            v.findViewById(R.id.fGridCard).setVisibility(View.GONE);
            v.findViewById(R.id.fRecCard).setVisibility(View.GONE);
        } else {
            renderGrid(v);
            renderRecords(v);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The admin dashboard is reloaded on every resume, so counts changed while another
        // activity was on top appear when the user comes back.
        if (ZWData.admin) renderAdminStats(getView());
    }

    private void renderGrid(View root) {
        GridLayout grid = root.findViewById(R.id.fGrid);
        // Clearing first means calling this again rebuilds the tiles instead of appending a second
        // copy.
        grid.removeAllViews();
        grid.setColumnCount(ZWData.admin ? 4 : 3);   // 员工3列/管理员4列
        Object[][] mods = ZWData.admin ? MODULES_ADMIN : MODULES_ZW;
        // favs 决定排序：收藏的按收藏顺序排在前面，其余按默认顺序接在后面
        List<Object[]> show = new ArrayList<>();
        // Example: favs ["router","fill"] yields router, fill, then move_apply, safety, recovery,
        // material, after_sale and docsign in table order; a favs key matching no table row adds
        // nothing.
        if (!ZWData.admin) {
            if (ZWData.favs != null) {
                for (int i = 0; i < ZWData.favs.length(); i++) {
                    String k = ZWData.favs.optString(i);
                    for (Object[] m : mods) if (m[0].equals(k)) { show.add(m); break; }
                }
            }
            // Modules already placed from favs are skipped by key, so each remaining module is
            // appended once in its default order.
            for (Object[] m : mods) {
                boolean shown = false;
                for (Object[] x : show) if (x[0].equals(m[0])) { shown = true; break; }
                if (!shown) show.add(m);
            }
        } else {
            for (Object[] m : mods) show.add(m);
        }
        // Row indices map to appItem arguments as colour m[1], icon m[2], title m[3] and module
        // key m[0].
        for (Object[] m : show) grid.addView(appItem((String) m[1], (String) m[2], (String) m[3], (String) m[0]));
    }

    private View appItem(String color, String icon, String title, String module) {
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(2), dp(8), dp(2), dp(6));
        box.setClickable(true);

        TextView ic = new TextView(requireContext());
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        // Color.parseColor throws IllegalArgumentException on a malformed string; every table
        // colour is in #RRGGBB form.
        round.setColor(Color.parseColor(color));
        ic.setBackground(round);
        ic.setText(icon);
        ic.setTextColor(Color.WHITE);
        ic.setTextSize(20);
        ic.setGravity(Gravity.CENTER);
        // A square 44dp size makes the OVAL background draw as a circle behind the centred icon
        // glyph.
        ic.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        box.addView(ic);

        TextView t = new TextView(requireContext());
        t.setText(title);
        t.setTextColor(0xFF1A1A1A);
        t.setTextSize(11);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(2);                 // 名称最多两行
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(4);
        t.setLayoutParams(tlp);
        box.addView(t);

        box.setOnClickListener(x -> openModule(module));

        // GridLayout 中每列等宽
        GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
        glp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        // Width 0 lets the column weight set above divide the row, instead of each tile taking its
        // content width.
        glp.width = 0;
        glp.setMargins(dp(3), 0, dp(3), dp(6));
        box.setLayoutParams(glp);
        return box;
    }

    /**
     * Fixed keys are matched first for both roles; everything else goes to ApproveListActivity
     * with a "module" extra for admins and to FormActivity with a "type" extra for employees.
     */
    private void openModule(String module) {
        if ("work".equals(module)) {      // 管理员：今日填报汇总
            startActivity(new Intent(getActivity(), WorkSummaryActivity.class));
            return;
        }
        if ("docsign".equals(module)) {    // 文件签阅
            startActivity(new Intent(getActivity(), DocSignActivity.class));
            return;
        }
        if ("certificate".equals(module)) {   // 合格证：管理员进审批列表，员工进记录页
            Intent i = new Intent(getActivity(),
                    ZWData.admin ? ApproveListActivity.class : RecordActivity.class);
            i.putExtra(ZWData.admin ? "module" : "type", "certificate");
            startActivity(i);
            return;
        }
        if ("survey".equals(module)) {     // 问卷调查汇总
            startActivity(new Intent(getActivity(), SurveyAdminActivity.class));
            return;
        }
        if (ZWData.admin) {
            Intent i = new Intent(getActivity(), ApproveListActivity.class);
            // 移机入口(move_apply)审批用 module=move
            i.putExtra("module", "move_apply".equals(module) ? "move" : module);
            startActivity(i);
        } else if ("zhicha".equals(module)) {   // 质差修复：复用填报表单 type=fill
            Intent i = new Intent(getActivity(), FormActivity.class);
            i.putExtra("type", "fill");
            startActivity(i);
        } else {
            Intent i = new Intent(getActivity(), FormActivity.class);
            // 移机入口(move_apply)提交用 type=move
            i.putExtra("type", "move_apply".equals(module) ? "move" : module);
            startActivity(i);
        }
    }

    /* ---- 管理员：填报数据看板（当日/本周/本月，按区域统计） ---- */
    private void renderAdminStats(View root) {
        // getView() can be null, for example after the view is destroyed, and the method needs the
        // root to find the dashboard box.
        if (root == null) return;
        LinearLayout box = root.findViewById(R.id.fAdminBox);
        // Cleared here so old sections vanish while the request runs, and cleared again in the
        // callback so that when two resumes overlap, the last reply to arrive replaces the earlier
        // one instead of stacking on it.
        box.removeAllViews();
        Api.get("/api/admin/fill_stats?token=" + ZWData.token, new Api.Callback() {
            @Override
            public void onResult(JSONObject res, Exception e) {
                // The reply can arrive after the fragment is detached.
                if (!isAdded()) return;
                box.removeAllViews();
                // A network exception, a null body and a reply whose "ok" is false or missing all
                // end in the same single failure hint.
                if (e != null || res == null || !res.optBoolean("ok")) {
                    box.addView(centerHint("看板加载失败，请检查网络")); return;
                }
                // A missing period object simply leaves out its section; week and month take their
                // subtitle from "label", and the day section passes an empty subtitle so it shows
                // none.
                JSONObject day = res.optJSONObject("day"), week = res.optJSONObject("week"), mon = res.optJSONObject("month");
                // 各时段仅在返回了数据时才显示
                if (day != null)  box.addView(foldSection("当日数据", "", day));
                if (week != null) box.addView(foldSection("本周数据", week.optString("label",""), week));
                if (mon != null)  box.addView(foldSection("本月数据", mon.optString("label",""), mon));
            }
        });
    }

    /** 折叠区块：头(标题+折叠箭头)，点头切换体内两个区域统计卡 */
    private View foldSection(String title, String sub, JSONObject d) {
        final LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF); bg.setCornerRadius(dp(12)); bg.setStroke(dp(1), 0xFFEAEEF4);
        box.setBackground(bg);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.bottomMargin = dp(10); box.setLayoutParams(blp);

        // 头：蓝竖条 + 标题 + 折叠箭头
        LinearLayout head = new LinearLayout(requireContext());
        head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(14), dp(12), dp(14), dp(12)); head.setClickable(true);

        View bar = new View(requireContext()); bar.setBackgroundColor(0xFF1677FF);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(dp(4), dp(16)); barLp.rightMargin = dp(6);
        bar.setLayoutParams(barLp); head.addView(bar);

        TextView t = new TextView(requireContext()); t.setText(title); t.setTextColor(0xFF1A1A1A); t.setTextSize(15);
        t.setTypeface(null, Typeface.BOLD); head.addView(t);
        // An empty or null subtitle adds no view at all, so no gap is left beside the title.
        if (sub != null && !sub.isEmpty()) {
            TextView s = new TextView(requireContext()); s.setText(sub); s.setTextColor(0xFFAAB6C4); s.setTextSize(12);
            LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); subLp.leftMargin = dp(8);
            head.addView(s, subLp);
        }
        final TextView arrow = new TextView(requireContext()); arrow.setText("▾"); arrow.setTextColor(0xFF9AA5B1); arrow.setTextSize(16); arrow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Weight 1 with width 0 gives the arrow all the remaining header width, and END gravity
        // pushes the glyph to the right edge.
        head.addView(arrow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        box.addView(head);

        // 体：城区/农村两个区域卡（默认展开，点头折叠）
        final LinearLayout body = new LinearLayout(requireContext());
        body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(10), 0, dp(10), dp(12));
        // Each period object is expected to hold "city" and "rural" objects; if both are missing
        // the body is empty, but the header still toggles.
        JSONObject city = d.optJSONObject("city"), rural = d.optJSONObject("rural");
        if (city != null)  body.addView(regionCard("岳池城区", city));
        if (rural != null) body.addView(regionCard("岳池农村", rural));
        box.addView(body);
        // The open state is read from the body's own visibility rather than a separate flag; the
        // body starts visible, so the first tap collapses it and switches the arrow to ▸.
        head.setOnClickListener(x -> {
            boolean open = body.getVisibility() == View.GONE;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            arrow.setText(open ? "▾" : "▸");
        });
        return box;
    }

    /** 区域统计卡：头(区域名+填报人次) + 动态字段宫格（label+value+unit） */
    private View regionCard(String name, JSONObject d) {
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFFF7F9FC); bg.setCornerRadius(dp(10));
        bg.setStroke(dp(1), 0xFFE8EDF3); card.setBackground(bg); card.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8); card.setLayoutParams(lp);

        LinearLayout head = new LinearLayout(requireContext());
        head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = new TextView(requireContext()); t.setText(name); t.setTextColor(0xFF2B3A55); t.setTextSize(14);
        t.setTypeface(null, Typeface.BOLD); head.addView(t);
        // The "days" count is shown as the header figure and falls back to 0 when the key is
        // absent or not numeric.
        TextView days = new TextView(requireContext()); days.setText("填报人次 " + d.optInt("days", 0));
        days.setTextColor(0xFF1677FF); days.setTextSize(13); days.setTypeface(null, Typeface.BOLD); days.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        head.addView(days, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(head);

        // 动态字段宫格（label+value+unit）+ 质差修复
        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(3);
        JSONArray fields = d.optJSONArray("fields");
        // A missing "fields" array skips the loop, entries that are not objects are skipped, and
        // optInt truncates a fractional value, so 2.7 shows as 2.
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i); if (f == null) continue;
            grid.addView(statCell(f.optString("label",""), f.optInt("value",0), f.optString("unit","")));
        }
        // The 质差修复 cell is always appended after the dynamic fields; with 4 fields this gives 5
        // cells in 3 columns, a full first row and two cells in the second.
        grid.addView(statCell("质差修复", d.optInt("zhicha_count", 0), "单"));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        glp.topMargin = dp(4); grid.setLayoutParams(glp);
        card.addView(grid);

        return card;
    }

    private View statCell(String label, int value, String unit) {
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
        box.setBackgroundResource(R.drawable.data_cell);
        box.setPadding(dp(2), dp(8), dp(2), dp(6));
        TextView v = new TextView(requireContext());
        v.setText(String.valueOf(value)); v.setTextColor(0xFF33465C); v.setTextSize(17);
        v.setTypeface(null, Typeface.BOLD); v.setGravity(Gravity.CENTER); box.addView(v);
        TextView l = new TextView(requireContext());
        // Example: label "安装" with unit "户" shows "安装(户)", while an empty unit leaves the label
        // bare with no parentheses.
        l.setText(label + ((unit != null && !unit.isEmpty()) ? ("(" + unit + ")") : "")); l.setTextColor(0xFF7A8AA0); l.setTextSize(10);
        l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.topMargin = dp(2); box.addView(l, ll);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        // As with the app tiles, width 0 plus weight 1 makes the three stat columns share the card
        // width equally.
        lp.width = 0; lp.setMargins(dp(3), dp(3), dp(3), dp(3));
        box.setLayoutParams(lp);
        return box;
    }

    /* ---- 普通员工：业务记录入口 ---- */
    private void renderRecords(View root) {
        LinearLayout row = root.findViewById(R.id.fRecords);
        // Cleared so repeated calls do not duplicate the chips.
        row.removeAllViews();
        if (ZWData.admin) {
            // 管理员无需填报，不展示任何「业务记录」入口
            row.addView(centerHint("管理员无需填报，可在审批中心处理单据"));
            return;
        }
        for (final String[] r : RECORDS) {
            TextView chip = new TextView(requireContext());
            chip.setText(r[0] + " " + r[1]);
            chip.setTextColor(0xFF3A4A5E);
            chip.setTextSize(13);
            chip.setTypeface(null, Typeface.BOLD);
            chip.setGravity(Gravity.CENTER);
            GradientDrawable stadium = new GradientDrawable();   // 药丸形背景
            stadium.setCornerRadius(dp(15));
            stadium.setColor(0xFFF0F3F8);
            chip.setBackground(stadium);
            chip.setPadding(dp(13), 0, dp(13), 0);
            chip.setClickable(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(30));
            lp.rightMargin = dp(6);
            chip.setLayoutParams(lp);
            // Each lambda captures its own final row r, so a chip always opens RecordActivity with
            // its own type.
            chip.setOnClickListener(x -> {
                Intent i = new Intent(getActivity(), RecordActivity.class);
                i.putExtra("type", r[2]);
                startActivity(i);
            });
            row.addView(chip);
        }
    }

    /**
     * Used both for the dashboard load-failure message and for the admin hint in the record row.
     */
    private View centerHint(String text) {
        TextView t = new TextView(requireContext());
        t.setText(text); t.setTextColor(0xFFAAB4C4); t.setTextSize(12); t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(6), 0, dp(6));
        return t;
    }

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating: at density 1.5,
     * dp(3) is 4.5 + 0.5 = 5.0, so 5 pixels.
     */
    private int dp(int v) { return (int) (getResources().getDisplayMetrics().density * v + 0.5f); }
}
