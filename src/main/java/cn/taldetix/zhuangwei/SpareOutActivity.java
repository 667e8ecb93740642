package cn.taldetix.zhuangwei;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** 备机审批出库：四个清单入口，各自打开 SpareListActivity(type)。 */
public class SpareOutActivity extends AppCompatActivity {
    /** {type, 名称} */
    private static final String[][] LISTS = {
        {"pending", "待出库申请"}, {"stock", "班组库存"}, {"personal", "个人领用库存"}, {"direct", "实物直录"},
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF5F6F8);
        setContentView(root);

        // 顶部渐变栏：返回 + 标题
        LinearLayout topBar = new LinearLayout(this); topBar.setOrientation(LinearLayout.HORIZONTAL); topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundResource(R.drawable.topbar_gradient);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        root.addView(topBar);

        TextView back = new TextView(this); back.setText("‹"); back.setTextColor(0xFFFFFFFF); back.setTextSize(22f);
        back.setGravity(Gravity.CENTER); back.setPadding(dp(10), 0, dp(6), 0);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(30), dp(30)); blp.leftMargin = dp(4);
        back.setLayoutParams(blp); back.setOnClickListener(v -> finish()); topBar.addView(back);

        TextView title = new TextView(this); title.setText("备机审批出库");
        title.setTextColor(0xFFFFFFFF); title.setTextSize(17f); title.setTypeface(null, Typeface.BOLD);
        topBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.setBackgroundColor(0xFFF5F6F8);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(12), dp(10), dp(12), dp(14));
        sv.addView(box);
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        for (String[] l : LISTS) box.addView(entry(l[0], l[1]));
    }

    /** 一张白卡片，点击打开对应清单。 */
    private TextView entry(String type, String name) {
        TextView card = new TextView(this); card.setText(name + " ›");
        card.setTextColor(0xFF16324E); card.setTextSize(15f); card.setTypeface(null, Typeface.BOLD);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(dp(10)); bg.setStroke(dp(1), 0xFFE4EDF6);
        card.setBackground(bg); card.setClickable(true);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); clp.bottomMargin = dp(10);
        card.setLayoutParams(clp);
        card.setOnClickListener(v -> startActivity(new Intent(this, SpareListActivity.class).putExtra("type", type)));
        return card;
    }

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
