/*
 * Builds the app's icon views from one static table in which each row holds a key, a background
 * color, a symbol and a label. colorOf and symbolOf look a key up in that table. circle uses them
 * to paint a white symbol on a colored oval. tile stacks a circle above a one-line caption.
 * manageTile lays a plus or minus badge over a tile's top-right corner. The class holds no state
 * apart from the public table, which is read again on every lookup.
 */
package cn.taldetix.zhuangwei;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 统一应用图标词汇表。
 *
 * 首页/管理员入口、底部 Tab、标签徽章都从这里取「同色系图标」：
 * 本地纯色圆 + 扁平 Unicode 符号。
 */
public class AppIcon {

    /** 词汇表：key、背景色、Unicode 符号、中文标签 */
    public static String[][] ICONS = {
            // key        color     symbol  label
            {"fill",         "#1677FF", "✍", "业务反馈"},
            {"move_apply",   "#1677FF", "➜", "同网格移机"},
            {"safety",       "#F53F3F", "!", "隐患上报"},
            {"recovery",     "#00B578", "⟳", "终端回收"},
            {"zhicha",       "#7C4DFF", "⚒", "质差修复"},
            {"material",     "#FF8F1F", "▣", "材料领用"},
            {"after_sale",   "#00A9C0", "📤", "寄售后激活"},
            {"router",       "#00A9C0", "📶", "路由器领取"},
            {"myrecords",    "#7C4DFF", "📋", "填报清单明细"},
            {"review",       "#00B578", "✓", "审批"},
            {"todo",         "#FF8F1F", "☰", "待办"},
            {"notice",       "#F53F3F", "📢", "公告"},
            {"salary",       "#1A7A44", "¥", "工资"},
            {"perf",         "#1677FF", "📊", "绩效"},
            {"me",           "#54657C", "👤", "我的"},
            {"work",         "#1677FF", "Σ", "今日汇总"},
            {"exception",    "#FF8F1F", "⚠", "异常回收"},
            {"move_settled", "#7C4DFF", "↗", "移机结算单"},
            {"docsign",      "#54657C", "📄", "文件签阅"},
            {"equipment",    "#1677FF", "🧰", "工器具"},
            {"profile",      "#54657C", "⚙", "个人信息"},
            {"survey",       "#7C4DFF", "📋", "问卷汇总"},
    };

    /**
     * Scans the rows in order and returns the first match, so with a duplicated key only its first
     * row counts. A null or unknown key matches no row and gets the neutral grey. The label column
     * is not read here; tile takes its caption as a parameter.
     */
    public static String colorOf(String key) {
        for (String[] r : ICONS) if (r[0].equals(key)) return r[1];
        return "#54657C";
    }

    /**
     * Uses the same first-match scan as colorOf, returning a bullet for an unknown or null key.
     */
    public static String symbolOf(String key) {
        for (String[] r : ICONS) if (r[0].equals(key)) return r[2];
        return "•";
    }

    /** 构造一个圆形图标块（纯色圆 + 白色符号）。 */
    public static View circle(Context ctx, String key, int sizeDp) {
        // Density converts the dp size into pixels for the layout params below.
        float d = ctx.getResources().getDisplayMetrics().density;
        TextView t = new TextView(ctx);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        // Color.parseColor throws on a malformed string; every table entry and the fallback are
        // #RRGGBB.
        bg.setColor(Color.parseColor(colorOf(key)));
        t.setBackground(bg);
        t.setText(symbolOf(key));
        t.setTextColor(0xFFFFFFFF);
        // The symbol is 45% of the diameter and is read as sp, so a 44dp circle gets a 19.8sp
        // glyph.
        t.setTextSize(sizeDp * 0.45f);
        t.setGravity(Gravity.CENTER);
        // Width and height are the same truncated pixel value, which keeps the background an exact
        // circle. For example, 44dp at density 2.75 gives 121 px. The params are LinearLayout's
        // because tile places the circle in a vertical LinearLayout.
        t.setLayoutParams(new LinearLayout.LayoutParams((int) (sizeDp * d), (int) (sizeDp * d)));
        return t;
    }

    /** 带标签的图标磁贴。 */
    public static View tile(Context ctx, String key, String label, int sizeDp, View.OnClickListener onClick) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // 4dp of padding on every side, truncated to whole pixels.
        int p = (int) (ctx.getResources().getDisplayMetrics().density * 4);
        col.setPadding(p, p, p, p);
        // The column reports itself clickable only when a listener is supplied.
        col.setClickable(onClick != null);
        col.addView(circle(ctx, key, sizeDp));
        TextView t = new TextView(ctx);
        t.setText(label);
        t.setTextColor(0xFF1A1A1A);
        t.setTextSize(11f);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        // The label spans the column width and is cut with an ellipsis instead of widening the tile.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 5dp gap between the circle and the caption.
        lp.topMargin = (int) (ctx.getResources().getDisplayMetrics().density * 5);
        t.setLayoutParams(lp);
        col.addView(t);
        if (onClick != null) col.setOnClickListener(onClick);
        return col;
    }

    /** 管理功能磁贴：图标 + 中文标签 + 右上角绿色 ＋（inFavs=true 显示为红色 －）。
     *  外层包 FrameLayout，徽章叠在右上角。 */
    public static View manageTile(Context ctx, String key, String label, boolean inFavs, int sizeDp,
                                  View.OnClickListener onClick) {
        // The tile is added first and the badge second, so the FrameLayout draws the badge on top
        // of the tile.
        FrameLayout stack = new FrameLayout(ctx);
        stack.addView(tile(ctx, key, label, sizeDp, onClick));
        TextView badge = new TextView(ctx);
        badge.setText(inFavs ? "－" : "＋");
        badge.setTextColor(inFavs ? 0xFFE34D4D : 0xFF1A7A44);   // 红 / 绿
        badge.setTextSize(15f);
        badge.setTypeface(null, android.graphics.Typeface.BOLD);
        badge.setBackgroundResource(R.drawable.tag_round);
        // mutate() gives this badge its own drawable state, so the tint does not reach other views
        // that use tag_round.
        badge.getBackground().mutate().setTint(inFavs ? 0xFFFDEDEC : 0xFFEAF6EF); // 浅底
        int bp = (int) (ctx.getResources().getDisplayMetrics().density * 6);
        badge.setPadding(bp, 0, bp, 0);
        // END|TOP gravity pins the badge to the top-end corner, which is the top right in
        // left-to-right layouts.
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        badge.setLayoutParams(blp);
        stack.addView(badge);
        return stack;
    }
}
