/*
 * Fetches a daily review report for the signed-in admin, draws it as cards, and lets the user copy
 * the report text that the server sends. onCreate wires the back and copy buttons, reads an
 * optional area filter, and calls load. load sends the request, and its callback either shows a
 * failure toast or hands the JSON to render. render rebuilds the card list with section, which
 * uses bigCell for the count tiles and brokenRow for per-person rows. render also saves the
 * server's text in lastText, which copyText reads; until a load succeeds, copying only shows a
 * toast.
 */
package cn.taldetix.zhuangwei;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

// 每日复盘文案
public class FuPanActivity extends AppCompatActivity {
    /**
     * Container for the cards. Each render clears it and fills it again.
     */
    private LinearLayout box;
    /**
     * Stays empty until render stores the server text; copyText refuses to copy while it is empty.
     */
    private String lastText = "";
    /**
     * Used twice: as an optional query parameter in load, and in render to choose between the city
     * and rural cards in area_only mode.
     */
    private String area = "";   // 区域筛选：city 等，空表示不限

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_fupan);
        findViewById(R.id.fpBack).setOnClickListener(v -> finish());
        findViewById(R.id.fpCopy).setOnClickListener(v -> copyText());
        box = findViewById(R.id.fpBox);
        // A missing extra becomes "", so load adds no area parameter, and an area_only response
        // then falls through to the rural card.
        String a = getIntent().getStringExtra("area");
        area = a != null ? a : "";
        load();
    }

    private void load() {
        // The token and area are appended as they are, so area "city" gives
        // "/api/admin/fupan?token=<token>&area=city".
        StringBuilder url = new StringBuilder("/api/admin/fupan?token=").append(ZWData.token);
        if (area != null && !area.isEmpty()) url.append("&area=").append(area);
        Api.get(url.toString(), new Api.Callback() {
            @Override public void onResult(JSONObject d, Exception e) {
                // A call counts as failed on an exception, a null body, or an "ok" that is false
                // or missing, since optBoolean defaults to false.
                if (e != null || d == null || !d.optBoolean("ok")) {
                    // The server's "msg" is preferred when present; otherwise the generic network
                    // message is used.
                    String msg = d != null && d.has("msg") ? d.optString("msg","加载失败，请检查网络") : "加载失败，请检查网络";
                    // token 为空时提示重新登录并结束
                    if (ZWData.token==null || ZWData.token.isEmpty()) msg = "登录已失效，请退出重新登录";
                    // A missing token overrides any server message. The same check then closes the
                    // screen, while other failures leave the screen open without calling render.
                    Toast.makeText(FuPanActivity.this, msg, Toast.LENGTH_LONG).show();
                    if (ZWData.token==null || ZWData.token.isEmpty()) finish();
                    return;
                }
                render(d);
            }
        });
    }

    private void render(JSONObject d) {
        // Clearing first keeps a repeated render from stacking a second set of cards under the old
        // ones.
        box.removeAllViews();
        // Flags are checked in order: "combined" wins over "area_only", and with neither set both
        // the city and rural cards are shown.
        if (d.optBoolean("combined")) {
            // “全区合计”：城区 + 农村 加在一起，作为一个完整报表
            box.addView(section("全区合计（城区+农村）", "#7C4DFF", d.optJSONObject("all")));
        } else if (d.optBoolean("area_only")) {
            // 只显示本区
            if ("city".equals(area)) box.addView(section("岳池城区", "#1677FF", d.optJSONObject("city")));
            else box.addView(section("岳池农村", "#00B578", d.optJSONObject("rural")));
        } else {
            // 不限区域：分别显示城区和农村
            box.addView(section("岳池城区", "#1677FF", d.optJSONObject("city")));
            box.addView(section("岳池农村", "#00B578", d.optJSONObject("rural")));
        }
        // The text is saved only after the views are built; a missing "text" leaves "" so the copy
        // button keeps reporting that nothing is loaded.
        lastText = d.optString("text", "");
    }

    /**
     * Builds one card: a colored bar and title, then the FTTR and smart-screen tiles, the CP and
     * next-day tiles, optional branch rows, weekly tiles, the weekly name list and today's person
     * rows. A null section gets only the header and a no-data line.
     */
    private View section(String title, String color, JSONObject s) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setBackgroundResource(R.drawable.card_sched); card.setPadding(dp(14),dp(12),dp(14),dp(12));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); cp.bottomMargin = dp(10); card.setLayoutParams(cp);

        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        // parseColor throws IllegalArgumentException on a malformed string; every caller here
        // passes a fixed "#RRGGBB" constant.
        View bar = new View(this); bar.setBackgroundColor(Color.parseColor(color));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(4), dp(16)); lp.rightMargin=dp(7); bar.setLayoutParams(lp); head.addView(bar);
        TextView t = new TextView(this); t.setText(title); t.setTextColor(0xFF1A1A1A); t.setTextSize(16); t.setTypeface(null, Typeface.BOLD); head.addView(t);
        card.addView(head);

        // s is null when the key is absent or is not an object, because optJSONObject returns null
        // in both cases.
        if (s == null) {
            TextView e = new TextView(this); e.setText("暂无数据"); e.setTextColor(0xFFAAB6C4); e.setTextSize(13); e.setPadding(0,dp(10),0,0); card.addView(e); return card;
        }
        // 大数据格：FTTR/天翼屏；当日CP/次日预约；本周破零率
        GridLayout fttrGrid = new GridLayout(this); fttrGrid.setColumnCount(2);
        // Each grid has two columns, so its two bigCells sit side by side; missing counts show as
        // 0.
        fttrGrid.addView(bigCell(s.optInt("fttr",0)+" 个", "FTTR升级", 0xFF1677FF));
        fttrGrid.addView(bigCell(s.optInt("zhiping",0)+" 台", "天翼智屏", 0xFF00B578));
        LinearLayout.LayoutParams fttrLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); fttrLp.topMargin=dp(10); fttrGrid.setLayoutParams(fttrLp); card.addView(fttrGrid);
        GridLayout cpGrid = new GridLayout(this); cpGrid.setColumnCount(2);
        cpGrid.addView(bigCell(s.optInt("cp",0)+" 单", "当日CP结队", 0xFFFF8F1F));
        cpGrid.addView(bigCell(s.optInt("next",0)+" 单", "次日预约上门", 0xFF00B578));
        LinearLayout.LayoutParams cpLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); cpLp.topMargin=dp(4); cpGrid.setLayoutParams(cpLp); card.addView(cpGrid);
        // 各分支局 CP结队 / 次日预约上门 明细
        JSONArray branches = s.optJSONArray("branches");
        // The branch block, including its title, is left out when the array is absent or empty,
        // and non-object entries are skipped.
        if (branches != null && branches.length() > 0) {
            TextView branchTitle = new TextView(this); branchTitle.setText("✓ 各分支局 · CP结队 / 预约上门"); branchTitle.setTextColor(0xFF1A1A1A); branchTitle.setTextSize(13); branchTitle.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams branchLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); branchLp.topMargin=dp(10); branchLp.bottomMargin=dp(4); card.addView(branchTitle, branchLp);
            for (int bi=0; bi<branches.length(); bi++) {
                JSONObject bo = branches.optJSONObject(bi); if (bo == null) continue;
                LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackgroundResource(R.drawable.todo_item); row.setPadding(dp(10),dp(8),dp(10),dp(8));
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); rp.bottomMargin=dp(6); row.setLayoutParams(rp);
                TextView dot = new TextView(this); dot.setText("●"); dot.setTextColor(0xFFFF8F1F); dot.setTextSize(10); row.addView(dot);
                TextView nm = new TextView(this); nm.setText(bo.optString("branch","")); nm.setTextColor(0xFF2B3A55); nm.setTextSize(13); nm.setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); np.leftMargin=dp(7); row.addView(nm, np);
                TextView vv = new TextView(this); vv.setText("CP " + bo.optInt("cp",0) + " · 预约 " + bo.optInt("next",0)); vv.setTextColor(0xFF7C4DFF); vv.setTextSize(12); vv.setTypeface(null, Typeface.BOLD); row.addView(vv);
                card.addView(row);
            }
        }
        GridLayout weekGrid = new GridLayout(this); weekGrid.setColumnCount(2);
        weekGrid.addView(bigCell(s.optInt("week_broken",0)+" 人", "本周累计破零", 0xFF1677FF));
        // optInt truncates a fractional rate, so 87.6 shows as "87%".
        weekGrid.addView(bigCell(s.optInt("rate",0)+"%", "破零率（应到"+s.optInt("total_people",0)+"人）", 0xFFF53F3F));
        LinearLayout.LayoutParams weekLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); weekLp.topMargin=dp(4); weekGrid.setLayoutParams(weekLp); card.addView(weekGrid);

        // 本周破零人员名单：标题含人数，0人时显示占位
        JSONArray wn = s.optJSONArray("week_names");
        // wc counts every array entry, including blank strings, so the title count can be higher
        // than the number of names joined below.
        int wc = wn == null ? 0 : wn.length();
        TextView wt = new TextView(this); wt.setText("✓ 本周破零人员（" + wc + " 人）"); wt.setTextColor(0xFF1A1A1A); wt.setTextSize(13); wt.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams wtp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); wtp.topMargin=dp(10); wtp.bottomMargin=dp(4); card.addView(wt, wtp);
        if (wc > 0) {
            StringBuilder wsb = new StringBuilder();
            // Names are joined with "、" and blanks are skipped, so ["A","","B"] shows "A、B" under
            // a title reading 3 people.
            for (int wi=0; wi<wc; wi++) { String nm = wn.optString(wi, ""); if (!nm.isEmpty()) { if (wsb.length()>0) wsb.append("、"); wsb.append(nm); } }
            TextView wb = new TextView(this); wb.setText(wsb.toString()); wb.setTextColor(0xFF2B3A55); wb.setTextSize(13); wb.setTypeface(null, Typeface.BOLD);
            wb.setBackgroundResource(R.drawable.todo_item); wb.setPadding(dp(10),dp(8),dp(10),dp(8)); wb.setLineSpacing(dp(3), 1f);
            LinearLayout.LayoutParams wbp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); wbp.bottomMargin=dp(6); card.addView(wb, wbp);
        } else {
            TextView wempty = new TextView(this); wempty.setText("本周暂无破零人员"); wempty.setTextColor(0xFFAAB6C4); wempty.setTextSize(12); wempty.setGravity(Gravity.CENTER); wempty.setPadding(0, dp(6), 0, dp(6)); card.addView(wempty);
        }

        JSONArray arr = s.optJSONArray("broken");
        // bc is the raw array length; the placeholder below shows only when bc is 0, and entries
        // that are not objects are skipped when rows are built.
        int bc = arr == null ? 0 : arr.length();
        TextView todayTitle = new TextView(this); todayTitle.setText("✓ 今日破零人员（" + bc + " 人）"); todayTitle.setTextColor(0xFF1A1A1A); todayTitle.setTextSize(13); todayTitle.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams todayLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); todayLp.topMargin=dp(10); todayLp.bottomMargin=dp(4); card.addView(todayTitle, todayLp);
        for (int i=0;i<bc;i++) {
            JSONObject o = arr.optJSONObject(i); if (o==null) continue;
            card.addView(brokenRow(o));
        }
        if (bc == 0) {
            TextView todayEmpty = new TextView(this); todayEmpty.setText("今日暂无破零人员"); todayEmpty.setTextColor(0xFFAAB6C4); todayEmpty.setTextSize(12); todayEmpty.setGravity(Gravity.CENTER); todayEmpty.setPadding(0, dp(6), 0, dp(6)); card.addView(todayEmpty);
        }
        return card;
    }

    /**
     * One row per person: a green dot, "name · branch" in the middle, and the "items" string on
     * the right.
     */
    private View brokenRow(JSONObject o) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); r.setBackgroundResource(R.drawable.todo_item); r.setPadding(dp(10),dp(8),dp(10),dp(8));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); rp.bottomMargin=dp(6); r.setLayoutParams(rp);
        TextView dot = new TextView(this); dot.setText("●"); dot.setTextColor(0xFF00B578); dot.setTextSize(10); r.addView(dot);
        TextView nm = new TextView(this);
        nm.setText(o.optString("name","")+" · "+o.optString("branch",""));
        nm.setTextColor(0xFF2B3A55); nm.setTextSize(13); nm.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 makes the name take the leftover width, which pushes the items
        // text to the right edge.
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); np.leftMargin=dp(7); r.addView(nm, np);
        // 数量加粗
        TextView vv = new TextView(this); vv.setText(o.optString("items","")); vv.setTextColor(0xFF7C4DFF); vv.setTextSize(12); vv.setTypeface(null, Typeface.BOLD); r.addView(vv);
        return r;
    }

    // 浅灰卡 + 上数字下标签 + 彩色大字
    private View bigCell(String num, String label, int color) {
        // A tile with a large colored number above a small gray label, meant to sit inside a
        // GridLayout.
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER); c.setBackgroundResource(R.drawable.data_cell); c.setPadding(dp(2),dp(11),dp(2),dp(9));
        TextView tn = new TextView(this); tn.setText(num); tn.setTextColor(color); tn.setTextSize(21); tn.setTypeface(null, Typeface.BOLD); tn.setGravity(Gravity.CENTER); c.addView(tn);
        // 标签居中，最多两行
        TextView tl = new TextView(this); tl.setText(label); tl.setTextColor(0xFF7A8AA0); tl.setTextSize(11); tl.setGravity(Gravity.CENTER); tl.setMaxLines(2);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); llp.topMargin=dp(3); c.addView(tl, llp);
        // Undefined column position with weight 1 and width 0 lets GridLayout split the row
        // evenly, so two tiles each get half the width.
        GridLayout.LayoutParams gp = new GridLayout.LayoutParams(); gp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f); gp.width=0; gp.setMargins(dp(3),dp(3),dp(3),dp(3)); c.setLayoutParams(gp);
        return c;
    }

    private void copyText() {
        // Guards against copying before a successful load, and also when the server sent an empty
        // text.
        if (lastText == null || lastText.isEmpty()) { Toast.makeText(this, "数据未加载，请稍后重试", Toast.LENGTH_SHORT).show(); return; }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip is plain text labeled "fupan" and replaces whatever the clipboard held before.
        cm.setPrimaryClip(ClipData.newPlainText("fupan", lastText));
        Toast.makeText(this, "复盘文案已复制，可粘贴到微信群", Toast.LENGTH_LONG).show();
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel: at density 2.75, 14dp gives 38.5 + 0.5
     * = 39 px.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
}
