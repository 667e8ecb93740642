/*
 * Builds the post-login area-choice screen entirely in code as one vertical LinearLayout: a
 * greeting taken from the "login_name" extra, a subtitle, two coloured area cards, a shared-data
 * note and a logout link. Each card comes from areaCard and opens AreaHubActivity with an "area"
 * extra of "city" or "rural", leaving this screen on the back stack. Logout clears ZWData and the
 * "login" preferences, then opens MainActivity and finishes. The back key sends the whole task to
 * the background. Every size goes through dp so spacing scales with screen density.
 */
package cn.taldetix.zhuangwei;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 登录后的区域选择页。
 * 顶部显示欢迎语，点击区域卡片进入对应 AreaHubActivity。
 */
public class AreaPickActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 浅色背景
        root.setBackgroundColor(0xFFF7F9FC);
        // The same padding goes on the left and right edges; the top and bottom get their own,
        // larger top value.
        int pad = dp(22);
        root.setPadding(pad, dp(40), pad, dp(24));
        setContentView(root);

        // 顶部欢迎语（带登录名）
        TextView welcome = new TextView(this);
        String name = getIntent().getStringExtra("login_name");
        // A null or empty name leaves the greeting blank, so a bare "，您好" is never shown.
        welcome.setText(name == null || name.isEmpty() ? "" : (name + "，您好"));
        welcome.setTextColor(0xFF16324E); welcome.setTextSize(20);
        welcome.setTypeface(null, android.graphics.Typeface.BOLD);
        welcome.setGravity(Gravity.CENTER);
        root.addView(welcome);
        TextView sub = new TextView(this);
        sub.setText("请选择要进入的工作区域");
        sub.setTextColor(0xFF7A8AA0); sub.setTextSize(13);
        sub.setGravity(Gravity.CENTER); sub.setPadding(0, dp(6), 0, dp(34));
        root.addView(sub);

        // 城区
        root.addView(areaCard("🏙️ 岳池城区", "城区审批数据 · 安全/回收/售后/绩效/证件等",
                0xFF1677FF, "city", 0));
        // 农村
        root.addView(areaCard("🌾 岳池农村", "农村审批数据 · 安全/回收/售后/绩效/证件等",
                0xFF0E9F6E, "rural", dp(14)));

        // 共用说明
        TextView note = new TextView(this);
        note.setText("汇总看板、每日复盘、路由器、材料、移机为全区共用，区域通道内可直达；\n两区数据随时可切换（工作台右上角）");
        note.setTextColor(0xFFAAB6C4); note.setTextSize(11);
        note.setLineSpacing(dp(3), 1f); note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams notep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        notep.topMargin = dp(30);
        note.setLayoutParams(notep);
        root.addView(note);

        // 退出登录：清除会话和保存的登录信息，回到 MainActivity
        TextView logout = new TextView(this);
        logout.setText("退出登录");
        logout.setTextColor(0xFF54657C); logout.setTextSize(13);
        logout.setGravity(Gravity.CENTER);
        logout.setPadding(0, dp(12), 0, dp(6));
        // The session and stored login are cleared before MainActivity starts, and finish removes
        // this screen so back cannot return to it after logout.
        logout.setOnClickListener(v -> {
            ZWData.clear();
            getSharedPreferences("login", MODE_PRIVATE).edit().clear().apply();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        LinearLayout.LayoutParams logoutp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoutp.topMargin = dp(8);
        logout.setLayoutParams(logoutp);
        root.addView(logout);
    }

    /**
     * marginTop is already in pixels: the first card passes 0 and the second passes dp(14).
     */
    private LinearLayout areaCard(String title, String tags, int color, String area, int marginTop) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(20), dp(20), dp(20));
        // Each card gets its own GradientDrawable, so its colour and 16dp corner radius do not
        // affect the other card.
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(16));
        card.setBackground(bg);
        card.setClickable(true);
        card.setGravity(Gravity.CENTER);
        // The area key is passed through unchanged; the activity is not finished, so leaving
        // AreaHubActivity returns here.
        card.setOnClickListener(v -> startActivity(
                new Intent(this, AreaHubActivity.class).putExtra("area", area)));

        TextView titleView = new TextView(this);
        titleView.setText(title); titleView.setTextColor(0xFFFFFFFF); titleView.setTextSize(19);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD); titleView.setGravity(Gravity.CENTER);
        card.addView(titleView);
        TextView tagsView = new TextView(this);
        tagsView.setText(tags); tagsView.setTextColor(0xCCFFFFFF); tagsView.setTextSize(12);
        tagsView.setGravity(Gravity.CENTER); tagsView.setPadding(0, dp(7), 0, 0);
        card.addView(tagsView);
        TextView enterHint = new TextView(this);
        enterHint.setText("点此进入 ›"); enterHint.setTextColor(0xFFFFFFFF); enterHint.setTextSize(11);
        enterHint.setGravity(Gravity.CENTER); enterHint.setPadding(0, dp(10), 0, 0);
        card.addView(enterHint);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = marginTop;
        card.setLayoutParams(lp);
        return card;
    }

    // 系统返回键：将应用退到后台，而不是回退到上一页
    @Override
    public void onBackPressed() { moveTaskToBack(true); }

    /**
     * Converts dp to pixels, rounded to nearest: 22 at density 2.75 is 60.5, plus 0.5 gives 61.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
