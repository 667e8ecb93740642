/*
 * Lets the user choose which modules appear as home favourites, and in what order, from a module
 * list picked by role. load fetches the saved keys, drops any key not in allModules and falls back
 * to the role defaults. render then rebuilds both grids from favs. Tapping a tile moves its key
 * between the two grids and enables saving. save posts the ordered list, stores the confirmed list
 * in ZWData.favs and finishes with RESULT_OK.
 */
package cn.taldetix.zhuangwei;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** "应用管理": 已添加(点击移除) + 可添加(点击加入). Saved to server via /api/home_favs and
 *  stored in ZWData.favs on success. */
public class ManageFavsActivity extends AppCompatActivity {
    // all selectable modules: {key, label}
    private static final String[][] MODULES_ZW = {
        {"fill","今日业务填报"},{"spare","备机领取"},{"myrecords","填报清单明细"},{"recovery","终端回收"},
        {"after_sale","寄售后激活"},{"safety","安全隐患上报"},{"move_apply","同网格移机"},
        {"material","材料领用"},{"router","路由器领取"},{"docsign","文件签阅"},{"performance","绩效沟通"} };
    /**
     * Several keys also appear in MODULES_ZW with different labels, so labelOf must read whichever
     * array onCreate selected.
     */
    private static final String[][] MODULES_ADMIN = {
        {"work","今日填报汇总"},{"performance","绩效沟通"},{"safety","安全隐患审批"},{"recovery","终端回收审批"},
        {"spare","备机审批出库"},{"after_sale","售后激活审批"},{"move_apply","移机结算审批"},
        {"material","材料领用审批"},{"router","路由器领取审批"},{"survey","问卷调查汇总"},{"fupan","每日复盘"} };
    private static final String[] DEFAULT_FAVS_ZW = {"fill","spare","recovery","move_apply","material","safety"};
    /**
     * Keys missing from MODULES_ADMIN, such as work_weekly, are dropped by the hasModule filter in
     * load and never shown.
     */
    private static final String[] DEFAULT_FAVS_ADMIN = {"work","work_weekly","fupan","performance","safety","recovery","spare","move_apply","material"};

    /**
     * Both are chosen once from ZWData.admin in onCreate, and hasModule, labelOf and renderAdd
     * read them.
     */
    private String[][] allModules;
    private String[] defaultFavs;
    /**
     * List order is both the tile order in mineGrid and the order sent by save; new additions go
     * to the end.
     */
    private final List<String> favs = new ArrayList<>();   // "已添加"（有序）
    private GridLayout mineGrid, addGrid;
    private TextView btnSave;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_manage);
        // Must run before load, because load's callback calls hasModule, which reads allModules.
        allModules = ZWData.admin ? MODULES_ADMIN : MODULES_ZW;
        defaultFavs = ZWData.admin ? DEFAULT_FAVS_ADMIN : DEFAULT_FAVS_ZW;
        ((TextView) findViewById(R.id.manageTitle)).setText("应用管理");
        mineGrid = findViewById(R.id.mineGrid);
        addGrid = findViewById(R.id.addGrid);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(v -> save());
        load();
    }

    private void load() {
        Api.get("/api/home_favs?token=" + ZWData.token, (o, e) -> {
            favs.clear();
            // Any failure (an error, a null reply or ok not true) shows the role defaults instead
            // of an empty grid.
            if (e != null || o == null || !o.optBoolean("ok")) {
                for (String d : defaultFavs) if (hasModule(d)) favs.add(d);   // fallback to role default
                render(); return;
            }
            JSONArray arr = o.optJSONArray("favs");
            // A missing array skips the loop; empty strings and keys unknown to this role are
            // skipped one by one.
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                String k = arr.optString(i);
                if (k != null && !k.isEmpty() && hasModule(k)) favs.add(k);
            }
            // If the server list is empty or fully filtered out, the defaults are used, so a saved
            // empty list reloads as the defaults.
            if (favs.isEmpty()) for (String d : defaultFavs) if (hasModule(d)) favs.add(d);
            render();
        });
    }

    private boolean hasModule(String k) {
        for (String[] m : allModules) if (m[0].equals(k)) return true;
        return false;
    }
    /**
     * Returns the key itself when no module matches.
     */
    private String labelOf(String k) {
        for (String[] m : allModules) if (m[0].equals(k)) return m[1];
        return k;
    }

    private void render() { renderMine(); renderAdd(); }

    private void renderMine() {
        mineGrid.removeAllViews();
        for (String k : favs) {
            // The String argument selects List.remove(Object), so the first equal key is removed,
            // not an index; render then puts the tile back in addGrid.
            View t = AppIcon.manageTile(this, k, labelOf(k), true, 42, v -> { favs.remove(k); render(); markDirty(); });
            // Width 0 with column weight 1 makes the columns share the row width equally.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(); lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED,1,1f);
            lp.width = 0; lp.setMargins(dp(2),dp(4),dp(2),dp(4)); t.setLayoutParams(lp);
            mineGrid.addView(t);
        }
    }

    private void renderAdd() {
        addGrid.removeAllViews();
        for (String[] m : allModules) {
            // Skipping added keys keeps each key in exactly one grid.
            if (favs.contains(m[0])) continue;
            View t = AppIcon.manageTile(this, m[0], m[1], false, 42, v -> { favs.add(m[0]); render(); markDirty(); });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(); lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED,1,1f);
            lp.width = 0; lp.setMargins(dp(2),dp(4),dp(2),dp(4)); t.setLayoutParams(lp);
            addGrid.addView(t);
        }
        // With no tiles left, a centred hint fills the otherwise empty grid.
        if (addGrid.getChildCount() == 0) {
            TextView tip = new TextView(this); tip.setText("全部应用已在常用中"); tip.setTextColor(0xFFAAB4C4); tip.setTextSize(13); tip.setGravity(Gravity.CENTER);
            tip.setPadding(0,dp(16),0,dp(16)); addGrid.addView(tip);
        }
    }

    private void markDirty() { btnSave.setEnabled(true); }

    private void save() {
        JSONObject b = new JSONObject();
        // JSONObject.put declares JSONException, which is swallowed here.
        try { b.put("token", ZWData.token); JSONArray a = new JSONArray(); for (String k : favs) a.put(k); b.put("favs", a); } catch (Exception ignored) {}
        Api.post("/api/home_favs", b, (o, e) -> {
            // On failure the activity stays open with favs unchanged, so the user can press save
            // again.
            boolean ok = (o != null && o.optBoolean("ok"));
            Toast.makeText(this, ok ? "已保存" : "保存失败，请重试", Toast.LENGTH_SHORT).show();
            if (ok) {
                // store the saved list in ZWData.favs, then close
                JSONArray a = o.optJSONArray("favs");
                // Prefers the list echoed by the server and rebuilds it from local favs when the
                // reply has none.
                if (a == null) { a = new JSONArray(); for (String k : favs) a.put(k); }
                ZWData.favs = a;
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Rounds to the nearest pixel, e.g. 4dp at density 2.75 gives 11.5 and then 11.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+.5f); }
}
