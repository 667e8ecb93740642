/*
 * Lists the pending approvals for the module named by the "module" extra, optionally narrowed by
 * the "area" extra. load fetches rows and an action_path from /api/admin/pending and rebuilds one
 * card per row; each card's approve and reject buttons post to that stored path and reload on
 * success. In recovery mode every card also gets a checkbox recorded in the checks map by row id.
 * The select-all box, the selected count and batch approve all work from that map, and batch
 * approve posts to a fixed recovery endpoint instead. load runs from onCreate, from onResume and
 * after every successful action.
 */
package cn.taldetix.zhuangwei;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 待我审批列表页。
 *
 * module extra 区分入口：
 *   safety    安全隐患
 *   recovery  终端回收（带勾选框 + 批量通过）
 *   move      移机结算
 *   material  材料申领
 *   certificate 证件审批
 *   backpack  安全帽登记
 *   router    路由器领取
 *
 *   GET  /api/admin/pending?token=&module=&area=  → rows + action_path
 *   POST {action_path} → {token,action:'approve'|'reject',id,comment} → ok/msg
 *
 * 卡片展示：提交人(submitter) / 标题(title) / 摘要(sub) /（隐患）整改照片
 * + [通过][驳回]（驳回弹理由框）。终端回收多一个「批量通过」勾选栏。
 */
public class ApproveListActivity extends AppCompatActivity {

    /**
     * Taken from the intent and possibly null; moduleLabel copes with null.
     */
    private String module;           // safety / recovery / move / material / certificate / backpack / router
    /**
     * Replaced on every successful load, and empty until one succeeds or when the server omits the
     * field; doAction posts to it.
     */
    private String actionPath = "";  // 动作接口（approve/reject POST）
    private LinearLayout list;
    private boolean recoveryMode = false; // true=终端回收：显示勾选框 + 批量通过
    // 单据 id → 勾选框（回收模式）
    private final Map<String, CheckBox> checks = new LinkedHashMap<>();
    /**
     * Shown only in recovery mode.
     */
    private View batchBar;
    private CheckBox selectAll;
    private TextView selCount;
    private TextView batchApprove;
    /**
     * Never null after onCreate, so load can call isEmpty() and areaName() can compare against it.
     */
    private String area = ""; // 审批范围：''=不限 / "city"=城区 / "rural"=农村

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_approve_list);
        module = getIntent().getStringExtra("module");
        area = getIntent().getStringExtra("area");
        // A missing extra becomes "", which means no area filter.
        if (area == null) area = "";

        ((TextView) findViewById(R.id.apTitle)).setText("待我审批 · " + moduleLabel(module) + areaName());
        findViewById(R.id.apBack).setOnClickListener(v -> finish());

        list = findViewById(R.id.apList);
        batchBar = findViewById(R.id.apBatchBar);
        selectAll = findViewById(R.id.apSelectAll);
        selCount = findViewById(R.id.apSelCount);
        batchApprove = findViewById(R.id.apBatchApprove);
        // Mutating before tinting keeps the green off any other view sharing the button
        // background.
        batchApprove.getBackground().mutate().setTint(0xFF1A7A44);
        // This flag decides both whether the batch bar is visible and whether row() adds
        // checkboxes.
        recoveryMode = "recovery".equals(module);
        batchBar.setVisibility(recoveryMode ? View.VISIBLE : View.GONE);
        // Setting each box fires that box's own listener, which also calls updateSelCount. The
        // trailing call covers the case where no boxes exist.
        selectAll.setOnCheckedChangeListener((button, isChecked) -> {
            for (CheckBox cb : checks.values()) cb.setChecked(isChecked);
            updateSelCount();
        });
        batchApprove.setOnClickListener(v -> batchApproveConfirm());

        // onResume calls load as well, so the list is fetched again each time the screen returns
        // to the foreground, including straight after this call.
        load();
    }

    /** 更新「已选 N 条」（勾选/全选变化时调用）。 */
    private void updateSelCount() {
        // Counts only the boxes registered for the cards currently shown, because load clears the
        // map before rebuilding.
        int n = 0;
        for (CheckBox cb : checks.values()) if (cb.isChecked()) n++;
        // Guards against a null view before writing the count.
        if (selCount != null) selCount.setText("已选 " + n + " 条");
    }

    /** 批量通过 —— 收集勾选单 id → 确认 → POST batch_approve。
     *  须先手动勾选要批准的单据，再点击通过。 */
    private void batchApproveConfirm() {
        // checks is a LinkedHashMap, so the ids come out in card order.
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, CheckBox> en : checks.entrySet()) {
            if (en.getValue().isChecked()) ids.add(en.getKey());
        }
        // With nothing checked, nothing is sent and no dialog opens.
        if (ids.isEmpty()) { Toast.makeText(this, "请先勾选要批准的单据", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(this)
                .setTitle("批量通过")
                .setMessage("确认将通过选中的 " + ids.size() + " 条回收单？\n通过即自动确认实物交回与入库。")
                .setPositiveButton("确认通过", (d, w) -> doBatchApprove(ids))
                .setNegativeButton("取消", null).show();
    }

    /** POST batch_approve → 按 ok 提示并刷新列表。 */
    private void doBatchApprove(List<String> ids) {
        // The body is {token, action:"batch_approve", ids:[...]}; any JSONException from put is
        // swallowed.
        JSONObject body = new JSONObject();
        try {
            body.put("token", ZWData.token);
            body.put("action", "batch_approve");
            JSONArray ja = new JSONArray(); for (String id : ids) ja.put(id);
            body.put("ids", ja);
        } catch (Exception ignore) {}
        // This uses the fixed recovery action endpoint, not the actionPath from load.
        Api.post("/api/admin/recovery/action", body, new Api.Callback() {
            @Override public void onResult(JSONObject res, Exception err) {
                // Success needs both a response and ok=true. The server's msg is preferred,
                // falling back to a default chosen by ok, and a null response reads as a network
                // error. Only success reloads the list.
                boolean ok = res != null && res.optBoolean("ok");
                String msg;
                if (res != null) {
                    msg = res.optString("msg", ok ? "已批量通过" : "操作失败");
                } else {
                    msg = "网络错误";
                }
                Toast.makeText(ApproveListActivity.this, msg, Toast.LENGTH_SHORT).show();
                if (ok) load();
            }
        });
    }

    private String moduleLabel(String m) {
        // A null module is mapped to "" first, because a switch on a null String throws
        // NullPointerException.
        switch (m == null ? "" : m) {
            case "safety": return "安全隐患";
            case "recovery": return "终端回收";
            case "router": return "路由器领取";
            case "move": return "移机结算";
            case "material": return "材料申领";
            case "certificate": return "证件审批";
            case "backpack": return "安全帽登记";
            default: return "";
        }
    }

    /** 审批范围标签：城区=（岳池城区）/ 农村=（岳池农村）。 */
    private String areaName() {
        // Any area value other than city or rural adds no suffix to the title.
        if ("city".equals(area)) return "（岳池城区）";
        if ("rural".equals(area)) return "（岳池农村）";
        return "";
    }

    @Override protected void onResume() { super.onResume(); load(); }

    /** 拉取待审批（rows + action_path）。失败时显示可点击重试的提示。 */
    private void load() {
        // The loading placeholder replaces the old cards.
        list.removeAllViews();
        list.addView(loading());
        // checks is cleared before select-all is unchecked, so that uncheck loops over an empty
        // map and old boxes are not counted.
        checks.clear();
        if (selectAll != null) selectAll.setChecked(false);
        updateSelCount();
        // With module=safety and area=city the URL is
        // /api/admin/pending?token=<token>&module=safety&area=city. With an empty area the area
        // parameter is left out.
        String url = "/api/admin/pending?token=" + ZWData.token + "&module=" + module + (area.isEmpty() ? "" : "&area=" + area);
        Api.get(url, new Api.Callback() {
            @Override public void onResult(JSONObject res, Exception err) {
                // The views are changed on the UI thread.
                runOnUiThread(() -> {
                    list.removeAllViews();
                    // An error, a null response or ok=false all show a tappable message, and
                    // tapping it calls load again.
                    if (err != null || res == null || !res.optBoolean("ok")) {
                        list.addView(empty("加载失败，点击重试", v -> load())); return;
                    }
                    actionPath = res.optString("action_path", "");
                    JSONArray rows = res.optJSONArray("rows");
                    int n = rows == null ? 0 : rows.length();
                    ((TextView) findViewById(R.id.apCount)).setText(n > 0 ? n + " 单待审" : "");
                    if (rows == null || rows.length() == 0) {
                        list.addView(empty("该模块暂无待审批单据", null)); return;
                    }
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject r = rows.optJSONObject(i);
                        // Null entries are skipped; cards follow the server's row order.
                        if (r != null) list.addView(row(r));
                    }
                });
            }
        });
    }

    /** 渲染一条待审卡：提交人 / 标题 / 摘要 /（隐患）照片 + 通过/驳回（驳回弹理由）。 */
    private View row(JSONObject r) {
        // Each card shows a header (an optional checkbox, the submitter and the date), a bold
        // one-line title, an optional summary, the safety photos and then the action buttons.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.card_sched);
        int p = dp(12);
        c.setPadding(p, dp(10), p, dp(10));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.bottomMargin = dp(8);
        c.setLayoutParams(clp);

        // 头部：[勾选框] 提交人 · 日期（回收模式加勾选框）
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // The checkbox is stored under the row's id, or "" if the id is missing. A repeated id
        // replaces the earlier box in the map, and that earlier box is then no longer counted.
        if (recoveryMode) {
            CheckBox cb = new CheckBox(this);
            cb.setButtonTintList(ColorStateList.valueOf(0xFF1677FF));
            String cid = r.optString("id", "");
            checks.put(cid, cb);
            // Each toggle refreshes the selected count.
            cb.setOnCheckedChangeListener((b, ch) -> updateSelCount());
            head.addView(cb);
        }
        TextView who = new TextView(this);
        who.setText(r.optString("submitter", "") + " 提交");
        who.setTextColor(0xFF1677FF); who.setTextSize(12f);
        head.addView(who);
        TextView dt = new TextView(this);
        dt.setText(r.optString("date", "")); dt.setTextColor(0xFF8A94A6); dt.setTextSize(12f);
        // Zero width with weight 1 makes the date fill the rest of the header, so right gravity
        // pushes it to the card's edge.
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        dt.setGravity(Gravity.RIGHT);
        head.addView(dt, dlp);
        c.addView(head);

        // 标题
        TextView t = new TextView(this);
        t.setText(r.optString("title", "")); t.setTextColor(0xFF1A1A1A); t.setTextSize(14f);
        t.setTypeface(null, android.graphics.Typeface.BOLD); t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); tlp.topMargin = dp(5);
        c.addView(t, tlp);

        // 摘要（sub）：多行显示，最多 8 行
        String sub = r.optString("sub", "");
        // An empty or missing summary adds no view at all.
        if (!sub.isEmpty()) {
            TextView s = new TextView(this);
            s.setText(sub); s.setTextColor(0xFF8A94A6); s.setTextSize(12f); s.setSingleLine(false); s.setMaxLines(8);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); slp.topMargin = dp(3);
            c.addView(s, slp);
        }

        // 整改照片（仅安全隐患）
        if ("safety".equals(module)) c.addView(photoSection(r));

        // 操作行：通过 / 驳回
        LinearLayout ops = new LinearLayout(this);
        ops.setOrientation(LinearLayout.HORIZONTAL);
        ops.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); olp.topMargin = dp(10);
        ops.setLayoutParams(olp);
        // Approve sends right away with an empty comment; reject goes through the reason dialog
        // first.
        ops.addView(opBtn("✅ 通过", 0xFF1A7A44, v -> doAction(r, "approve", "")));
        ops.addView(opBtn("❌ 驳回", 0xFFD9534F, v -> rejectDialog(r)));
        c.addView(ops);
        return c;
    }

    /** 安全隐患照片区：整改前 / 整改后，每张 104×78dp 缩略图。 */
    private View photoSection(JSONObject r) {
        // With both photo names empty a placeholder line is shown; otherwise one cell is added per
        // non-empty name, before first.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(8);
        row.setLayoutParams(lp);
        String before = r.optString("before_photo", "");
        String after = r.optString("after_photo", "");
        if (before.isEmpty() && after.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("未上传整改照片"); none.setTextColor(0xFFAAB6C4); none.setTextSize(12f);
            row.addView(none); return row;
        }
        if (!before.isEmpty()) row.addView(photoCell("整改前", before));
        if (!after.isEmpty()) row.addView(photoCell("整改后", after));
        return row;
    }

    private View photoCell(String cap, String photo) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); clp.rightMargin = dp(10);
        cell.setLayoutParams(clp);
        // The photo name is appended to the base URL, so "a.jpg" loads from
        // <base>/safety_photos/a.jpg. The same URL is opened again in the preview.
        String url = Api.base + "/safety_photos/" + photo;
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xFFEEF2F7); box.setCornerRadius(dp(8));
        iv.setBackground(box);
        // 缩略图，点击开大图预览
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(104), dp(78)));
        iv.setClickable(true);
        iv.setOnClickListener(v -> showBigPhoto(cap + "照片", url));
        Img.load(iv, url, 320);
        cell.addView(iv);
        TextView cp = new TextView(this);
        cp.setText(cap + "（点击看大图）"); cp.setTextColor(0xFF7A8AA0); cp.setTextSize(11f);
        LinearLayout.LayoutParams cplp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); cplp.topMargin = dp(3);
        cell.addView(cp, cplp);
        return cell;
    }

    /** 点缩略图开大图预览。 */
    private void showBigPhoto(String title, String url) {
        ImageView iv = new ImageView(this);
        iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        int p = dp(8); wrap.setPadding(p, p, p, dp(4));
        wrap.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The dialog is shown first and the image is then loaded into its view.
        new AlertDialog.Builder(this)
                .setTitle(title).setView(wrap)
                .setPositiveButton("关闭", null).show();
        Img.load(iv, url, 1080);
    }

    /** 驳回：弹理由框（必填），确认后走 reject。 */
    private void rejectDialog(JSONObject r) {
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        int p = dp(20); lay.setPadding(p, dp(10), p, dp(4));
        EditText et = new EditText(this);
        et.setHint("请填写驳回理由"); et.setMinLines(2); et.setGravity(Gravity.TOP);
        lay.addView(et);
        new AlertDialog.Builder(this)
                .setTitle("驳回确认").setView(lay)
                .setPositiveButton("确认驳回", (d, w) -> {
                    // The reason is trimmed, so an all-whitespace reason counts as empty. Builder
                    // buttons dismiss the dialog when clicked, so after the toast the user has to
                    // tap 驳回 again.
                    String reason = et.getText().toString().trim();
                    if (reason.isEmpty()) { Toast.makeText(this, "请填写驳回理由", Toast.LENGTH_SHORT).show(); return; }
                    doAction(r, "reject", reason);
                })
                .setNegativeButton("取消", null).show();
    }

    /** 动作（approve/reject）→ POST actionPath。成功刷新列表；失败提示。 */
    private void doAction(JSONObject r, String action, String comment) {
        // A missing id is sent as "".
        String id = r.optString("id", "");
        JSONObject body = new JSONObject();
        // The body is {token, action, id, comment}; comment is "" for approve and the trimmed
        // reason for reject.
        try { body.put("token", ZWData.token); body.put("action", action); body.put("id", id); body.put("comment", comment); }
        catch (Exception ignore) {}
        // Posts to the path returned by the most recent successful load.
        Api.post(actionPath, body, new Api.Callback() {
            @Override public void onResult(JSONObject res, Exception err) {
                boolean ok = res != null && res.optBoolean("ok");
                String msg;
                if (res != null) {
                    msg = res.optString("msg", ok ? "操作成功" : "操作失败");
                } else {
                    msg = "网络错误";
                }
                // On success the toast is fixed by the action and the server msg is ignored; on
                // failure it shows the server msg, a default or the network error.
                Toast.makeText(ApproveListActivity.this,
                        ok ? ("approve".equals(action) ? "已通过" : "已驳回") : msg, Toast.LENGTH_SHORT).show();
                if (ok) load();
            }
        });
    }

    // ===== UI 工具 =====

    private View opBtn(String text, int bg, View.OnClickListener onClick) {
        // A pill-shaped text button; the mutated tint gives each button its own color, and the 8dp
        // left margin spaces neighbouring buttons apart.
        TextView b = new TextView(this);
        b.setText(text); b.setTextColor(0xFFFFFFFF); b.setTextSize(13f);
        b.setTypeface(null, android.graphics.Typeface.BOLD);
        b.setBackgroundResource(R.drawable.btn_login);
        b.getBackground().mutate().setTint(bg);
        b.setPadding(dp(14), dp(7), dp(14), dp(7));
        b.setClickable(true); b.setOnClickListener(onClick);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.leftMargin = dp(8);
        b.setLayoutParams(lp);
        return b;
    }
    private View loading() { TextView t = new TextView(this); t.setText("加载中..."); t.setTextColor(0xFF8A94A6); t.setGravity(Gravity.CENTER); t.setPadding(0, dp(24), 0, dp(24)); return t; }
    /**
     * The message is clickable only when a listener is given, as in the retry case.
     */
    private View empty(String msg, View.OnClickListener onClick) {
        TextView t = new TextView(this); t.setText(msg); t.setTextColor(0xFF8A94A6); t.setGravity(Gravity.CENTER); t.setPadding(0, dp(24), 0, dp(24));
        if (onClick != null) { t.setClickable(true); t.setOnClickListener(onClick); }
        return t;
    }
    /**
     * Adding 0.5 rounds to the nearest pixel, so 10dp at density 2.75 gives 27.5+0.5, which
     * becomes 28.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
