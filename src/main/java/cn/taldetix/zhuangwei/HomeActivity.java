/*
 * Shows the home dashboard: it fetches one workbench JSON object using the token passed in the
 * launching Intent, stores each section in fields, and then rebuilds the header, stat cards,
 * announcement, to-do rows, data cells and favourite grid from those fields. The admin flag from
 * the response changes the bottom navigation labels, which channel keys the navigation opens, and
 * which server path openChannel builds. Taps on favourites, to-dos and navigation items all go
 * through openChannel. That method reads labelMap, which is filled by renderFavs, to pick a title
 * for the page. When the favourites manager returns RESULT_OK, the whole dashboard reloads.
 */
package cn.taldetix.zhuangwei;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 工作台：顶部用户头部 + 4 数据卡 + 常用功能宫格 + 底部 Tab 栏。 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult checks to recognise a return from the favourites manager.
     */
    private static final int REQ_MANAGE = 1;
    /**
     * Copied from the launch Intent and never changed afterwards. It is appended to every request
     * and channel URL, and when it is null, openChannel does nothing.
     */
    private String token;
    /**
     * Stays false until a successful load sets it, so navigation taps before then use the
     * non-admin channel keys.
     */
    private boolean admin;
    private JSONObject user, announce, favBadges;
    private JSONArray stat, favs, channels;
    private JSONArray todos, myData;
    /**
     * Both maps are cleared and refilled on each renderFavs call, keyed by channel key.
     * openChannel uses labelMap for page titles, so a to-do whose key is not listed in channels
     * opens with the fallback title.
     */
    private final Map<String,String> labelMap = new HashMap<>();
    private final Map<String,String> iconMap = new HashMap<>();

    private TextView tvUserName, tvUserRole, tvUserBranch, tvDate, tvNotify, tvAnnounce, todoEmpty;
    private TextView navZhichaLabel, navProfileLabel;
    /**
     * Fixed at four cards; any stat entries past the fourth are never shown.
     */
    private TextView[] statValues = new TextView[4];
    private GridLayout favGrid;
    private LinearLayout todoList, myDataGrid;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_home);
        token = getIntent().getStringExtra("token");

        tvUserName = findViewById(R.id.tvUserName);
        tvUserRole = findViewById(R.id.tvUserRole);
        tvUserBranch = findViewById(R.id.tvUserBranch);
        tvDate = findViewById(R.id.tvDate);
        tvNotify = findViewById(R.id.tvNotify);
        statValues[0] = findViewById(R.id.tvStatValue1);
        statValues[1] = findViewById(R.id.tvStatValue2);
        statValues[2] = findViewById(R.id.tvStatValue3);
        statValues[3] = findViewById(R.id.tvStatValue4);
        favGrid = findViewById(R.id.favGrid);
        tvAnnounce = findViewById(R.id.tvAnnounce);
        findViewById(R.id.announceBar).setOnClickListener(v -> showAnnouncement());

        todoList = findViewById(R.id.todoList);
        myDataGrid = findViewById(R.id.myDataGrid);
        todoEmpty = findViewById(R.id.todoEmpty);

        navZhichaLabel = findViewById(R.id.navZhichaLabel);
        navProfileLabel = findViewById(R.id.navProfileLabel);

        findViewById(R.id.tvManage).setOnClickListener(v -> openManage());
        findViewById(R.id.navHome).setOnClickListener(v -> reload());
        // admin is read when the tap happens, not when the listener is attached, so the
        // destination follows the latest loaded value.
        findViewById(R.id.navZhicha).setOnClickListener(v -> openChannel(admin ? "work" : "zhicha"));
        findViewById(R.id.navProfile).setOnClickListener(v -> openChannel(admin ? "move_apply" : "profile"));
        // Finishes this screen first and then starts MainActivity. The token field is not cleared
        // here.
        findViewById(R.id.navLogout).setOnClickListener(v -> {
            finish();
            startActivity(new Intent(HomeActivity.this, MainActivity.class));
        });

        reload();
    }

    private void reload() {
        Api.get("/api/workbench?token=" + token, (j, e) -> {
            // On any failure, every cached field and every view keeps its previous content; only a
            // toast is shown.
            if (e != null || j == null || !j.optBoolean("ok")) {
                Toast.makeText(this, "加载失败，请检查网络", Toast.LENGTH_SHORT).show();
                return;
            }
            // Every field is overwritten. A key missing from the response becomes null through
            // optJSONObject or optJSONArray, and each render step handles null for its own
            // section.
            admin = j.optBoolean("admin", false);
            user = j.optJSONObject("user");
            stat = j.optJSONArray("stat");
            favs = j.optJSONArray("favs");
            channels = j.optJSONArray("channels");
            favBadges = j.optJSONObject("fav_badges");
            announce = j.optJSONObject("announcement");
            todos = j.optJSONArray("todos");
            myData = j.optJSONArray("my_data");
            render();
        });
    }

    private void render() {
        if (user != null) {
            tvUserName.setText(user.optString("name", ""));
            tvUserRole.setText(user.optString("role_label", ""));
            String area = user.optString("area", "");
            String branch = user.optString("branch", "");
            // One of two fixed prefixes is chosen by whether area contains a marker substring, and
            // the branch is appended after a separator dot only when it is non-empty. For example,
            // an empty branch yields the prefix alone.
            String branchText = (area.contains("农村") ? "岳池农村" : "岳池城区")
                    + (branch.isEmpty() ? "" : "·" + branch);
            tvUserBranch.setText(branchText);
            tvDate.setText(user.optString("date", ""));
        }
        // 通知徽标：取第二项统计
        int notify = statNotify();
        if (notify > 0) {
            tvNotify.setText(String.valueOf(notify));
            tvNotify.setVisibility(View.VISIBLE);
        } else {
            tvNotify.setVisibility(View.GONE);
        }

        if (stat != null) {
            // The loop stops at the shorter of the card count and the stat length. A null entry
            // leaves that card's old text, and a missing value shows a dash.
            for (int i = 0; i < statValues.length && i < stat.length(); i++) {
                JSONObject s = stat.optJSONObject(i);
                if (s != null) statValues[i].setText(s.optString("value", "—"));
            }
        }

        // 底部导航标签随身份变化：管理员显示汇总/审批入口
        navZhichaLabel.setText(admin ? "今日汇总" : "我的质差");
        navProfileLabel.setText(admin ? "移机审批" : "我的信息");

        // 公告栏
        if (announce != null && !announce.optString("title", "").isEmpty()) {
            tvAnnounce.setText(announce.optString("title"));
        } else {
            tvAnnounce.setText("暂无公告");
        }

        renderTodos();
        renderMyData();
        renderFavs();
    }

    /**
     * Reads the value of stat entry index 1 as an integer. For example, "5" gives 5, while a
     * non-numeric value such as "5+" or a missing entry gives 0, which hides the badge.
     */
    private int statNotify() {
        if (stat == null || stat.length() < 2) return 0;
        JSONObject s = stat.optJSONObject(1);
        if (s == null) return 0;
        try { return Integer.parseInt(s.optString("value", "0")); } catch (Exception e) { return 0; }
    }

    private void renderFavs() {
        // Clearing first means channels dropped from the response no longer resolve to a label or
        // icon.
        labelMap.clear(); iconMap.clear();
        if (channels != null) {
            for (int i = 0; i < channels.length(); i++) {
                JSONObject c = channels.optJSONObject(i);
                if (c == null) continue;
                labelMap.put(c.optString("key"), c.optString("label"));
                iconMap.put(c.optString("key"), c.optString("icon", "•"));
            }
        }
        favGrid.removeAllViews();
        // With no favourites, a single tip view takes the place of the items.
        if (favs == null || favs.length() == 0) { addEmptyTip(); return; }
        for (int i = 0; i < favs.length(); i++) {
            String key = favs.optString(i);
            String label = labelMap.get(key);
            // Favourite keys with no matching channel are skipped silently. If every key is
            // skipped, the grid stays empty and no tip is shown.
            if (label == null) continue;
            String icon = iconMap.get(key);
            // The badge text is looked up per key; an absent key gives an empty string, which
            // hides the badge in addFavItem.
            String badge = favBadges != null ? favBadges.optString(key, "") : "";
            addFavItem(icon, label, key, badge);
        }
    }

    private void addFavItem(String icon, String label, final String key, String badgeText) {
        View item = getLayoutInflater().inflate(R.layout.item_fav, favGrid, false);
        ((TextView) item.findViewById(R.id.favIcon)).setText(icon);
        ((TextView) item.findViewById(R.id.favLabel)).setText(label);
        TextView badge = item.findViewById(R.id.favBadge);
        if (badgeText != null && !badgeText.isEmpty()) {
            badge.setText(badgeText);
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
        item.setOnClickListener(v -> openChannel(key));
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // A zero width combined with a column weight of 1 makes every cell share the grid's width
        // equally instead of sizing to its content.
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
        lp.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
        lp.width = 0;
        // These margins are raw pixels and are not converted through dp.
        lp.setMargins(4, 4, 4, 4);
        item.setLayoutParams(lp);
        favGrid.addView(item);
    }

    private void addEmptyTip() {
        TextView tip = new TextView(this);
        tip.setText("暂无常用通道 · 点「管理」添加");
        tip.setTextSize(13);
        tip.setTextColor(0xFF8A94A6);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(0, 40, 0, 40);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // Spans three columns with weight so that the single tip stretches across a row instead of
        // filling one cell.
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 3, 1f);
        tip.setLayoutParams(lp);
        favGrid.addView(tip);
    }

    private void renderTodos() {
        todoList.removeAllViews();
        // Rows are removed before this check, so an empty list also clears the rows from an
        // earlier load.
        if (todos == null || todos.length() == 0) {
            todoEmpty.setVisibility(View.VISIBLE);
            return;
        }
        todoEmpty.setVisibility(View.GONE);
        for (int i = 0; i < todos.length(); i++) {
            JSONObject t = todos.optJSONObject(i);
            if (t == null) continue;
            String key = t.optString("key", "");
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 7, 0, 7);
            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable background so that each row gives touch feedback.
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            row.setForeground(getDrawable(outValue.resourceId));

            TextView icon = new TextView(this);
            icon.setText(t.optString("icon", "•"));
            icon.setTextSize(14);
            icon.setPadding(0, 0, 8, 0);
            row.addView(icon);

            TextView text = new TextView(this);
            text.setText(t.optString("text", ""));
            text.setTextColor(0xFF33465C);
            text.setTextSize(13);
            // Zero width with weight 1 lets the text take all the remaining width, which pushes
            // the arrow to the right edge.
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            TextView arrow = new TextView(this);
            arrow.setText("›");
            arrow.setTextColor(0xFF8A94A6);
            arrow.setTextSize(14);
            row.addView(arrow);

            // Each row captures its own key. An empty key is still passed to openChannel.
            row.setOnClickListener(v -> openChannel(key));
            todoList.addView(row);
        }
    }

    private void renderMyData() {
        myDataGrid.removeAllViews();
        // Unlike the to-do list, a null list shows no empty placeholder; the cells are simply
        // cleared.
        if (myData == null) return;
        for (int i = 0; i < myData.length(); i++) {
            JSONObject d = myData.optJSONObject(i);
            if (d == null) continue;
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            TextView v = new TextView(this);
            v.setText(d.optString("value", "0"));
            v.setTextSize(16);
            v.setTypeface(null, android.graphics.Typeface.BOLD);
            v.setTextColor(0xFF0B3D91);
            cell.addView(v);
            TextView l = new TextView(this);
            l.setText(d.optString("label", ""));
            l.setTextSize(11);
            l.setTextColor(0xFF8A94A6);
            cell.addView(l);
            // Equal weights give every data cell the same width, whatever the number of entries.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(dp(2), dp(2), dp(2), dp(2));
            cell.setLayoutParams(lp);
            myDataGrid.addView(cell);
        }
    }

    /**
     * Rounds to the nearest pixel. For example, with a density of 2.75, dp(2) gives (int)(5.5 +
     * 0.5) = 6.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    private void showAnnouncement() {
        if (announce == null || announce.optString("title", "").isEmpty()) {
            Toast.makeText(this, "暂无公告", Toast.LENGTH_SHORT).show();
            return;
        }
        String date = announce.optString("date", "");
        // The title falls back to a default when absent, and the date is appended after a
        // separator only when non-empty.
        new AlertDialog.Builder(this)
                .setTitle(announce.optString("title", "公告") + (date.isEmpty() ? "" : " · " + date))
                .setMessage(announce.optString("content", ""))
                .setPositiveButton("知道了", null)
                .show();
    }

    private void openChannel(String key) {
        if (token == null) return;
        Intent it = new Intent(this, WebActivity.class);
        // The admin flag selects the server path. The token and channel key are appended to the
        // URL as they are.
        String path = admin ? "/app/admin_open?token=" : "/app/open?token=";
        it.putExtra("url", path + token + "&channel=" + key);
        // Falls back to a generic title when the key is not in the latest channels list, or before
        // any load has succeeded.
        String label = labelMap.get(key);
        it.putExtra("title", label != null ? label : "功能");
        startActivity(it);
    }

    private void openManage() {
        Intent it = new Intent(this, ManageFavsActivity.class);
        it.putExtra("token", token);
        // Launched for a result so that onActivityResult can refresh the dashboard after
        // favourites change.
        startActivityForResult(it, REQ_MANAGE);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only RESULT_OK triggers a reload; a cancelled manager screen leaves the current
        // dashboard as it is.
        if (req == REQ_MANAGE && res == RESULT_OK) reload();
    }
}
