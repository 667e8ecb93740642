/*
 * Collects a five-question feedback form and posts it to /api/survey. The questions are a star
 * rating, a single completeness choice, two checkbox groups and a free-text suggestion. The fields
 * rating and q2Desc are shared state. The star taps write rating. The completeness listener, the
 * follow-up dialog and the tip row read or write q2Desc. doSubmit checks both before building the
 * request. Choosing svC3 or svC4 makes the written description required. The form is not sent
 * until a non-empty description is saved, and picking any other option clears it.
 */
package cn.taldetix.zhuangwei;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SurveyActivity extends AppCompatActivity {
    private View submit;
    private EditText suggestion;

    // 5 星评分
    private int rating = 0;
    private final TextView[] stars = new TextView[5];
    private TextView starTip;

    // Q2 完善度
    private RadioGroup completenessGroup;
    private String q2Desc = "";      // 「功能是否完善」的详细描述(追问弹窗填写)
    private TextView descTip;        // completenessGroup 下方提示行:引导补充描述/显示已填描述

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_survey);

        findViewById(R.id.svBack).setOnClickListener(v -> finish());
        findViewById(R.id.svLater).setOnClickListener(v -> finish());

        stars[0] = findViewById(R.id.svStar1);
        stars[1] = findViewById(R.id.svStar2);
        stars[2] = findViewById(R.id.svStar3);
        stars[3] = findViewById(R.id.svStar4);
        stars[4] = findViewById(R.id.svStar5);
        starTip = findViewById(R.id.svStarTip);
        completenessGroup = findViewById(R.id.svCompleteness);
        suggestion = findViewById(R.id.svSuggestion);
        submit = findViewById(R.id.svSubmit);
        descTip = findViewById(R.id.svDescTip);

        for (int i = 0; i < stars.length; i++) {
            final int n = i + 1;
            stars[i].setOnClickListener(v -> setRating(n));
        }

        // Q2 选了 svC3/svC4 → 追问弹窗补充具体描述
        submit.setOnClickListener(v -> doSubmit());
        // The tip refresh runs right away, before the dialog is answered, so it shows the orange
        // prompt until a description is saved. Moving between svC3 and svC4 keeps the old text,
        // and the dialog opens pre-filled with it.
        completenessGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.svC3 || checkedId == R.id.svC4) {
                showDescDialog();
            } else {
                q2Desc = "";              // 改选其他项则清空旧描述
            }
            refreshDescTip();
        });
        descTip.setOnClickListener(v -> {  // 点提示行 = 重新填写/补充
            int id = completenessGroup.getCheckedRadioButtonId();
            if (id == R.id.svC3 || id == R.id.svC4) showDescDialog();
        });
    }

    /** 选了 svC3/svC4 → 弹窗让写具体哪里需要改进。「保存描述」后回来提交才放行。 */
    private void showDescDialog() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18); box.setPadding(pad, dp(8), pad, dp(2));
        EditText et = new EditText(this);
        // Pre-filling with q2Desc lets a second visit edit the saved text instead of starting
        // over.
        et.setText(q2Desc);
        et.setHint("例如：某模块打开慢、某功能找不到/不好用…");
        et.setTextSize(14); et.setTextColor(0xFF33465C); et.setHintTextColor(0xFFAAB6C4);
        et.setMinLines(3); et.setGravity(Gravity.TOP); et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setBackgroundResource(R.drawable.mr_card);
        et.setPadding(dp(10), dp(10), dp(10), dp(10));
        box.addView(et, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The title depends on which of the two options is checked. svC4 asks what most urgently
        // needs fixing; svC3 asks what is missing.
        boolean poor = completenessGroup.getCheckedRadioButtonId() == R.id.svC4;
        new AlertDialog.Builder(this)
            .setTitle(poor ? "请描述急需改进的地方" : "请描述缺失或影响使用的功能")
            .setMessage("你选择了「" + selectedRadioText() + "」，请具体说明哪些功能需要改进，便于我们针对性优化。")
            .setView(box)
            .setPositiveButton("保存描述", (d, w) -> { q2Desc = et.getText().toString().trim(); refreshDescTip(); })
            .setNegativeButton("暂不填写", (d, w) -> { /* 保持旧描述(可能为空) */ refreshDescTip(); })
            .show();
    }

    /** 刷新 completenessGroup 下方提示行:没选 svC3/svC4→隐藏;已填描述→显示已填;未填→显示橙色引导。 */
    private void refreshDescTip() {
        int id = completenessGroup.getCheckedRadioButtonId();
        // Hiding the row for any other choice, including no choice, matches the rule that only
        // svC3 and svC4 need a description.
        if (id != R.id.svC3 && id != R.id.svC4) { descTip.setVisibility(View.GONE); return; }
        descTip.setVisibility(View.VISIBLE);
        if (q2Desc.isEmpty()) {
            descTip.setText("⚠ 选了「" + selectedRadioText() + "」：点击此处补充描述具体问题（必填）");
            descTip.setTextColor(0xFFE65100);
        } else {
            descTip.setText("📝 补充描述：" + q2Desc);
            descTip.setTextColor(0xFF1A7A44);
        }
    }

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /** 5 星选中:前 n 颗高亮，其余灰 */
    private void setRating(int n) {
        rating = n;
        for (int i = 0; i < stars.length; i++) {
            stars[i].setTextColor(i < n ? 0xFFFFB300 : 0xFFD9DEE7);
        }
        // Index 0 is a placeholder so the table can be indexed by the star count directly. For
        // example, n = 4 gives "满意".
        String[] tip = {"", "很不满意", "不满意", "一般", "满意", "非常满意"};
        starTip.setText(tip[n]);
        starTip.setTextColor(0xFFFF9800);
    }

    /** 当前 Q2 选中项的文字(无选择返回空串) */
    private String selectedRadioText() {
        int id = completenessGroup.getCheckedRadioButtonId();
        // With nothing checked, getCheckedRadioButtonId returns -1, so doSubmit treats the empty
        // string as "not answered".
        if (id <= 0) return "";
        RadioButton rb = findViewById(id);
        return rb != null ? rb.getText().toString() : "";
    }

    /** 收集多选框「打勾了」的 text 拼串,空则返空串 */
    private String collectChecks(int[] ids) {
        List<String> s = new ArrayList<>();
        for (int id : ids) {
            CheckBox cb = findViewById(id);
            // Ids with no matching view are skipped, not treated as errors.
            if (cb != null && cb.isChecked()) s.add(cb.getText().toString());
        }
        StringBuilder sb = new StringBuilder();
        // Labels are joined in the order of ids. If only the first and third boxes are checked,
        // the result is "label1、label3"; with none checked it is "".
        for (int i = 0; i < s.size(); i++) { if (i > 0) sb.append("、"); sb.append(s.get(i)); }
        return sb.toString();
    }

    private void doSubmit() {
        // The checks run in order: rating, then completeness, then description. Only the first
        // missing answer is reported.
        if (rating <= 0) { Toast.makeText(this, "请先给 APP 打个星级", Toast.LENGTH_SHORT).show(); return; }
        String complete = selectedRadioText();
        if (complete.isEmpty()) { Toast.makeText(this, "请选择功能是否完善", Toast.LENGTH_SHORT).show(); return; }
        // 选了 svC3/svC4 且未写具体描述 → 拦截
        int sel = completenessGroup.getCheckedRadioButtonId();
        if ((sel == R.id.svC3 || sel == R.id.svC4) && q2Desc.isEmpty()) {
            refreshDescTip();
            Toast.makeText(this, "请点击选项下方的「补充描述」，说明具体需要改进的问题", Toast.LENGTH_LONG).show();
            return;
        }
        // The button stays disabled until the reply arrives, so the form can't be sent twice while
        // a request is pending. It is enabled again on both success and failure.
        submit.setEnabled(false);
        JSONObject ans = new JSONObject();
        try {
            // The rating is sent as a string, for example "4", not as a number.
            ans.put("q1_rating", String.valueOf(rating));
            ans.put("q2_complete", complete);
            ans.put("q2_desc", q2Desc);  // 追问弹窗补充的具体描述
            ans.put("q3_modules", collectChecks(new int[]{
                R.id.svM1, R.id.svM2, R.id.svM3, R.id.svM4, R.id.svM5, R.id.svM6}));
            ans.put("q4_problem", collectChecks(new int[]{
                R.id.svP1, R.id.svP2, R.id.svP3, R.id.svP4, R.id.svP5, R.id.svP6}));
            ans.put("q5_suggestion", suggestion.getText().toString().trim());
        } catch (Exception ignore) {}
        JSONObject body = new JSONObject();
        try {
            body.put("token", ZWData.token);
            body.put("version", "1.0.25");
            body.put("answers", ans);
        } catch (Exception ignore) {}
        Api.post("/api/survey", body, new Api.Callback() {
            @Override public void onResult(JSONObject resp, Exception err) {
                submit.setEnabled(true);
                boolean ok = resp != null && resp.optBoolean("ok");
                // The server's "msg" wins when there is one. Otherwise the fallback text depends
                // on whether ok was true.
                String msg = resp != null ? resp.optString("msg", ok ? "感谢反馈" : "提交失败") : "网络错误，请重试";
                Toast.makeText(SurveyActivity.this, msg, Toast.LENGTH_LONG).show();
                // The page closes only after a successful reply. On failure the answers stay on
                // screen so the user can try again.
                if (ok) finish();
            }
        });
    }
}
