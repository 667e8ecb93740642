package cn.taldetix.zhuangwei;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tab "绩效": a month's performance and pay (‹ › step the month) for ZWData.perfArea, plus 绩效沟通. */
public class PerfFragment extends Fragment {
    private final Calendar month = Calendar.getInstance();
    private TextView monthView;
    private LinearLayout perfBox, salaryBox;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle s) {
        View v = inf.inflate(R.layout.fragment_perf, c, false);
        monthView = v.findViewById(R.id.pMonth);
        perfBox = v.findViewById(R.id.pPerfBox);
        salaryBox = v.findViewById(R.id.pSalaryBox);
        v.findViewById(R.id.pPrev).setOnClickListener(x -> { month.add(Calendar.MONTH, -1); load(); });
        v.findViewById(R.id.pNext).setOnClickListener(x -> { month.add(Calendar.MONTH, 1); load(); });
        LinearLayout actions = v.findViewById(R.id.pActionBox);
        actions.addView(ApproveFragment.row(requireContext(), "💬", "绩效沟通", x -> {
            Intent i = new Intent(getActivity(), WebActivity.class);
            i.putExtra("url", "/app/admin_open?token=" + ZWData.token + "&channel=performance");
            i.putExtra("title", "绩效沟通");
            startActivity(i);
        }));
        load();
        return v;
    }

    // ---- GET /api/admin/perf — perf / salary rows of the month ----
    private void load() {
        String m = new SimpleDateFormat("yyyy-MM", Locale.US).format(month.getTime());
        monthView.setText(m);
        perfBox.removeAllViews(); salaryBox.removeAllViews();
        perfBox.addView(hint("加载中…", null));
        Api.get("/api/admin/perf?token=" + ZWData.token + "&month=" + m + "&area=" + ZWData.perfArea, (res, e) -> {
            // The reply can arrive after the fragment is detached.
            if (!isAdded()) return;
            perfBox.removeAllViews(); salaryBox.removeAllViews();
            if (e != null || res == null || !res.optBoolean("ok")) { perfBox.addView(hint("加载失败，点击重试", x -> load())); return; }
            rows(perfBox, res.optJSONArray("perf"));
            rows(salaryBox, res.optJSONArray("salary"));
        });
    }

    /** label – value rows; an empty list shows a hint. */
    private void rows(LinearLayout box, JSONArray a) {
        if (a == null || a.length() == 0) { box.addView(hint("暂无数据", null)); return; }
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i); if (o == null) continue;
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.todo_item); row.setPadding(dp(10), dp(8), dp(10), dp(8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(6); row.setLayoutParams(lp);
            TextView l = new TextView(requireContext()); l.setText(o.optString("label", "")); l.setTextColor(0xFF2B3A55); l.setTextSize(13);
            l.setTypeface(null, Typeface.BOLD);
            // Weight 1 on the label pushes the value to the right edge.
            row.addView(l, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView val = new TextView(requireContext()); val.setText(o.optString("value", "")); val.setTextColor(0xFF1677FF); val.setTextSize(13);
            val.setGravity(Gravity.END);
            LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f); vl.leftMargin = dp(8); row.addView(val, vl);
            box.addView(row);
        }
    }

    private TextView hint(String text, View.OnClickListener retry) {
        TextView t = new TextView(requireContext());
        t.setText(text); t.setTextColor(0xFFAAB4C4); t.setTextSize(12); t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(10), 0, dp(10));
        if (retry != null) { t.setClickable(true); t.setOnClickListener(retry); }
        return t;
    }

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
