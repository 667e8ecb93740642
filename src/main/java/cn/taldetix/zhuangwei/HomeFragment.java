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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Inflated root, kept so the asynchronous workbench callback can render into it again; null
     * until onCreateView runs.
     */
    private View root;

    /**
     * Channels for non-admin users. Each row is {background color, icon text, label, module key}.
     * The key at index 3 is what favs are matched against and what openModule receives, and index
     * 0 must be a string Color.parseColor accepts.
     */
    private static final Object[][] CHANNELS_ZW = {
        {"#1677FF","✍","今日业务填报","fill"},
        {"#7C4DFF","🎒","备机领取","spare"},
        {"#1677FF","📋","填报清单明细","myrecords"},
        {"#00B578","⟳","终端回收","recovery"},
        {"#00A9C0","📤","寄售后激活","after_sale"},
        {"#F53F3F","!","安全隐患上报","safety"},
        {"#1677FF","➜","同网格移机","move_apply"},
        {"#FF8F1F","▣","材料领用","material"},
        {"#00A9C0","📶","路由器领取","router"},
        {"#54657C","📄","文件签阅","docsign"},
        {"#FF8F1F","📋","绩效沟通","performance"},
    };
    /**
     * Admin channels, with the same four-column row shape. renderGrid picks this table when
     * ZWData.admin is true, so a key shared with the other table, such as "safety", leads admins
     * to an approval list instead of a form.
     */
    private static final Object[][] CHANNELS_ADMIN = {
        {"#1677FF","Σ","今日填报汇总","work"},
        {"#7C4DFF","📋","绩效沟通","performance"},
        {"#F53F3F","!","隐患审批","safety"},
        {"#00B578","⟳","回收审批","recovery"},
        {"#00A9C0","🎒","备机审批出库","spare"},
        {"#00A9C0","📤","售后激活审批","after_sale"},
        {"#1677FF","➜","移机审批","move_apply"},
        {"#FF8F1F","▣","材料审批","material"},
        {"#00A9C0","📶","路由器领取审批","router"},
        {"#7C4DFF","📋","问卷调查汇总","survey"},
        {"#FF5722","🔥","每日复盘","fupan"},
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_home, container, false);
        // Renders at once from whatever ZWData holds from an earlier fetch, so the screen is
        // filled before the request in onResume answers.
        renderAll(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches every time the fragment resumes, including on return from activities opened
        // here, and re-renders only on success.
        refreshWorkbench();
    }

    private void refreshWorkbench() {
        // The session token from ZWData is appended to the query string as is.
        Api.get("/api/workbench?token=" + ZWData.token, new Api.Callback() {
            public void onResult(JSONObject json, Exception e) {
                // The callback can arrive after the fragment is detached; the renderers call
                // requireContext, which would throw then, so the result is dropped.
                if (!isAdded() || root == null) return;
                // On a network error, a null body or ok=false, ZWData keeps its previous values
                // and nothing is redrawn.
                if (e != null || json == null || !json.optBoolean("ok")) return;
                // admin keeps its current value when the response omits it. Every other field is
                // replaced outright, so a missing key sets it to null (notify to 0), which the
                // renderers treat as empty.
                ZWData.admin = json.optBoolean("admin", ZWData.admin);
                ZWData.user = json.optJSONObject("user");
                ZWData.todos = json.optJSONArray("todos");
                ZWData.announcement = json.optJSONObject("announcement");
                ZWData.stat = json.optJSONArray("stat");
                ZWData.notify = json.optInt("notify", 0);
                ZWData.favs = json.optJSONArray("favs");
                ZWData.myData = json.optJSONArray("my_data");
                renderAll(root);
            }
        });
    }

    private void renderAll(View v) {
        renderUser(v);
        renderStats(v);
        renderAreaBar(v);
        renderAnnounce(v);
        renderGrid(v);
        renderMyData(v);
        renderTodos(v);
        // hStatToday may be absent from the layout, hence the null check. Admins open the work
        // summary; everyone else opens the fill form.
        View hStatToday = v.findViewById(R.id.hStatToday);
        if (hStatToday != null) hStatToday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) {
                if (ZWData.admin) startActivity(new Intent(getActivity(), WorkSummaryActivity.class));
                else { Intent i = new Intent(getActivity(), FormActivity.class); i.putExtra("type","fill"); startActivity(i); }
            }
        });
    }

    private void renderAreaBar(View v) {
        View ab = v.findViewById(R.id.hAreaBar);
        // The area bar is hidden on every render, whatever ZWData holds.
        if (ab != null) ab.setVisibility(View.GONE);
    }

    private void renderUser(View v) {
        // Without user data the header keeps its previous or layout-default text, including the
        // notify badge.
        if (ZWData.user == null) return;
        JSONObject u = ZWData.user;
        // name falls back to a dash when absent. The avatar shows only its first character, and an
        // empty name also shows a dash.
        String name = u.optString("name", "—");
        ((TextView) v.findViewById(R.id.hDate)).setText(u.optString("date", ""));
        ((TextView) v.findViewById(R.id.hAvatar)).setText(name.isEmpty() ? "—" : name.substring(0, 1));
        TextView hNotify = v.findViewById(R.id.hNotify);
        // The badge shows only for a positive count: 3 shows "3", while 0 or a negative value
        // hides it.
        if (ZWData.notify > 0) { hNotify.setText(String.valueOf(ZWData.notify)); hNotify.setVisibility(View.VISIBLE); }
        else hNotify.setVisibility(View.GONE);
    }

    private void renderStats(View v) {
        JSONArray st = ZWData.stat;
        int[] vids = {R.id.hS1v, R.id.hS2v, R.id.hS3v, R.id.hS4v};
        if (st == null) return;
        // At most four entries are shown, one per fixed TextView. A shorter array leaves the
        // remaining views with their previous text, and a null entry skips its slot.
        for (int i = 0; i < 4 && i < st.length(); i++) {
            JSONObject s = st.optJSONObject(i);
            if (s == null) continue;
            TextView tv = v.findViewById(vids[i]);
            String value = s.optString("value", "—");
            tv.setText(value);
            // A value made only of digits and the characters / . % · counts as numeric and keeps
            // 18sp. A non-numeric value longer than two characters drops to 11.5sp. For example,
            // "12/30" stays 18sp, a four-character word drops to 11.5sp, and a two-character word
            // stays 18sp.
            boolean numeric = value != null && value.matches("[0-9/.%·]+");
            tv.setTextSize((value != null && value.length() > 2 && !numeric) ? 11.5f : 18f);
        }
    }

    private void renderAnnounce(View v) {
        // Captured as final, so the click listener shows the announcement current at this render;
        // each later render installs a new listener.
        final JSONObject an = ZWData.announcement;
        TextView t = v.findViewById(R.id.hAnnounce);
        // A missing announcement or an empty title shows the placeholder text in a lighter gray.
        if (an != null && !an.optString("title", "").isEmpty()) { t.setText(an.optString("title")); t.setTextColor(0xFF33465C); }
        else { t.setText("暂无最新公告"); t.setTextColor(0xFFAAB6C4); }
        v.findViewById(R.id.hAnnounceBar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) {
                // Repeats the render-time check, so tapping the placeholder shows a toast instead
                // of an empty dialog.
                if (an == null || an.optString("title", "").isEmpty()) {
                    Toast.makeText(getContext(), "暂无公告", Toast.LENGTH_SHORT).show(); return;
                }
                // The date is appended to the dialog title after a separator only when it is
                // non-empty.
                String date = an.optString("date", "");
                new AlertDialog.Builder(requireContext())
                    .setTitle(an.optString("title", "公告") + (date.isEmpty() ? "" : " · " + date))
                    .setMessage(an.optString("content", ""))
                    .setPositiveButton("知道了", null).show();
            }
        });
    }

    // ── 常用应用格子（4列） ──
    private void renderGrid(View v) {
        GridLayout grid = v.findViewById(R.id.hQuickGrid);
        // Cleared first because renderAll runs on create and again after each successful refresh.
        grid.removeAllViews();
        grid.setColumnCount(4);
        Object[][] all = ZWData.admin ? CHANNELS_ADMIN : CHANNELS_ZW;
        JSONArray favs = ZWData.favs;
        List<Object[]> list = new ArrayList<Object[]>();
        // Favorites are resolved in their stored order against the current role's table. A key
        // missing from that table is skipped, and a repeated key adds the tile again. For example,
        // favs ["router","x","fill"] for a non-admin shows router, then fill.
        if (favs != null) {
            for (int i = 0; i < favs.length(); i++) {
                String key = favs.optString(i);
                for (Object[] c : all) if (c[3].equals(key)) { list.add(c); break; }
            }
        }
        for (Object[] c : list) grid.addView(appItem((String) c[0], (String) c[1], (String) c[2], (String) c[3]));
        // When no favorite resolves, the first six rows of the table are shown instead; both
        // tables have eleven rows, so this shows six.
        if (list.isEmpty()) {
            for (int i = 0; i < all.length && i < 6; i++) {
                Object[] c = all[i];
                grid.addView(appItem((String) c[0], (String) c[1], (String) c[2], (String) c[3]));
            }
        }
        // The "more" tile is always last. The fetch on the next onResume rebuilds the grid from
        // the favs it returns.
        grid.addView(moreItem());
        ((TextView) v.findViewById(R.id.hChannelHint)).setText(ZWData.admin ? "审核直达" : "常用直达");
    }

    /**
     * Builds one tile: a 44dp circle in the given color holding the icon text, over a label of at
     * most two lines. A tap passes key to openModule.
     */
    private View appItem(String color, String icon, String label, final String key) {
        LinearLayout item = new LinearLayout(requireContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(dp(2), dp(8), dp(2), dp(6));
        item.setClickable(true);

        TextView iconView = new TextView(requireContext());
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor(color));
        iconView.setBackground(circle);
        iconView.setText(icon);
        iconView.setTextColor(0xFFFFFFFF);
        iconView.setTextSize(20);
        iconView.setGravity(Gravity.CENTER);
        iconView.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        item.addView(iconView);

        TextView labelView = new TextView(requireContext());
        labelView.setText(label);
        labelView.setTextColor(0xFF1A1A1A);
        labelView.setTextSize(11);
        labelView.setGravity(Gravity.CENTER);
        labelView.setMaxLines(2);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(4);
        labelView.setLayoutParams(labelParams);
        item.addView(labelView);

        item.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { openModule(key); } });
        GridLayout.LayoutParams p = new GridLayout.LayoutParams();
        // Weight 1 with width 0 makes the tiles in a row split its width equally across the four
        // columns.
        p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
        p.width = 0; p.setMargins(dp(3), 0, dp(3), dp(6));
        item.setLayoutParams(p);
        return item;
    }

    /**
     * Same tile layout as appItem, but with fixed colors and a plus sign, and it opens
     * ManageFavsActivity instead of openModule.
     */
    private View moreItem() {
        LinearLayout item = new LinearLayout(requireContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(dp(2), dp(8), dp(2), dp(6));
        item.setClickable(true);
        TextView iconView = new TextView(requireContext());
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL); circle.setColor(0xFFEAF2FF);
        iconView.setBackground(circle);
        iconView.setText("＋"); iconView.setTextColor(0xFF1677FF); iconView.setTextSize(22);
        iconView.setGravity(Gravity.CENTER);
        iconView.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        item.addView(iconView);
        TextView labelView = new TextView(requireContext());
        labelView.setText("更多"); labelView.setTextColor(0xFF7A8AA0); labelView.setTextSize(11);
        labelView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4); labelView.setLayoutParams(lp);
        item.addView(labelView);
        item.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { startActivity(new Intent(getActivity(), ManageFavsActivity.class)); } });
        GridLayout.LayoutParams p = new GridLayout.LayoutParams();
        p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
        p.width = 0; p.setMargins(dp(3), 0, dp(3), dp(6));
        item.setLayoutParams(p);
        return item;
    }

    private void renderMyData(View v) {
        GridLayout grid = v.findViewById(R.id.hMyDataGrid);
        // Cleared before the null check, so a refresh without my_data leaves an empty grid rather
        // than the old cells.
        grid.removeAllViews();
        grid.setColumnCount(3);
        JSONArray md = ZWData.myData;
        if (md == null) return;
        for (int i = 0; i < md.length(); i++) {
            // Null entries are skipped. A missing value shows "0" and a missing label shows
            // nothing; cells fill three equal columns.
            JSONObject d = md.optJSONObject(i);
            if (d == null) continue;
            LinearLayout cell = new LinearLayout(requireContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundResource(R.drawable.data_cell);
            cell.setPadding(dp(2), dp(8), dp(2), dp(7));
            TextView val = new TextView(requireContext());
            val.setText(d.optString("value", "0")); val.setTextColor(0xFF1677FF);
            val.setTextSize(18); val.setTypeface(null, Typeface.BOLD); val.setGravity(Gravity.CENTER);
            cell.addView(val);
            TextView lab = new TextView(requireContext());
            lab.setText(d.optString("label", "")); lab.setTextColor(0xFF7A8AA0); lab.setTextSize(11); lab.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(3); lab.setLayoutParams(lp);
            cell.addView(lab);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
            p.width = 0; p.setMargins(dp(3), dp(3), dp(3), dp(3));
            cell.setLayoutParams(p);
            grid.addView(cell);
        }
    }

    private void renderTodos(View v) {
        LinearLayout list = v.findViewById(R.id.hTodoList);
        TextView empty = v.findViewById(R.id.hTodoEmpty);
        TextView count = v.findViewById(R.id.hTodoCount);
        TextView toggle = v.findViewById(R.id.hTodoToggle);
        list.removeAllViews();
        JSONArray t = ZWData.todos;
        int size = t == null ? 0 : t.length();
        if (size == 0) { empty.setVisibility(View.VISIBLE); count.setText(""); }
        else { empty.setVisibility(View.GONE); count.setText(size + " 项"); }

        for (int i = 0; i < size; i++) {
            JSONObject todo = t.optJSONObject(i);
            if (todo == null) continue;
            // An empty key leaves the row visible but inert when tapped.
            final String key = todo.optString("key", "");

            LinearLayout item = new LinearLayout(requireContext());
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setBackgroundResource(R.drawable.todo_item);
            item.setPadding(dp(10), dp(8), dp(10), dp(8));
            item.setClickable(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(7); item.setLayoutParams(lp);

            TextView dot = new TextView(requireContext());
            dot.setText(todo.optString("icon", "•")); dot.setTextSize(16);
            item.addView(dot);

            TextView text = new TextView(requireContext());
            text.setText(todo.optString("text", "")); text.setTextColor(0xFF2B3A55); text.setTextSize(13);
            // Width 0 with weight 1 lets the text take the remaining width, which pushes the
            // action label to the right edge.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            tp.leftMargin = dp(9);
            item.addView(text, tp);

            TextView action = new TextView(requireContext());
            action.setText("去处理 ›"); action.setTextColor(0xFF1677FF); action.setTextSize(12); action.setTypeface(null, Typeface.BOLD);
            item.addView(action);

            item.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { if (!key.isEmpty()) openModule(key); } });
            list.addView(item);
        }

        // The collapse flag lives in ZWData, not in this fragment, so it carries over to every
        // later render and to a re-created fragment.
        applyTodoCollapse(list, toggle);
        // The header listener is replaced on each render and captures this render's list and
        // toggle views.
        v.findViewById(R.id.hTodoHead).setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { ZWData.todoCollapsed = !ZWData.todoCollapsed; applyTodoCollapse(list, toggle); }
        });
    }

    private void applyTodoCollapse(LinearLayout list, TextView toggle) {
        if (ZWData.todoCollapsed) { list.setVisibility(View.GONE); toggle.setText("展开 ▾"); }
        else { list.setVisibility(View.VISIBLE); toggle.setText("收起 ▴"); }
    }

    /**
     * Checks keys in a fixed order. Keys with dedicated screens come first; after that, admins
     * send any remaining key to ApproveListActivity, and others go to a record list or a form.
     * Order matters: "after_sale" reaches AfterSaleActivity only for admins, while a non-admin
     * falls through to FormActivity with type "after_sale".
     */
    private void openModule(String key) {
        if ("work".equals(key)) {
            startActivity(new Intent(getActivity(), WorkSummaryActivity.class));
        } else if ("docsign".equals(key)) {
            startActivity(new Intent(getActivity(), DocSignActivity.class));
        } else if ("performance".equals(key)) {
            // Admins clear perfArea and switch to main tab 3; everyone else gets the web page.
            if (ZWData.admin) { ZWData.perfArea = ""; switchMainTab(3); } // 管理员直接切换主界面 Tab
            else {
                Intent i = new Intent(getActivity(), WebActivity.class);
                // The relative URL carries the token and the channel name.
                i.putExtra("url", "/app/open?token=" + ZWData.token + "&channel=performance");
                i.putExtra("title", "绩效沟通");
                startActivity(i);
            }
        } else if ("review".equals(key)) {
            // "review" switches the main screen to tab 2 for both roles.
            switchMainTab(2);
        } else if ("certificate".equals(key)) {
            // 管理员 → 审批列表；员工 → 记录列表
            Intent i = new Intent(getActivity(), ZWData.admin ? ApproveListActivity.class : RecordActivity.class);
            // Admins get a "module" extra for the approval list; employees get a "type" extra for
            // the record list.
            if (!ZWData.admin) i.putExtra("type", "certificate"); else i.putExtra("module", "certificate");
            startActivity(i);
        } else if ("survey".equals(key)) {
            startActivity(new Intent(getActivity(), SurveyAdminActivity.class));
        } else if ("fupan".equals(key)) {
            startActivity(new Intent(getActivity(), FuPanActivity.class));
        } else if ("after_sale".equals(key) && ZWData.admin) {
            startActivity(new Intent(getActivity(), AfterSaleActivity.class));
        } else if ("spare".equals(key)) {
            if (ZWData.admin) startActivity(new Intent(getActivity(), SpareOutActivity.class));
            else {
                Intent sp = new Intent(getActivity(), WebActivity.class);
                sp.putExtra("url", "/app/open?token=" + ZWData.token + "&channel=spare");
                sp.putExtra("title", "备机领取");
                startActivity(sp);
            }
        } else if (ZWData.admin) {
            Intent i = new Intent(getActivity(), ApproveListActivity.class);
            // Only "move_apply" is renamed, to "move"; any other key passes through unchanged. For
            // example, admin "router" opens ApproveListActivity with module "router".
            i.putExtra("module", "move_apply".equals(key) ? "move" : key);
            startActivity(i);
        } else {
            Intent f = null;
            // Unmatched keys reach FormActivity with the key as its type, so "safety" opens the
            // form with type "safety".
            if ("zhicha".equals(key))      { f = new Intent(getActivity(), FormActivity.class); f.putExtra("type", "fill"); }
            else if ("myrecords".equals(key)) { f = new Intent(getActivity(), RecordActivity.class); f.putExtra("type", "fill"); }
            else if ("material".equals(key))  { f = new Intent(getActivity(), RecordActivity.class); f.putExtra("type", "material"); }
            else if ("recovery".equals(key))  { f = new Intent(getActivity(), RecordActivity.class); f.putExtra("type", "recovery"); }
            else if ("move_apply".equals(key)){ f = new Intent(getActivity(), FormActivity.class); f.putExtra("type", "move"); }
            else { f = new Intent(getActivity(), FormActivity.class); f.putExtra("type", key); }
            startActivity(f);
        }
    }

    private void switchMainTab(int idx) {
        // Does nothing when the host is not MainTabsActivity.
        if (getActivity() instanceof MainTabsActivity) ((MainTabsActivity) getActivity()).switchTab(idx);
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5px.
        return (int) (getResources().getDisplayMetrics().density * v + 0.5f);
    }
}
