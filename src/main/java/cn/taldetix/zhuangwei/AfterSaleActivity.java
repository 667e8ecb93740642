/*
 * Builds, in code, an admin screen that approves after-sale terminal registrations and moves them
 * through stages: pending approval, waiting to pack in the open batch, shipped to after-sale, sent
 * back to the team, then picked up. The activity keeps one current view key and a set of checked
 * record ids. Switching views clears the selection, restyles the tabs, rebuilds the open-batch
 * card and the bottom action bar, then fetches that view's list. A separate stats request fills
 * the monthly counters, two tab counts and the open batch id. Every write goes through Poster,
 * whose success clears the selection and reloads both stats and the current list.
 */
package cn.taldetix.zhuangwei;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 售后激活审批 · 管理端
 *
 * 流转：待审批 → 待打包(归入开放批次) → 已邮寄售后 → 已寄回班组 列表，
 * 整批邮寄 / 批次备注 / 查看批次明细、勾选批量操作。
 *
 * 可选 extra "area"(city/rural) 限定区域查看。
 *
 * 接口：GET  /api/admin/after_sale?view=&bid=&area=    （view 含 work=统计）
 * POST /api/admin/after_sale/action  action=approve|approve_all|reject|ship|ship_batch|back|mark_pick|edit_batch
 */
public class AfterSaleActivity extends AppCompatActivity {

    /**
     * Must match one of the TABS keys for tab styling to work. loadView drops any reply whose view
     * no longer equals this value.
     */
    private String curView = "pending"; // pending/approved/shipped/back/batches
    /**
     * Holds the ids of ticked records, and a second tick of the same id keeps one copy. It is
     * cleared on every view switch and after every successful action, and it is sent as the ids
     * array for bulk actions.
     */
    private final Set<String> checked = new HashSet<>();
    /**
     * Taken from the last stats reply. It is empty when that reply had no open_batch object, and
     * an empty value hides the open-batch card.
     */
    private String openBatchId = "";
    /**
     * Shown on the open-batch card and in the whole-batch shipping confirmation.
     */
    private int openPendingN = 0;
    private String area = "";          // city / rural；空=不限
    /**
     * TABS and TAB_LABELS are parallel arrays that also line up with tabViews. loadStats writes
     * counts into tabViews[0] and [1], so the first two keys must stay pending and approved.
     */
    private static final String[] TABS =
            {"pending", "approved", "shipped", "back", "batches"};
    private static final String[] TAB_LABELS =
            {"待审批", "待打包", "已邮寄", "已寄回", "批次"};

    /**
     * Created once in onCreate and refilled later: listBox holds the current list, openBatchBox
     * the open-batch card, and actionBar the bulk buttons.
     */
    private LinearLayout listBox, openBatchBox, actionBar, tabBar;
    private TextView[] tabViews;
    /**
     * These are the number views returned by statCard, not whole cards; loadStats writes the
     * monthly counts into them.
     */
    private TextView statPending, statApproved, statShipped, statBack, statTotal, statTitle;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The area is read before any view is built, because the title suffix and every request
        // URL depend on it. Replacing a missing extra with an empty string lets later isEmpty
        // calls work on a real string.
        area = getIntent().getStringExtra("area");
        if (area == null) area = "";

        // The page sits in one ScrollView with fillViewport set, so short content still stretches
        // to the full screen height.
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(10), dp(12), dp(24));
        sv.addView(root);
        setContentView(sv);

        LinearLayout hdr = new LinearLayout(this); hdr.setOrientation(LinearLayout.HORIZONTAL); hdr.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this); back.setText("←"); back.setTextColor(0xFF1E90FF); back.setTextSize(20); back.setPadding(0,0,dp(14),0);
        back.setOnClickListener(v -> finish()); hdr.addView(back);
        TextView t = new TextView(this); t.setText("售后激活审批" + areaTitleSuffix()); t.setTextColor(0xFF1A1A1A); t.setTextSize(18); t.setTypeface(null, Typeface.BOLD);
        hdr.addView(t); root.addView(hdr);

        root.addView(hintLabel("流转：待审批 → 待打包(归入批次) → 邮寄售后 → 寄回班组 → 领取；勾选卡片后用底部按钮操作"));

        // 当月统计卡（点对应标签直接切到该流转视图；「当月总」切到批次视图）
        statTitle = new TextView(this); statTitle.setText("—"); statTitle.setTextColor(0xFF16324E);
        statTitle.setTextSize(13.5f); statTitle.setTypeface(null, Typeface.BOLD); statTitle.setPadding(dp(2),dp(10),dp(2),dp(4)); root.addView(statTitle);
        LinearLayout statRow = new LinearLayout(this); statRow.setOrientation(LinearLayout.HORIZONTAL);
        // Each counter card switches to its matching flow view; the monthly total card opens the
        // batch list instead.
        statPending  = statCard(statRow, "待审批", 0xFFE67E22, () -> switchView("pending"));
        statApproved = statCard(statRow, "待打包", 0xFF1E90FF, () -> switchView("approved"));
        statShipped  = statCard(statRow, "已邮寄", 0xFF6A1B9A, () -> switchView("shipped"));
        statBack     = statCard(statRow, "已寄回", 0xFF0E9F6E, () -> switchView("back"));
        statTotal    = statCard(statRow, "当月总", 0xFF16324E, () -> switchView("batches"));
        root.addView(statRow);

        // 流转 Tab
        tabBar = new LinearLayout(this); tabBar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); tp.topMargin = dp(8); tabBar.setLayoutParams(tp);
        tabViews = new TextView[TABS.length];
        for (int i = 0; i < TABS.length; i++) {
            tabViews[i] = tabBtn(TAB_LABELS[i] + " ·");
            // The index is copied into a final local so each click lambda keeps its own tab index
            // rather than the changing loop variable.
            final int idx = i;
            tabViews[i].setOnClickListener(v -> switchView(TABS[idx]));
            tabBar.addView(tabViews[i]);
        }
        root.addView(tabBar);

        // 当前开放批次卡（仅待打包视图显示）
        openBatchBox = new LinearLayout(this); openBatchBox.setOrientation(LinearLayout.VERTICAL);
        // Added empty; renderOpenBatchCard fills it only while the approved view is showing and an
        // open batch id is known.
        root.addView(openBatchBox);

        // 列表
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.addView(hintLabel("加载中..."));
        root.addView(listBox);

        // 底部批量操作条
        actionBar = new LinearLayout(this); actionBar.setOrientation(LinearLayout.HORIZONTAL);
        actionBar.setGravity(Gravity.CENTER_VERTICAL); actionBar.setPadding(0, dp(10), 0, 0);
        root.addView(actionBar);

        // switchView styles the tabs and starts the first list load. The open-batch card stays
        // empty until loadStats returns an id and calls renderOpenBatchCard again.
        switchView("pending");
        loadStats();
    }

    /**
     * Only the exact values city and rural give a suffix; an empty area or any other value gives
     * none.
     */
    private String areaTitleSuffix() {
        if ("city".equals(area)) return "（岳池城区）";
        if ("rural".equals(area)) return "（岳池农村）";
        return "";
    }
    /** area 非空时附带 &area= 参数，否则为空 */
    private String areaParam() { return area.isEmpty() ? "" : "&area=" + area; }

    // ---------- 数据加载 ----------
    private void loadStats() {
        // Asks for view=work, which this code reads as the stats reply carrying stats, sel_month,
        // open_batch and the tab counts.
        Api.get("/api/admin/after_sale?token=" + ZWData.token + "&view=work" + areaParam(), new Api.Callback() {
            @Override public void onResult(JSONObject d, Exception e) {
                // Runs the view updates on the main thread, whichever thread delivers the reply.
                runOnUiThread(() -> {
                    // A null or not-ok reply leaves the previous counters, tab labels and open
                    // batch unchanged, and shows no message.
                    if (d == null || !d.optBoolean("ok")) return;
                    JSONObject s = d.optJSONObject("stats");
                    // A key missing from stats shows 0 through the optInt default.
                    if (s != null) {
                        statTitle.setText("📊 " + d.optString("sel_month", "") + " 台账总览（当月）");
                        statPending.setText(String.valueOf(s.optInt("待审批", 0)));
                        statApproved.setText(String.valueOf(s.optInt("待打包", 0)));
                        statShipped.setText(String.valueOf(s.optInt("已邮寄售后", 0)));
                        statBack.setText(String.valueOf(s.optInt("已寄回班组", 0)));
                        statTotal.setText(String.valueOf(s.optInt("总", 0)));
                    }
                    JSONObject ob = d.optJSONObject("open_batch");
                    // Reset to empty when open_batch is absent, so a closed batch's card
                    // disappears on the next render.
                    openBatchId = ob != null ? ob.optString("id", "") : "";
                    openPendingN = d.optInt("open_pending", 0);
                    int pendN = d.optInt("pending_approve", 0);
                    int rejN  = d.optInt("rejected_n", 0);
                    // For example, pending_approve 5 and rejected_n 2 give the label 待审批 ·5(2退).
                    // With rejected_n 0 the bracket is left out.
                    tabViews[0].setText("待审批 ·" + pendN + (rejN > 0 ? "(" + rejN + "退)" : ""));
                    tabViews[1].setText("待打包 ·" + d.optInt("open_pending", 0));
                    // Redrawn here because openBatchId and openPendingN may have just changed; the
                    // card still appears only in the approved view.
                    renderOpenBatchCard();
                });
            }
        });
    }

    /**
     * A non-empty bidOverride adds a bid parameter. switchView and Poster pass null, and the retry
     * row passes back whatever the failed call used.
     */
    private void loadView(final String view, final String bidOverride) {
        String url = "/api/admin/after_sale?token=" + ZWData.token + "&view=" + view + areaParam();
        if (bidOverride != null && !bidOverride.isEmpty()) url += "&bid=" + bidOverride;
        // The old list is replaced by a loading hint at once, before the reply arrives.
        listBox.removeAllViews(); listBox.addView(hintLabel("加载中..."));
        Api.get(url, new Api.Callback() {
            @Override public void onResult(JSONObject d, Exception e) {
                runOnUiThread(() -> {
                    // A reply for a view the user has already left is dropped.
                    if (!view.equals(curView)) return;
                    listBox.removeAllViews();
                    if (d == null || !d.optBoolean("ok")) {
                        // A not-ok reply shows the server's msg or a load-failed fallback. A null
                        // reply shows network-error retry text. Tapping that row reruns the same
                        // load.
                        String msg = d != null ? d.optString("msg", "加载失败") : "网络错误，点击重试";
                        listBox.addView(emptyRow(msg, v -> loadView(view, bidOverride)));
                        return;
                    }
                    // The batch list has its own renderer and returns before syncActionBar;
                    // switchView has already built that view's single back button.
                    if ("batches".equals(view)) { renderBatches(d.optJSONArray("batches")); return; }
                    JSONArray rows = d.optJSONArray("rows");
                    // A missing rows array counts as zero records.
                    int n = rows == null ? 0 : rows.length();
                    String hint = null;
                    // Only the four flow views get a count hint above the list.
                    if ("pending".equals(view)) hint = "待审批 " + n + " 台（勾选后审批/退回；串码不足8位会标注提醒）";
                    else if ("approved".equals(view)) hint = "待打包 " + n + " 台";
                    else if ("shipped".equals(view)) hint = "已邮寄售后 " + n + " 台";
                    else if ("back".equals(view)) hint = "已寄回班组 " + n + " 台（供备机出库使用）";
                    if (hint != null) listBox.addView(hintLabel(hint));
                    // The bar is rebuilt for an empty list too, so a bulk action that emptied it
                    // leaves no old count.
                    if (n == 0) { listBox.addView(emptyRow(viewHint(view), null)); syncActionBar(); return; }
                    // Null entries are skipped, but they still count in n, so the hint can show
                    // more records than the cards drawn.
                    for (int i = 0; i < n; i++) {
                        JSONObject r = rows.optJSONObject(i);
                        if (r != null) listBox.addView(recCard(r, view));
                    }
                    // Rebuilds the bar so its button counts match the checked set after the cards
                    // are drawn.
                    syncActionBar();
                });
            }
        });
    }

    /**
     * Gives the empty-list text for each flow view; any other key gets the generic text.
     */
    private String viewHint(String v) {
        switch (v) {
            case "pending":  return "暂无待审批登记";
            case "approved": return "暂无待打包终端";
            case "shipped":  return "暂无邮寄中终端";
            case "back":     return "暂无寄回班组终端";
            default:         return "暂无数据";
        }
    }

    // ---------- 卡片 ----------
    private void renderOpenBatchCard() {
        // Clears first so repeated calls never stack cards. It then draws only when the approved
        // view is current and an open batch id is known.
        openBatchBox.removeAllViews();
        if (!"approved".equals(curView) || openBatchId.isEmpty()) return;
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.card_sched); c.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = dp(8); p.bottomMargin = dp(4);
        c.setLayoutParams(p);
        TextView t = new TextView(this); t.setText("📦 当前开放批次：" + openBatchId); t.setTextColor(0xFF1E90FF);
        t.setTextSize(14); t.setTypeface(null, Typeface.BOLD); c.addView(t);
        TextView sub = new TextView(this); sub.setText("待打包 " + openPendingN + " 台 · 审批通过的终端自动归入本批次；全部寄出后自动关闭开新批");
        sub.setTextColor(0xFF8A94A6); sub.setTextSize(11.5f); sub.setPadding(0, dp(3), 0, 0); c.addView(sub);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.RIGHT);
        row.setPadding(0, dp(8), 0, 0);
        // Opens the editor with an empty name and remark, because this screen holds neither value
        // for the open batch.
        TextView note = smallBtn("批次备注", 0xFF6A1B9A); note.setOnClickListener(v -> editBatchDialog(openBatchId, "", "")); row.addView(note);
        // The lambda reads openBatchId and openPendingN when tapped, so it uses the values from
        // the latest stats reply.
        TextView ship = smallBtn("🚚 整批邮寄", 0xFF1E90FF); ship.setOnClickListener(v -> confirmShipBatch(openBatchId, openPendingN)); row.addView(ship);
        c.addView(row); openBatchBox.addView(c);
    }

    /**
     * Appends to listBox, which loadView has already cleared. Null entries are skipped.
     */
    private void renderBatches(JSONArray arr) {
        int n = arr == null ? 0 : arr.length();
        if (n == 0) { listBox.addView(emptyRow("暂无批次记录", null)); return; }
        for (int i = 0; i < n; i++) {
            JSONObject b = arr.optJSONObject(i); if (b == null) continue;
            LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
            c.setBackgroundResource(R.drawable.card_sched); c.setPadding(dp(12), dp(10), dp(12), dp(10));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin = dp(8);
            c.setLayoutParams(p);
            LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
            TextView id = new TextView(this); id.setText(b.optString("id", "")); id.setTextColor(0xFF17325F);
            id.setTextSize(13.5f); id.setTypeface(null, Typeface.BOLD); head.addView(id);
            String st = b.optString("status", "");
            TextView badge = new TextView(this); badge.setText(st); badge.setTextSize(11f);
            GradientDrawable bg = new GradientDrawable();
            // The status 开放 gets a blue badge; every other status gets the green style.
            if ("开放".equals(st)) { badge.setTextColor(0xFF1E90FF); bg.setColor(0xFFE8F0FE); }
            else               { badge.setTextColor(0xFF1A7A44); bg.setColor(0xFFE8F8F0); }
            bg.setCornerRadius(dp(9)); badge.setBackground(bg); badge.setPadding(dp(9), dp(2), dp(9), dp(2));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); bp.leftMargin = dp(8); head.addView(badge, bp);
            c.addView(head);
            TextView sub = new TextView(this);
            String ship = b.optString("shipped_at", "");
            // Summary line showing the total, the count returned to the team and the count picked
            // up. When shipped_at is non-empty, its first ten characters follow.
            sub.setText("共 " + b.optInt("n", 0) + " 台 · 回班组 " + b.optInt("back_n", 0)
                    + " · 已领取 " + b.optInt("done_n", 0) + " 台"
                    + (ship.isEmpty() ? "" : " · 寄出 " + ship.substring(0, 10)));
            sub.setTextColor(0xFF8A94A6); sub.setTextSize(12); sub.setPadding(0, dp(3), 0, 0); c.addView(sub);
            // The remark row is added only when the remark is non-empty.
            if (!b.optString("remark", "").isEmpty()) {
                TextView rm = new TextView(this); rm.setText("备注：" + b.optString("remark", ""));
                rm.setTextColor(0xFF8A94A6); rm.setTextSize(11.5f); rm.setPadding(0, dp(3), 0, 0); c.addView(rm);
            }
            // 查看批次明细
            TextView detail = new TextView(this); detail.setText("查看批次明细 ›");
            detail.setTextColor(0xFF1677FF); detail.setTextSize(12); detail.setTypeface(null, Typeface.BOLD);
            detail.setPadding(0, dp(5), 0, 0); detail.setClickable(true);
            // The id is captured per iteration, so each detail link opens its own batch.
            final String batchId = b.optString("id", "");
            detail.setOnClickListener(v -> showBatchDetail(batchId));
            c.addView(detail);
            listBox.addView(c);
        }
    }

    /**
     * The view decides which timestamp the card shows. The checkbox ties the card to the shared
     * checked set.
     */
    private View recCard(final JSONObject r, final String view) {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.card_sched); c.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin = dp(8);
        c.setLayoutParams(p);
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        // The record id is the key in the checked set. The checkbox starts from the set, so a card
        // that is rebuilt keeps its tick.
        final String tid = r.optString("id", "");
        CheckBox cb = new CheckBox(this); cb.setChecked(checked.contains(tid));
        // Each toggle updates the set and rebuilds the bar, so the counts in the button labels
        // follow the selection.
        cb.setOnCheckedChangeListener((b, on) -> { if (on) checked.add(tid); else checked.remove(tid); syncActionBar(); });
        top.addView(cb);
        TextView name = new TextView(this); name.setText(r.optString("name", "")); name.setTextColor(0xFF1A1A1A);
        name.setTextSize(14.5f); name.setTypeface(null, Typeface.BOLD); top.addView(name);
        TextView branch = new TextView(this); branch.setText("  " + r.optString("branch", "")); branch.setTextColor(0xFF8A94A6); branch.setTextSize(12); top.addView(branch);
        c.addView(top);
        TextView type = new TextView(this); type.setText(r.optString("ttype", "") + " · 串码 " + r.optString("serial", ""));
        type.setTextColor(0xFF17325F); type.setTextSize(13); type.setTypeface(null, Typeface.BOLD); type.setPadding(0, dp(3), 0, 0); c.addView(type);
        LinearLayout mid = new LinearLayout(this); mid.setOrientation(LinearLayout.HORIZONTAL); mid.setGravity(Gravity.CENTER_VERTICAL);
        // pending shows created_at, shipped shows shipped_at, back shows sent_back_at, and any
        // other view, such as approved, shows handover_time.
        String t = "pending".equals(view) ? r.optString("created_at", "")
                : ("shipped".equals(view) ? r.optString("shipped_at", "")
                : ("back".equals(view) ? r.optString("sent_back_at", "") : r.optString("handover_time", "")));
        // The batch suffix appears only when batch_id is non-empty.
        TextView when = new TextView(this); when.setText(t + (r.optString("batch_id", "").isEmpty() ? "" : " · 批次 " + r.optString("batch_id", "")));
        when.setTextColor(0xFF8A94A6); when.setTextSize(11.5f);
        // Zero width with weight 1 gives the time text all leftover width, which pushes the pills
        // to the right end.
        mid.addView(when, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (r.optBoolean("suspect")) mid.addView(pill("串码疑似不完整", 0xFFD9534F, 0xFFFDECEA));
        if (r.optBoolean("returned")) mid.addView(pill("已退回重填", 0xFFE67E22, 0xFFFFF4E3));
        c.addView(mid);
        // The reason is shown only when the returned flag is set and the reason text is non-empty.
        if (r.optBoolean("returned") && !r.optString("return_reason", "").isEmpty()) {
            TextView rr = new TextView(this); rr.setText("退回原因：" + r.optString("return_reason", ""));
            rr.setTextColor(0xFFE67E22); rr.setTextSize(11.5f); rr.setPadding(0, dp(2), 0, 0); c.addView(rr);
        }
        if (!r.optString("remark", "").isEmpty()) {
            TextView rm = new TextView(this); rm.setText("备注：" + r.optString("remark", ""));
            rm.setTextColor(0xFF8A94A6); rm.setTextSize(11.5f); rm.setPadding(0, dp(2), 0, 0); c.addView(rm);
        }
        return c;
    }

    /**
     * Rounded label with text colour fg on fill bg. Its left margin separates it from the view
     * before it.
     */
    private TextView pill(String text, int fg, int bg) {
        TextView t = new TextView(this); t.setText(text); t.setTextColor(fg); t.setTextSize(10.5f);
        t.setTypeface(null, Typeface.BOLD);
        GradientDrawable b = new GradientDrawable(); b.setColor(bg); b.setCornerRadius(dp(9));
        t.setBackground(b); t.setPadding(dp(8), dp(2), dp(8), dp(2));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.leftMargin = dp(6);
        t.setLayoutParams(p); return t;
    }

    // ---------- 视图切换 / 批量操作条 ----------
    private void switchView(final String view) {
        // curView is set first, so replies for the old view are dropped by loadView's check. The
        // selection is cleared because those ids belonged to the old list.
        curView = view; checked.clear();
        for (int i = 0; i < TABS.length; i++) styleTab(tabViews[i], view.equals(TABS[i]));
        renderOpenBatchCard(); syncActionBar();
        loadView(view, null);
    }

    /**
     * Rebuilds the bar from scratch on each call. With three ticked records the buttons read like
     * 通过所选(3); with none there is no count suffix.
     */
    private void syncActionBar() {
        actionBar.removeAllViews();
        int n = checked.size();
        String cnt = n > 0 ? "(" + n + ")" : "";
        if ("pending".equals(curView)) {
            // Approve-all works with no selection. The other buttons go through the
            // empty-selection check in confirmBulk or rejectDialog.
            TextView all = smallBtn("✓ 全部通过", 0xFF1A7A44); all.setOnClickListener(v -> confirmBulk("approve_all", null)); actionBar.addView(all);
            TextView pass = smallBtn("✓ 通过所选" + cnt, 0xFF1E90FF); pass.setOnClickListener(v -> confirmBulk("approve", null)); actionBar.addView(pass);
            TextView ret = smallBtn("✗ 退回所选" + cnt, 0xFFD9534F); ret.setOnClickListener(v -> rejectDialog()); actionBar.addView(ret);
        } else if ("approved".equals(curView)) {
            TextView ship = smallBtn("🚚 邮寄所选" + cnt, 0xFF1E90FF); ship.setOnClickListener(v -> confirmBulk("ship", "确认将所选终端邮寄给售后？")); actionBar.addView(ship);
        } else if ("shipped".equals(curView)) {
            TextView back = smallBtn("⬅ 寄回所选" + cnt, 0xFF6A1B9A); back.setOnClickListener(v -> confirmBulk("back", "确认所选终端已从售后寄回班组？")); actionBar.addView(back);
        } else if ("back".equals(curView)) {
            TextView pick = smallBtn("✅ 代记领取" + cnt, 0xFF1A7A44); pick.setOnClickListener(v -> confirmBulk("mark_pick", "确认代装维登记领取所选终端？")); actionBar.addView(pick);
        } else {
            // The batch view, like any key not handled above, gets only a button back to the
            // pending view.
            TextView b = smallBtn("← 返回工作台", 0xFF8A94A6); b.setOnClickListener(v -> switchView("pending")); actionBar.addView(b);
        }
    }

    private void confirmBulk(final String action, String msg) {
        // approve_all is the only action allowed with nothing checked; it still sends the current
        // checked set as ids, which may be empty, and the screen's area that bounds it.
        if (!"approve_all".equals(action) && checked.isEmpty()) {
            Toast.makeText(this, "请先勾选终端", Toast.LENGTH_SHORT).show(); return;
        }
        // Only approve and approve_all arrive with a null message. approve gets text about joining
        // the open batch, and approve_all gets the generic confirmation.
        if (msg == null) msg = "approve".equals(action) ? "确认审批通过所选终端？通过后自动归入当前开放批次。" : "确认执行该操作？";
        new AlertDialog.Builder(this).setTitle("操作确认").setMessage(msg)
                .setPositiveButton("确认", (d, w) -> {
                    // The ids are read from checked when the user confirms, not when the dialog
                    // opened.
                    Poster p = postAction(action).ids(checked);
                    if ("approve_all".equals(action)) p.put("area", area);
                    p.send();
                })
                .setNegativeButton("取消", null).show();
    }

    // 退回重填：填写原因 + 勾选对象
    private void rejectDialog() {
        // Rejecting needs at least one ticked record. The dialog title shows how many will be
        // returned.
        if (checked.isEmpty()) { Toast.makeText(this, "请先勾选要退回的终端", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18), dp(10), dp(18), dp(4));
        final EditText reason = new EditText(this);
        reason.setHint("退回原因（如：串码不完整，请核对标签）"); reason.setTextSize(14); box.addView(reason);
        new AlertDialog.Builder(this).setTitle("退回重填（" + checked.size() + " 台）").setView(box)
                .setPositiveButton("确认退回", (d, w) -> {
                    // The reason is trimmed, and an empty reason is still sent with the ids.
                    String r = reason.getText().toString().trim();
                    postAction("reject").ids(checked).put("reason", r).send();
                }).setNegativeButton("取消", null).show();
    }

    // 整批邮寄确认
    private void confirmShipBatch(final String bid, final int n) {
        // Sends only the batch id, with no ids list. bid and n are the values passed in when the
        // card button was tapped.
        new AlertDialog.Builder(this).setTitle("整批邮寄")
                .setMessage("确认将批次 " + bid + "（待打包 " + n + " 台）整批邮寄给售后？\n邮寄后批次关闭，下次登记自动开新批。")
                .setPositiveButton("确认邮寄", (d, w) -> {
                    postAction("ship_batch").put("batch_id", bid).send();
                }).setNegativeButton("取消", null).show();
    }

    // 批次备注
    private void editBatchDialog(final String bid, String curName, String curRemark) {
        // The fields start from curName and curRemark. On save both are trimmed and sent as title
        // and remark, even when empty.
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18), dp(10), dp(18), dp(4));
        final EditText name = new EditText(this); name.setHint("批次名称（选填）"); name.setText(curName); name.setTextSize(14); box.addView(name);
        final EditText rm = new EditText(this); rm.setHint("批次备注（选填）"); rm.setText(curRemark); rm.setTextSize(14); rm.setMinLines(2); box.addView(rm);
        new AlertDialog.Builder(this).setTitle("批次 " + bid + " 备注编辑").setView(box)
                .setPositiveButton("保存", (d, w) ->
                        postAction("edit_batch").put("batch_id", bid).put("title", name.getText().toString().trim()).put("remark", rm.getText().toString().trim()).send())
                .setNegativeButton("取消", null).show();
    }

    // 查看批次明细
    private void showBatchDetail(final String bid) {
        // Uses view=batch with the batch id, and the screen's area appended when set.
        final String url = "/api/admin/after_sale?token=" + ZWData.token + "&view=batch&bid=" + bid + areaParam();
        // 弹窗：滚动列表，先放「加载中...」，答复到后整体替换
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(14), dp(8), dp(14), dp(8));
        ScrollView sv = new ScrollView(this);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.addView(hintLabel("加载中..."));
        sv.addView(list);
        box.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(380)));
        // The dialog opens before the request, and the reply fills the list later. A reply that
        // comes after the dialog is closed writes into a list no longer shown.
        new AlertDialog.Builder(this).setTitle("批次明细 " + bid).setView(box)
                .setPositiveButton("关闭", null).show();
        Api.get(url, new Api.Callback() {
            @Override public void onResult(JSONObject d, Exception e) {
                runOnUiThread(() -> {
                    // The loading hint and any earlier content are replaced as a whole.
                    list.removeAllViews();
                    if (d == null || !d.optBoolean("ok")) {
                        list.addView(hintLabel("加载失败")); return;
                    }
                    JSONArray rows = d.optJSONArray("rows");
                    int n = rows == null ? 0 : rows.length();
                    TextView st = new TextView(AfterSaleActivity.this);
                    st.setText("共 " + n + " 台"); st.setTextColor(0xFF16324E); st.setTextSize(13); st.setTypeface(null, Typeface.BOLD);
                    st.setPadding(dp(2), dp(4), dp(2), dp(6)); list.addView(st);
                    for (int i = 0; i < n; i++) {
                        JSONObject r = rows.optJSONObject(i); if (r == null) continue;
                        TextView ln = new TextView(AfterSaleActivity.this);
                        // Each row reads like 1. name · type · serial, then a second line with the
                        // status. When picked_at is non-empty, its first ten characters are added.
                        // Numbering uses i + 1, so skipped null entries leave gaps.
                        ln.setText((i + 1) + ". " + r.optString("name", "") + " · " + r.optString("ttype", "")
                                + " · " + r.optString("serial", "") + "\n    状态：" + r.optString("step", "")
                                + (r.optString("picked_at", "").isEmpty() ? "" : " · 领取 " + r.optString("picked_at", "").substring(0, 10)));
                        ln.setTextColor(0xFF33465C); ln.setTextSize(12); ln.setPadding(dp(2), dp(4), dp(2), dp(4));
                        list.addView(ln);
                    }
                    // An empty batch shows 共 0 台 followed by this hint.
                    if (n == 0) list.addView(hintLabel("该批次无终端记录"));
                });
            }
        });
    }

    // ---------- Action post ----------
    private Poster postAction(String action) { return new Poster(action); }

    /**
     * Builds one action request. The constructor seeds token and action, put and ids chain by
     * returning this, and send posts the body once. A failed JSON put is ignored, so that key is
     * just left out.
     */
    private class Poster {
        private final JSONObject body = new JSONObject();
        Poster(String action) { try { body.put("token", ZWData.token); body.put("action", action); } catch (Exception ignored) {} }
        Poster put(String k, String v) { try { body.put(k, v); } catch (Exception ignored) {} return this; }
        /**
         * The set is copied into a new list when called, so later changes to checked do not alter
         * this body.
         */
        Poster ids(Set<String> ids) { try { body.put("ids", new JSONArray(new ArrayList<>(ids))); } catch (Exception ignored) {} return this; }
        void send() {
            Api.post("/api/admin/after_sale/action", body, new Api.Callback() {
                @Override public void onResult(JSONObject d, Exception e) {
                    runOnUiThread(() -> {
                        // Success requires a non-null reply with ok true. The message prefers the
                        // server's msg, otherwise a success or failure default, or network error
                        // when there is no reply.
                        boolean ok = d != null && d.optBoolean("ok");
                        String msg = d != null ? d.optString("msg", ok ? "操作成功" : "操作失败") : "网络错误";
                        Toast.makeText(AfterSaleActivity.this, msg, Toast.LENGTH_LONG).show();
                        // On success the selection is cleared before the reloads, so rebuilt cards
                        // come back unticked. The stats and list reloads run as separate requests.
                        if (ok) { checked.clear(); loadStats(); loadView(curView, null); }
                    });
                }
            });
        }
    }

    // ---------- UI 小组件 ----------
    private void styleTab(TextView t, boolean active) {
        // A new rounded drawable is made on each call. The active tab gets a solid fill with white
        // bold text.
        GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(8));
        g.setColor(active ? 0xFF1E90FF : 0xFFF0F3F8); t.setBackground(g);
        t.setTextColor(active ? 0xFFFFFFFF : 0xFF3A4A5E); t.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Zero width with weight 1 makes the tabs share the row width equally.
     */
    private TextView tabBtn(String text) {
        TextView t = new TextView(this); t.setText(text); t.setTextSize(12.5f);
        t.setGravity(Gravity.CENTER); t.setPadding(dp(6), dp(9), dp(6), dp(9));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.rightMargin = dp(5);
        t.setLayoutParams(p); return t;
    }

    /**
     * Returns the number view, not the card, so the caller can update the count later. The count
     * starts at "0", and the tap handler checks onTap for null.
     */
    private TextView statCard(LinearLayout row, String label, int color, Runnable onTap) {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
        c.setBackgroundResource(R.drawable.card_sched); c.setPadding(dp(4), dp(9), dp(4), dp(9));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.rightMargin = dp(5); c.setLayoutParams(p);
        c.setClickable(true); c.setOnClickListener(v -> { if (onTap != null) onTap.run(); });
        TextView n = new TextView(this); n.setText("0"); n.setTextColor(color); n.setTextSize(17); n.setTypeface(null, Typeface.BOLD);
        c.addView(n);
        TextView l = new TextView(this); l.setText(label + " ›"); l.setTextColor(0xFF8A94A6); l.setTextSize(10.5f); c.addView(l);
        row.addView(c); return n;
    }

    /**
     * mutate gives this button its own drawable state, so the tint does not spread to other views
     * that use the same drawable resource.
     */
    private TextView smallBtn(String text, int bg) {
        TextView b = new TextView(this); b.setText(text); b.setTextColor(0xFFFFFFFF); b.setTextSize(12.5f);
        b.setTypeface(null, Typeface.BOLD); b.setBackgroundResource(R.drawable.btn_login);
        b.getBackground().mutate().setTint(bg); b.setPadding(dp(12), dp(9), dp(12), dp(9));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.leftMargin = dp(6);
        b.setLayoutParams(p); b.setClickable(true); return b;
    }

    /**
     * Small grey text used for loading, status and count hints.
     */
    private TextView hintLabel(String text) {
        TextView t = new TextView(this); t.setText(text); t.setTextColor(0xFF8A94A6);
        t.setTextSize(12); t.setPadding(dp(2), dp(8), dp(2), dp(8)); return t;
    }

    /**
     * The row becomes clickable only when a listener is given, which loadView uses for its retry
     * row.
     */
    private TextView emptyRow(String text, View.OnClickListener onClick) {
        TextView t = new TextView(this); t.setText(text); t.setTextColor(0xFF8A94A6);
        t.setTextSize(12.5f); t.setGravity(Gravity.CENTER); t.setPadding(0, dp(18), 0, dp(18));
        if (onClick != null) { t.setClickable(true); t.setOnClickListener(onClick); }
        return t;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, density 1.5 and 9 dp
     * gives 13.5 + 0.5 = 14 pixels.
     */
    private int dp(int dp) { return (int) (getResources().getDisplayMetrics().density * dp + 0.5f); }
}
