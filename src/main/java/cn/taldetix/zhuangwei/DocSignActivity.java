/*
 * Lists documents waiting for the user's sign-off and documents already signed, and lets the user
 * sign one. load fetches /api/docsign with the session token and rebuilds the list with a pending
 * section before a signed section; it runs from onCreate and again on every resume. Signing goes
 * confirmSign, then doSign, then buildSignaturePng: once the dialog is confirmed, a PNG showing
 * the user's name and the current time is drawn and uploaded with the token and document id. A
 * successful reply triggers load again. The title, back, count and list views come from the shared
 * activity_approve_list layout.
 */
package cn.taldetix.zhuangwei;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** 文件签阅：待签文件 + 已签文件，点签署→确认→生成签名PNG上传→归档 */
public class DocSignActivity extends AppCompatActivity {
    /**
     * Container for every row; each load empties and refills it.
     */
    private LinearLayout list;
    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); setContentView(R.layout.activity_approve_list);
        ((TextView) findViewById(R.id.apTitle)).setText("📄 文件签阅"); findViewById(R.id.apBack).setOnClickListener(v -> finish());
        list = findViewById(R.id.apList); load(); }
    /**
     * Reloading on resume refreshes the list after returning from another screen.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        // The placeholder stays until the request callback replaces it.
        list.removeAllViews(); list.addView(loading());
        // View changes from the response are posted to the UI thread through runOnUiThread.
        Api.get("/api/docsign?token=" + ZWData.token, (json, e) -> runOnUiThread(() -> {
            list.removeAllViews();
            // An error, a null body or ok not true all give a tappable row that calls load again.
            if (e != null || json == null || !json.optBoolean("ok")) { list.addView(empty("加载失败，点击重试", v -> load())); return; }
            JSONArray pending = json.optJSONArray("pending"), signed = json.optJSONArray("signed");
            // A missing array counts as zero: two pending and no "signed" key show "待签 2 / 已签 0".
            int pn = pending == null ? 0 : pending.length(), sn = signed == null ? 0 : signed.length();
            ((TextView) findViewById(R.id.apCount)).setText((pn + sn) > 0 ? "待签 " + pn + " / 已签 " + sn : "");
            if (pn == 0 && sn == 0) { list.addView(empty("暂无签阅任务", null)); return; }
            // Entries that are not JSON objects are skipped, but they still count in the section
            // header.
            if (pn > 0) { list.addView(sectionLabel("待签文件（" + pn + "）")); for (int i = 0; i < pn; i++) { JSONObject d = pending.optJSONObject(i); if (d != null) list.addView(docRow(d, true)); } }
            if (sn > 0) { list.addView(sectionLabel("已签文件（" + sn + "）")); for (int i = 0; i < sn; i++) { JSONObject d = signed.optJSONObject(i); if (d != null) list.addView(docRow(d, false)); } }
        }));
    }

    private View sectionLabel(String t) { TextView h = new TextView(this); h.setText(t); h.setTextColor(0xFF7A8AA0); h.setTextSize(13); h.setTypeface(null, android.graphics.Typeface.BOLD); h.setPadding(dp(4), dp(10), dp(4), dp(4)); return h; }

    /**
     * isPending chooses the row's last part: a sign button for pending documents, or the user's
     * sign time for signed ones.
     */
    private View docRow(final JSONObject d, boolean isPending) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setBackgroundResource(R.drawable.card_sched); row.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(8); row.setLayoutParams(lp);
        TextView t = new TextView(this); t.setText(d.optString("title", "")); t.setTextColor(0xFF1A1A1A); t.setTextSize(14); t.setTypeface(null, android.graphics.Typeface.BOLD); row.addView(t);
        TextView meta = new TextView(this);
        // Values longer than 16 characters keep only their first 16; shorter ones are shown whole.
        String pt = d.optString("publish_time", ""); String pub = pt.length() > 16 ? pt.substring(0, 16) : pt;
        // Missing counts default to 0, giving "已签 0/0".
        meta.setText(pub + " · " + d.optString("publisher", "")
                + " · 已签 " + d.optInt("signed_count", 0) + "/" + d.optInt("target_count", 0));
        meta.setTextColor(0xFF9AA5B1); meta.setTextSize(12);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); mp.topMargin = dp(4); row.addView(meta, mp);
        if (isPending) {
            LinearLayout ops = new LinearLayout(this); ops.setOrientation(LinearLayout.HORIZONTAL); ops.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams opp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); opp.topMargin = dp(10); ops.setLayoutParams(opp);
            ops.addView(opBtn("✍ 签署", 0xFF1677FF, v -> confirmSign(d)));
            row.addView(ops);
        } else {
            // Without my_sign_time the line reads just "已签阅 ".
            String st = d.optString("my_sign_time", "");
            TextView signed = new TextView(this); signed.setText("已签阅 " + st); signed.setTextColor(0xFF1A7A44); signed.setTextSize(12); signed.setTypeface(null, android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin = dp(8); row.addView(signed, sp);
        }
        return row;
    }

    /**
     * Nothing is sent until the positive button is pressed; cancel only closes the dialog.
     */
    private void confirmSign(final JSONObject d) {
        new AlertDialog.Builder(this)
            .setTitle("签署确认")
            .setMessage("确认已阅读《" + d.optString("title", "") + "》并签署？\n签署后记录归档，不可撤销。")
            .setPositiveButton("确认签署", (di, w) -> doSign(d)).setNegativeButton("取消", null).show();
    }

    private void doSign(final JSONObject d) {
        // A missing id gives an empty docId, which is still sent and makes the file name
        // "sign_.png".
        String docId = d.optString("id", "");
        // 生成电子签名PNG（姓名 + 签署时间）
        byte[] png = buildSignaturePng();
        // A failed image stops the method before any upload.
        if (png == null) { Toast.makeText(this, "签名生成失败，请重试", Toast.LENGTH_SHORT).show(); return; }
        // LinkedHashMap keeps the fields in insertion order, token first and doc_id second.
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        params.put("token", ZWData.token); params.put("doc_id", docId);
        Api.upload("/api/docsign/sign", params, png, "sign_" + docId + ".png", "sign_photo",
            (json, e) -> {
                boolean ok = json != null && json.optBoolean("ok");
                // The server's "msg" is preferred; without it, success shows "签阅成功" and failure
                // shows "签署失败"; no JSON at all shows the network error text.
                String msg = json != null ? json.optString("msg", ok ? "签阅成功" : "签署失败") : "网络错误，请重试";
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                // Only success reloads, so the list shows the server's new state.
                if (ok) load();
            });
    }

    /** 生成电子签名PNG：加粗姓名 + 第二行「签署时间 yyyy-MM-dd HH:mm」；无姓名或出错时返回 null */
    private byte[] buildSignaturePng() {
        try {
            // A null user or an empty name makes the method return null, which doSign reports with
            // a toast.
            String name = ZWData.user != null ? ZWData.user.optString("name", "") : "";
            if (name.isEmpty()) return null;
            String time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA).format(new java.util.Date());
            // On the 480x200 canvas both lines are centred at x 240; the name's baseline is at y
            // 106 and the time's at y 170.
            int w = 480, h = 200;
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(bmp);
            c.drawColor(0xFFFFFFFF);
            android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFF000000); p.setTextSize(84);
            p.setTextAlign(android.graphics.Paint.Align.CENTER); p.setFakeBoldText(true);
            c.drawText(name, w / 2f, h / 2f + 6f, p);
            android.graphics.Paint pt = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            pt.setColor(0xFF555555); pt.setTextSize(30);
            pt.setTextAlign(android.graphics.Paint.Align.CENTER);
            c.drawText("签署时间 " + time, w / 2f, h / 2f + 70f, pt);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // PNG is lossless, so the quality value 90 has no effect.
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, out);
            // The pixels are freed only after compression has copied the image into out.
            bmp.recycle();
            return out.toByteArray();
        } catch (Exception e) { return null; }
    }

    private View opBtn(String label, int color, View.OnClickListener l) {
        TextView b = new TextView(this); b.setText(label); b.setTextColor(0xFFFFFFFF); b.setTextSize(13); b.setTypeface(null, android.graphics.Typeface.BOLD);
        // mutate gives this button its own drawable, so the tint does not reach other views that
        // use btn_login.
        b.setBackgroundResource(R.drawable.btn_login); b.getBackground().mutate().setTint(color);
        b.setPadding(dp(14), dp(7), dp(14), dp(7)); b.setClickable(true); b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.leftMargin = dp(8); b.setLayoutParams(lp); return b;
    }
    private View loading() { TextView t = new TextView(this); t.setText("加载中..."); t.setTextColor(0xFF8A94A6); t.setGravity(Gravity.CENTER); t.setPadding(0, dp(24), 0, dp(24)); return t; }
    /**
     * With a null retry the message is plain text and cannot be tapped.
     */
    private View empty(String msg, View.OnClickListener retry) { TextView t = new TextView(this); t.setText(msg); t.setTextColor(0xFF8A94A6); t.setGravity(Gravity.CENTER); t.setPadding(0, dp(24), 0, dp(24)); if (retry != null) { t.setClickable(true); t.setOnClickListener(retry); } return t; }
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
