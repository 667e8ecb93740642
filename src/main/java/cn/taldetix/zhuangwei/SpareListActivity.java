/*
 * Shows one kind of team spare-part list, chosen by the Intent extra "type", as a scrollable
 * column of white cards under a 48dp top bar with a back arrow, a title and a row count. onCreate
 * builds the whole view tree in code, keeps the list container and the count label in fields, and
 * then calls load. load fetches rows for the current type and rebuilds the list. rowOf picks which
 * JSON fields to show from the same type field, so the title, the request and the card layout
 * always agree. If the request fails, a tappable error row calls load again.
 */
package cn.taldetix.zhuangwei;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班组备料清单详情：轻量原生列表页，顶部渐变标题栏 + 返回键 + 计数；中部白卡片列表。
 * 数据：GET /api/admin/spare_lists(token,type) → {ok,rows}。
 * 列随 type：stock=库存 / pending=待出库申请 / personal=个人领用库存 / direct=实物直录。
 */
public class SpareListActivity extends AppCompatActivity {
    /**
     * The initial value is replaced in onCreate by the Intent extra, or by "stock" again when that
     * extra is missing or empty.
     */
    private String type = "stock";  // Intent 传进来 stock/pending/personal/direct
    private LinearLayout listBox;
    private TextView countBar;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        type = getIntent().getStringExtra("type");
        // getStringExtra returns null when the extra is absent. The switch in titleOf would throw
        // on a null string, so the value is reset to "stock" before the title is built.
        if (type == null || type.isEmpty()) type = "stock";

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF5F6F8);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // 顶部渐变栏 + 右上角显示计数
        LinearLayout topBar = new LinearLayout(this); topBar.setOrientation(LinearLayout.HORIZONTAL); topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundResource(R.drawable.topbar_gradient);
        // dp(48) converts density-independent units to pixels. At density 3.0 it gives 48*3.0+0.5
        // = 144.5, which truncates to 144.
        topBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        root.addView(topBar);

        TextView back = new TextView(this); back.setText("‹"); back.setTextColor(0xFFFFFFFF); back.setTextSize(22f);
        back.setGravity(Gravity.CENTER); back.setPadding(dp(10), 0, dp(6), 0);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(30), dp(30)); blp.leftMargin = dp(4);
        back.setLayoutParams(blp); back.setOnClickListener(v -> finish()); topBar.addView(back);

        TextView title = new TextView(this); title.setText(titleOf(type));
        title.setTextColor(0xFFFFFFFF); title.setTextSize(17f); title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        topBar.addView(title, tlp);

        countBar = new TextView(this); countBar.setText("");
        countBar.setTextColor(0xF2FFFFFF); countBar.setTextSize(13f); countBar.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); clp.rightMargin = dp(14);
        countBar.setLayoutParams(clp); topBar.addView(countBar);

        // 卡片列表滚动区
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.setVerticalScrollBarEnabled(false); sv.setBackgroundColor(0xFFF5F6F8);
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL); listBox.setPadding(dp(12), dp(10), dp(12), dp(14));
        sv.addView(listBox);
        // The height is 0 with weight 1, so the scroll area takes all the height left under the
        // fixed bar. setFillViewport lets a short loading or empty row stretch to the visible
        // height instead of collapsing.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        load();
    }

    /**
     * Maps a known type to its page title. Any other string falls through to the generic title,
     * and rowOf then lays that type out like "pending".
     */
    private String titleOf(String t) {
        switch (t) {
            case "direct": return "实物直录";
            case "pending": return "待出库申请";
            case "stock": return "班组库存";
            case "personal": return "个人领用库存";
            default: return "库存明细";
        }
    }

    /**
     * Every call, including a retry from the error row, first clears the list and shows a loading
     * row. The reply replaces that row, so results from one call never pile up on an earlier list.
     */
    private void load() {
        listBox.removeAllViews();
        listBox.addView(loadingRow("加载中…"));
        Api.get("/api/admin/spare_lists?token=" + ZWData.token + "&type=" + type, new Api.Callback() {
            @Override public void onResult(JSONObject data, Exception err) {
                runOnUiThread(() -> {
                    // Once the page is closing, the reply is dropped instead of changing views
                    // that are going away.
                    if (isFinishing()) return;
                    listBox.removeAllViews();
                    // 失败或返回 null 时显示错误行，点击可重试
                    if (err != null || data == null || !data.optBoolean("ok")) {
                        // A server reply with ok false shows its own "msg", or "加载失败" if it has
                        // none. A null reply shows the network-error text.
                        String msg = data != null ? data.optString("msg", "加载失败") : "网络错误";
                        TextView er = emptyRow(msg); er.setClickable(true);
                        er.setOnClickListener(v -> load()); // 点击重试
                        listBox.addView(er); return;
                    }
                    JSONArray rows = data.optJSONArray("rows");
                    int n = rows == null ? 0 : rows.length();
                    // The label reads, for example, "7 台" for seven rows and is blank when there
                    // are none.
                    countBar.setText(n > 0 ? n + " 台" : "");
                    if (n == 0) {
                        listBox.addView(emptyRow("暂无明细")); return;
                    }
                    for (int i = 0; i < n; i++) {
                        JSONObject o = rows.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, but the card number still
                        // uses the array position. So with a bad entry at index 1, the cards read
                        // #1 and #3.
                        if (o != null) listBox.addView(rowOf(o, i + 1));
                    }
                });
            }
        });
    }

    /** 一行卡片·按 type 取对应字段（字段缺失 optString 回空不崩） */
    private View rowOf(JSONObject o, int idx) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(dp(10)); bg.setStroke(dp(1), 0xFFE4EDF6);
        card.setBackground(bg);
        card.setPadding(dp(12), dp(9), dp(12), dp(9));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); clp.bottomMargin = dp(8);
        card.setLayoutParams(clp);

        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(this); titleView.setTextColor(0xFF16324E); titleView.setTextSize(14f); titleView.setTypeface(null, Typeface.BOLD); titleView.setSingleLine(true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        TextView timeView = new TextView(this); timeView.setTextColor(0xFFAAB6C4); timeView.setTextSize(11f);
        top.addView(titleView, titleLp); top.addView(timeView); card.addView(top);

        TextView detailView = new TextView(this); detailView.setTextColor(0xFF54657C); detailView.setTextSize(12.5f); detailView.setPadding(0, dp(3), 0, 0);
        card.addView(detailView);

        // Only stock cards show the device type as the title. The other types show the person and
        // branch instead, with different time fields.
        if ("stock".equals(type)) {
            titleView.setText("#" + idx + " " + o.optString("otype", "—"));
            timeView.setText(o.optString("in_time", ""));
            String serial = o.optString("serial", ""), batch = o.optString("batch", "");
            detailView.setText("串码 " + serial + (batch.isEmpty() ? "" : " · 批次 " + batch));
        } else if ("personal".equals(type) || "direct".equals(type)) {
            titleView.setText("#" + idx + " " + o.optString("name", "—") + " · " + o.optString("branch", ""));
            timeView.setText(o.optString("picked_at", ""));
            // The "（直录）" tag appears only when the row's "direct" flag is true, whichever of the
            // two types is shown.
            String dTag = o.optBoolean("direct", false) ? "（直录）" : "";
            detailView.setText(o.optString("otype", "") + dTag + " · 串码 " + o.optString("serial", ""));
        } else { // pending 及其他
            titleView.setText("#" + idx + " " + o.optString("name", "—") + " · " + o.optString("branch", ""));
            timeView.setText(o.optString("apply_at", ""));
            // quantity defaults to 1 in both places it is read. For example, quantity 3, out_count
            // 1 and cand_n 5 give "×3 · 已出 1/3 · 库存可匹配 5 台".
            detailView.setText("想领 " + o.optString("want_type", "") + " ×" + o.optInt("quantity", 1)
                + " · 已出 " + o.optInt("out_count", 0) + "/" + o.optInt("quantity", 1)
                + " · 库存可匹配 " + o.optInt("cand_n", 0) + " 台");
            // 申请备注：非空时追加一行
            String remark = o.optString("remark", "");
            if (remark != null && !remark.isEmpty()) {
                TextView remarkView = new TextView(this);
                remarkView.setText("备注：" + remark); remarkView.setTextColor(0xFFAAB6C4); remarkView.setTextSize(11f); remarkView.setPadding(0, dp(2), 0, 0);
                card.addView(remarkView);
            }
        }
        return card;
    }

    /**
     * Loading rows use 20dp padding and 12sp text. Empty and error rows use 40dp and 13sp.
     */
    private TextView loadingRow(String msg) {
        TextView tv = new TextView(this); tv.setText(msg); tv.setTextColor(0xFFAAB6C4); tv.setTextSize(12f);
        tv.setGravity(Gravity.CENTER); tv.setPadding(0, dp(20), 0, dp(20));
        return tv;
    }
    private TextView emptyRow(String msg) {
        TextView tv = new TextView(this); tv.setText(msg); tv.setTextColor(0xFFAAB6C4); tv.setTextSize(13f);
        tv.setGravity(Gravity.CENTER); tv.setPadding(0, dp(40), 0, dp(40));
        return tv;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10dp at density
     * 2.75 gives 28 pixels.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
