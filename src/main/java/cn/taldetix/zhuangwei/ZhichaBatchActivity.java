/*
 * Lets the user paste a batch of access codes and saves them into today's record through the fill
 * API. On create, load fetches today's record, keeps it in todayRecord and fills the input with
 * its stored codes, one per line. The text watcher recounts the parsed codes on every edit. Submit
 * posts the kept numeric fields together with the comma-joined codes, then closes the screen on
 * success.
 */
package cn.taldetix.zhuangwei;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ZhichaBatchActivity extends AppCompatActivity {
    private EditText input;
    private TextView info, count;
    /**
     * Starts empty, so a submit made before load succeeds sends only the token and the codes.
     */
    private JSONObject todayRecord = new JSONObject();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhicha_batch);
        findViewById(R.id.zbBack).setOnClickListener(v -> finish());
        input = findViewById(R.id.zbInput);
        info = findViewById(R.id.zbInfo);
        count = findViewById(R.id.zbCount);
        findViewById(R.id.zbHistory).setOnClickListener(v -> {
            Intent i = new Intent(this, RecordActivity.class);
            i.putExtra("type", "zhicha");
            startActivity(i);
        });
        findViewById(R.id.zbSubmit).setOnClickListener(v -> submit());
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Also fires when load calls setText, so the count follows loaded codes too.
            public void afterTextChanged(Editable s) { count.setText("共 " + parseCodes().size() + " 个"); }
        });
        load();
    }

    private void load() {
        Api.get("/api/fill?token=" + ZWData.token, new Api.Callback() {
            public void onResult(JSONObject r, Exception err) {
                // On any failure it returns quietly, leaving todayRecord empty and the input
                // untouched.
                if (err != null || r == null || !r.optBoolean("ok")) return;
                JSONObject rec = r.optJSONObject("record");
                if (rec != null) todayRecord = rec;
                // The server stores the codes comma-joined; they are shown one per line, and split
                // accepts both separators, so the count is unchanged.
                List<String> codes = split(rec != null ? rec.optString("zhicha_codes", "") : "");
                StringBuilder sb = new StringBuilder();
                for (String code : codes) { if (sb.length()>0) sb.append('\n'); sb.append(code); }
                // The input is replaced only when the record holds codes, so text typed before the
                // response stays otherwise.
                if (sb.length()>0) input.setText(sb.toString());
                input.setSelection(input.getText().length());
                info.setText("今日已录 " + codes.size() + " 个接入号");
                count.setText("共 " + parseCodes().size() + " 个");
            }
        });
    }

    private void submit() {
        List<String> codes = parseCodes();
        if (codes.isEmpty()) { Toast.makeText(this, "请先粘贴质差接入号", Toast.LENGTH_SHORT).show(); return; }
        // Disabled to prevent a double post; the callback re-enables it on both success and
        // failure.
        findViewById(R.id.zbSubmit).setEnabled(false);
        JSONObject body = new JSONObject();
        try {
            body.put("token", ZWData.token);
            // Keep the other numeric fields of today's record so they are not overwritten
            Iterator<String> it = todayRecord.keys();
            while (it.hasNext()) {
                String k = it.next();
                // The old codes and count are skipped, so only the freshly joined list is sent for
                // them.
                if ("zhicha_codes".equals(k) || "zhicha_count".equals(k)) continue;
                Object v = todayRecord.opt(k);
                // Only numeric values are copied, truncated to int (3.7 becomes 3); strings and
                // nested objects are dropped.
                if (v instanceof Number) body.put(k, ((Number)v).intValue());
            }
            StringBuilder sb = new StringBuilder();
            for (String code : codes) { if (sb.length()>0) sb.append(','); sb.append(code); }
            body.put("zhicha_codes", sb.toString());
        } catch (Exception ignored) {}
        Api.post("/api/fill", body, new Api.Callback() {
            public void onResult(JSONObject r, Exception err) {
                findViewById(R.id.zbSubmit).setEnabled(true);
                boolean ok = r != null && r.optBoolean("ok");
                // A server msg takes priority; the network text is used only when no response
                // arrived.
                String msg = r != null ? r.optString("msg", ok ? "提交成功" : "提交失败") : "网络错误，请重试";
                Toast.makeText(ZhichaBatchActivity.this, ok ? "已提交 " + codes.size() + " 个接入号" : msg, Toast.LENGTH_LONG).show();
                if (ok) { info.setText("今日已录 " + codes.size() + " 个接入号"); finish(); }
            }
        });
    }

    private List<String> parseCodes() { return split(input.getText().toString()); }
    // Splits on ASCII/full-width commas and semicolons or whitespace, dropping duplicates
    private List<String> split(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        // For example, "a, b；a\nc" splits into a, b, a, c, and the duplicate is then dropped to
        // give [a, b, c].
        String[] parts = raw.split("[,，;；\\s]+");
        // A leading separator yields an empty first part, which the isEmpty check discards.
        for (String p : parts) { String s = p.trim(); if (!s.isEmpty() && !out.contains(s)) out.add(s); }
        return out;
    }
}
