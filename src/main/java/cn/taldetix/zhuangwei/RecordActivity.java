/*
 * Shows the signed-in user's records for one module at a time, fetched from the server and
 * filtered by month on the device. onCreate reads the module key from the intent, builds the tab
 * strip and calls load. load stores the reply's rows (and, for materials, stock) in allRows and
 * stockArr, and renderList redraws from those cached arrays, so a month change redraws without
 * another request. Switching tabs resets the month to the current one, rebuilds the tabs and
 * reloads. Router rows whose status is 已出库 get a button that opens a dialog collecting exactly qty
 * distinct access numbers before posting them; a successful post triggers a reload.
 */
package cn.taldetix.zhuangwei;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordActivity extends AppCompatActivity {
    /**
     * Each entry is {icon, label, module key}. The key is sent as the type query value and
     * compared against type, and the array order sets the tab order and the index pairing with
     * tabViews.
     */
    private static final String[][] MODULES = {
            {"📝","日报","fill"},{"🛠","质差","zhicha"},{"🚨","隐患","safety"},
            {"📱","回收","recovery"},{"➜","移机","move"},{"▣","材料","material"},
            {"📤","售后","after_sale"},{"📶","路由","router"}};

    /**
     * type holds the current module key; month holds a yyyy-MM prefix, and an empty month means
     * all months.
     */
    private String type = "fill", month = "";
    /**
     * The last successful reply is cached here so that renderList and pickMonth can work without
     * the network.
     */
    private JSONArray allRows = new JSONArray(), stockArr = new JSONArray();
    private LinearLayout tabRow, list;
    private TextView monthView, totalView;
    /**
     * Filled in the same order as MODULES, so index i of this list is the tab for MODULES[i].
     */
    private final List<TextView> tabViews = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_record);
        type = getIntent().getStringExtra("type");
        // A missing or empty extra falls back to the daily report module.
        if (type == null || type.isEmpty()) type = "fill";
        tabRow = findViewById(R.id.rTabs); list = findViewById(R.id.rList);
        monthView = findViewById(R.id.rMonth); totalView = findViewById(R.id.rTotal);
        findViewById(R.id.rBack).setOnClickListener(v -> finish());
        findViewById(R.id.rGoFill).setOnClickListener(v -> goFill());
        monthView.setOnClickListener(v -> pickMonth());
        if (ZWData.user != null) ((TextView) findViewById(R.id.rUser)).setText(ZWData.user.optString("name",""));
        // Same pattern as the month prefix matched against row dates in renderList, so the default
        // view is the current month.
        month = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date());
        monthView.setText("月份：" + month + " ▾");
        renderTabs();
        // For these two modules the tab strip is hidden, so the user cannot switch modules from
        // this screen.
        if ("material".equals(type) || "recovery".equals(type)) tabRow.setVisibility(View.GONE);
        load();
    }

    /**
     * onResume also runs right after onCreate, so on first display load runs once from each; it
     * also refreshes the list when returning from the form screen.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    /** 8 个 Tab 横向排列 */
    private void renderTabs() {
        // Rebuilt from scratch each time so the child views and tabViews stay in the same order as
        // MODULES.
        tabRow.removeAllViews(); tabViews.clear();
        for (String[] m : MODULES) {
            TextView tv = new TextView(this);
            tv.setText(m[0] + " " + m[1]);
            tv.setTextSize(13); tv.setTypeface(null, Typeface.BOLD); tv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(30));
            lp.rightMargin = dp(6); tv.setLayoutParams(lp);
            final String t = m[2];
            tv.setOnClickListener(v -> {
                // Tapping the current tab does nothing; any other tab switches module, resets the
                // month to the current one, rebuilds the tabs to move the highlight and fetches
                // again.
                if (!t.equals(type)) { type = t; month = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date()); monthView.setText("月份："+month+" ▾"); renderTabs(); load(); }
            });
            tabRow.addView(tv); tabViews.add(tv);
        }
        // Second pass: only the tab whose key equals type gets the selected colors, and every
        // other tab gets the plain ones.
        for (int i = 0; i < MODULES.length && i < tabViews.size(); i++) {
            TextView tv = tabViews.get(i); boolean sel = MODULES[i][2].equals(type);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(15)); bg.setColor(sel ? 0xFF16324E : 0xFFF0F3F8);
            tv.setBackground(bg);
            tv.setTextColor(sel ? 0xFFFFFFFF : 0xFF3A4A5E);
            tv.setPadding(dp(13),0,dp(13),0);
        }
    }

    private void load() {
        // The loading text stays until the callback clears the list.
        list.removeAllViews(); list.addView(loading());
        // The module at request time is captured so the callback can compare it with type once the
        // reply arrives.
        final String asked = type;
        Api.get("/api/my_records?token=" + ZWData.token + "&type=" + type, new Api.Callback() {
            @Override public void onResult(JSONObject json, Exception e) { runOnUiThread(() -> {
                // A reply for a tab the user has already left is dropped.
                if (!asked.equals(type)) return;
                list.removeAllViews();
                // On any failure the list shows one tappable row whose click calls load again; the
                // cached arrays are left as they were.
                if (e != null || json == null || !json.optBoolean("ok")) { list.addView(empty("加载失败，点击重试", v -> load())); return; }
                // A missing array becomes empty so renderList and pickMonth can loop without null
                // checks.
                allRows = json.optJSONArray("rows") != null ? json.optJSONArray("rows") : new JSONArray();
                stockArr = json.optJSONArray("stock") != null ? json.optJSONArray("stock") : new JSONArray();
                renderList();
            });}
        });
    }

    // 筛月份
    private void renderList() {
        list.removeAllViews();
        List<JSONObject> filtered = new ArrayList<>();
        for (int i = 0; i < allRows.length(); i++) {
            JSONObject r = allRows.optJSONObject(i); if (r == null) continue;
            // Router rows are never filtered by month. Other rows are kept when month is empty or
            // their date string starts with the yyyy-MM prefix; a row without a date drops out
            // whenever a month is set.
            if ("router".equals(type) || month.isEmpty() || r.optString("date","").startsWith(month)) filtered.add(r);
        }
        // The suffix with the overall count appears only while a month is set, e.g. 3 matching
        // rows of 10 show 3 first and 10 in parentheses.
        totalView.setText("共 " + filtered.size() + " 条" + (!month.isEmpty() ? "（全部 " + allRows.length() + " 条）" : ""));
        // The stock card comes before the rows and is shown even when no row matches the month.
        if ("material".equals(type) && stockArr != null && stockArr.length() > 0) list.addView(stockSection());
        if (filtered.isEmpty()) { list.addView(empty("暂无" + moduleLabel(type) + "记录", null)); return; }
        for (JSONObject r : filtered) list.addView(row(r));
    }

    /**
     * Builds one record card: the title with an optional status pill, then optional sub and date
     * lines, each skipped when its field is empty.
     */
    private View row(JSONObject r) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.mr_card); card.setPadding(dp(10),dp(8),dp(10),dp(8));
        LinearLayout.LayoutParams clp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); clp.bottomMargin=dp(8); card.setLayoutParams(clp);

        // 标题 + 状态胶囊
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this); title.setText(r.optString("title","")); title.setTextColor(0xFF1A1A1A); title.setTextSize(14); title.setTypeface(null,Typeface.BOLD);
        title.setSingleLine(true); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take the remaining width, so the pill stays at
        // the right end and a long title is cut with an ellipsis.
        top.addView(title, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
        String st = r.optString("status",""); if (!st.isEmpty()) top.addView(statusPill(st));
        card.addView(top);
        String sub = r.optString("sub",""); if (!sub.isEmpty()) { TextView sv=new TextView(this); sv.setText(sub); sv.setTextColor(0xFF555566); sv.setTextSize(13); LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); slp.topMargin=dp(4); card.addView(sv,slp); }
        String date = r.optString("date",""); if (!date.isEmpty()) { TextView dv=new TextView(this); dv.setText(date); dv.setTextColor(0xFF9AA5B1); dv.setTextSize(12); LinearLayout.LayoutParams dlp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); dlp.topMargin=dp(5); card.addView(dv,dlp); }

        // 路由：已出库 -> 回填接入号按钮
        if ("router".equals(type) && "已出库".equals(r.optString("status","")))  {
            // A qty that is missing or below 1 is shown as 1, the same clamp showBackfillDialog
            // uses.
            TextView bt=new TextView(this); bt.setText("＋ 回填接入号（出库 "+Math.max(1,r.optInt("qty",1))+" 台）");
            bt.setTextColor(0xFFFFFFFF); bt.setTextSize(13.5f); bt.setTypeface(null,Typeface.BOLD); bt.setGravity(Gravity.CENTER);
            GradientDrawable bg=new GradientDrawable(); bg.setColor(0xFFFF8F1F); bg.setCornerRadius(dp(9)); bt.setBackground(bg);
            bt.setPadding(0,dp(9),0,dp(9)); bt.setClickable(true);
            LinearLayout.LayoutParams blp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); blp.topMargin=dp(8); card.addView(bt,blp);
            bt.setOnClickListener(v -> showBackfillDialog(r));
        }
        return card;
    }

    /** 路由回填接入号弹窗 */
    private void showBackfillDialog(JSONObject r) {
        // Because of the clamp, submitting always needs at least one access number.
        final int qty = Math.max(1, r.optInt("qty",1));
        // Entered numbers in entry order; shared by the add button, the chip removal handler and
        // the submit check.
        final List<String> accs = new ArrayList<>();
        EditText et = new EditText(this); et.setTextSize(15); et.setHint("输入接入号（第 1 条 / 共 "+qty+" 条）");
        GradientDrawable bg=new GradientDrawable(); bg.setCornerRadius(dp(10)); bg.setColor(0xFFF8FAFC); bg.setStroke(dp(1),0xFFE0E0E0); et.setBackground(bg); et.setPadding(dp(12),dp(11),dp(12),dp(11));

        TextView count=new TextView(this); count.setText("已回填 0 / "+qty); count.setTextColor(0xFF1677FF); count.setTextSize(13); count.setTypeface(null,Typeface.BOLD);
        // 输入 + 添加按钮横排
        LinearLayout inRow=new LinearLayout(this); inRow.setOrientation(LinearLayout.HORIZONTAL);
        inRow.addView(et, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
        TextView add=new TextView(this); add.setText("确定"); add.setTextColor(0xFFFFFFFF); add.setTextSize(14); add.setTypeface(null,Typeface.BOLD); add.setGravity(Gravity.CENTER);
        GradientDrawable ag=new GradientDrawable(); ag.setColor(0xFF1677FF); ag.setCornerRadius(dp(8)); add.setBackground(ag); add.setPadding(dp(16),0,dp(16),0);
        inRow.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout chips=new LinearLayout(this); chips.setOrientation(LinearLayout.VERTICAL); chips.setPadding(0,dp(6),0,0);
        LinearLayout cont=new LinearLayout(this); cont.setOrientation(LinearLayout.VERTICAL); cont.setPadding(dp(16),dp(4),dp(16),0);
        cont.addView(count); cont.addView(inRow,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); cont.addView(chips);

        // The positive button gets a null listener here and is rewired in the show listener, so a
        // click that fails validation leaves the dialog open instead of it closing by default.
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("回填接入号").setMessage("该单出库 "+qty+" 台，一条一条录入接入号").setView(cont)
                .setPositiveButton("提交回填", null).setNegativeButton("取消", null).create();

        // Blank or already-listed input is rejected with a toast. Adding does not stop at qty; the
        // submit check rejects any count other than qty.
        add.setOnClickListener(v -> {
            String val = et.getText().toString().trim();
            if (val.isEmpty()) { Toast.makeText(this,"请输入接入号",Toast.LENGTH_SHORT).show(); return; }
            if (accs.contains(val)) { Toast.makeText(this,"该接入号已添加",Toast.LENGTH_SHORT).show(); return; }
            accs.add(val); et.setText("");
            count.setText("已回填 "+accs.size()+" / "+qty);
            et.setHint("输入接入号（第 "+(accs.size()+1)+" 条 / 共 "+qty+" 条）");
            // chip
            TextView cp=new TextView(this); cp.setText(val+"   ✕"); cp.setTextColor(0xFFA04070); cp.setTextSize(12); cp.setPadding(dp(8),dp(4),dp(8),dp(4));
            GradientDrawable cg=new GradientDrawable(); cg.setColor(0xFFFFFFFF); cg.setCornerRadius(dp(6)); cg.setStroke(dp(1),0xFFF0C6E0); cp.setBackground(cg);
            chips.addView(cp,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            // Tapping a chip removes that number from accs and from the view, then updates the
            // counter and the hint's next index.
            cp.setOnClickListener(x -> { accs.remove(val); chips.removeView(cp); count.setText("已回填 "+accs.size()+" / "+qty); et.setHint("输入接入号（第 "+(accs.size()+1)+" 条 / 共 "+qty+" 条）"); });
        });

        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Submission needs exactly qty numbers, e.g. 2 entered for a qty of 3 shows the
            // shortfall and keeps the dialog open.
            if (accs.size() != qty) { Toast.makeText(this,"已回填 "+accs.size()+" / "+qty+" 条，需回填 "+qty+" 条",Toast.LENGTH_SHORT).show(); return; }
            // The numbers are joined with commas in entry order; any exception from building the
            // body is swallowed.
            JSONObject body=new JSONObject(); try { body.put("token",ZWData.token); body.put("id",r.optString("id","")); body.put("acc_numbers", String.join(",",accs)); } catch(Exception ignored){}
            Api.post("/api/router_backfill", body, new Api.Callback() {
                @Override public void onResult(JSONObject resp, Exception e){ runOnUiThread(() -> {
                    boolean ok = resp!=null && resp.optBoolean("ok");
                    // Without a response object, the network error text is shown. Otherwise the
                    // server's msg is shown, defaulting to a success or failure text by ok.
                    String msg = resp!=null ? resp.optString("msg", ok ? "提交成功" : "提交失败") : "网络错误，请重试";
                    Toast.makeText(RecordActivity.this, msg, Toast.LENGTH_LONG).show();
                    // Only a successful backfill closes the dialog and reloads the list.
                    if (ok) { dlg.dismiss(); load(); }
                });}
            });
        }));
        dlg.show();
    }

    private View statusPill(String st) {
        int fg,bg;
        // The checks run in order and the first match wins, so a status containing both 待 and 已
        // takes the first color pair; a status matching none gets the last pair.
        if(st.contains("待"))       {fg=0xFFE67E22;bg=0xFFFDF3E7;}
        else if(st.contains("驳")||st.contains("退")||st.contains("拒")) {fg=0xFFD9534F;bg=0xFFFDE8E8;}
        else if(st.contains("已")||st.contains("通过")||st.contains("批准")) {fg=0xFF1A7A44;bg=0xFFE8F5E9;}
        else                         {fg=0xFF6A1B9A;bg=0xFFF3E5F5;}
        TextView t=new TextView(this); t.setText(st); t.setTextColor(fg); t.setTextSize(12); t.setTypeface(null,Typeface.BOLD);
        GradientDrawable g=new GradientDrawable(); g.setColor(bg); g.setCornerRadius(dp(8)); t.setBackground(g);
        t.setPadding(dp(8),dp(2),dp(8),dp(2)); return t;
    }

    /**
     * Builds the month choices from the cached rows: the first seven characters of each date of at
     * least that length, deduplicated, sorted descending as strings, which puts yyyy-MM values
     * newest first.
     */
    private void pickMonth() {
        Set<String> set = new LinkedHashSet<>();
        for (int i = 0; i < allRows.length(); i++) { JSONObject r=allRows.optJSONObject(i); if(r!=null){ String d=r.optString("date",""); if(d.length()>=7) set.add(d.substring(0,7)); } }
        ArrayList<String> months=new ArrayList<>(set); Collections.sort(months,Collections.reverseOrder());
        List<String> items=new ArrayList<>(); items.add("全部记录"); items.addAll(months); String[] arr=items.toArray(new String[0]);
        // Item 0 stands for all records. With an empty month it is preselected; a month with no
        // rows, such as the default current month, gives indexOf -1, which is clamped to 0.
        new AlertDialog.Builder(this).setTitle("选择月份").setSingleChoiceItems(arr, month.isEmpty()?0:Math.max(0,items.indexOf(month)), (d,which)->{
            // A choice only re-filters the cached rows through renderList; nothing is fetched
            // again.
            month = which==0 ? "" : arr[which]; monthView.setText("月份："+(which==0?"全部":arr[which])+" ▾"); d.dismiss(); renderList();
        }).setNegativeButton("取消",null).show();
    }

    private void goFill() {
        // Admin accounts are stopped here with a toast and never reach the form.
        if (ZWData.admin) { Toast.makeText(this,"管理员账号无需填报，可查看记录",Toast.LENGTH_SHORT).show(); return; }
        // The quality tab opens the form with the fill type; every other key is passed through
        // unchanged.
        Intent i=new Intent(this, FormActivity.class); i.putExtra("type", "zhicha".equals(type)?"fill":type); startActivity(i);
    }

    /**
     * A null or unknown key gives an empty label, so the empty-state text then has no module name.
     */
    private String moduleLabel(String t){ if(t==null)t=""; switch(t){case"fill":return"日报";case"certificate":return"证件";case"zhicha":return"质差";case"safety":return"隐患";case"recovery":return"回收";case"move":return"移机";case"material":return"材料";case"after_sale":return"售后";case"router":return"路由";default:return"";} }

    /** 材料模块：当前库存明细（可用 / 申领受限依据） */
    private View stockSection() {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.mr_card); card.setPadding(dp(10), dp(9), dp(10), dp(8));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); clp.bottomMargin = dp(10); card.setLayoutParams(clp);

        TextView title = new TextView(this); title.setText("📦 当前库存明细（可用量）");
        title.setTextColor(0xFF33465C); title.setTextSize(13.5f); title.setTypeface(null, Typeface.BOLD); card.addView(title);
        TextView tip = new TextView(this); tip.setText("可用 = 当前库存 - 待领取；申领数量不能超过可用量");
        tip.setTextColor(0xFFAAB6C4); tip.setTextSize(10.5f); tip.setPadding(0, dp(2), 0, dp(6)); card.addView(tip);

        // Four columns; cells beyond the fourth wrap onto new rows.
        GridLayout grid = new GridLayout(this); grid.setColumnCount(4);
        for (int i = 0; i < stockArr.length(); i++) {
            JSONObject s = stockArr.optJSONObject(i); if (s == null) continue;
            int avail = s.optInt("avail", 0), thr = s.optInt("threshold", 0);
            // Three colors: one for nothing available (avail 0 or below), one when a positive
            // threshold exists and avail is under it, and a default. E.g. avail 3 with threshold 5
            // gets the middle color, while threshold 0 never triggers it.
            int color = avail <= 0 ? 0xFFD9534F : (thr > 0 && avail < thr ? 0xFFE67E22 : 0xFF2456A6);
            grid.addView(stockCell(String.valueOf(avail), s.optString("label",""), s.optString("unit",""), color));
        }
        card.addView(grid); return card;
    }

    private View stockCell(String num, String label, String unit, int color) {
        LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER); cell.setBackgroundResource(R.drawable.data_cell); cell.setPadding(dp(2), dp(6), dp(2), dp(4));
        TextView n = new TextView(this); n.setText(num); n.setTextColor(color); n.setTextSize(15f);
        n.setTypeface(null, Typeface.BOLD); n.setGravity(Gravity.CENTER); cell.addView(n);
        // The unit is appended in parentheses only when it is non-empty.
        TextView t = new TextView(this); t.setText(label + ((unit != null && !unit.isEmpty()) ? "("+unit+")" : ""));
        t.setTextColor(0xFF7A8AA0); t.setTextSize(9f); t.setGravity(Gravity.CENTER); t.setMaxLines(1);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        cell.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero width with column weight 1 makes the four columns share the grid width equally.
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(); lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f); lp.width = 0;
        lp.setMargins(dp(2), dp(2), dp(2), dp(2)); cell.setLayoutParams(lp); return cell;
    }

    private View loading(){ TextView t=new TextView(this); t.setText("加载中..."); t.setTextColor(0xFF8A94A6); t.setGravity(Gravity.CENTER); t.setPadding(0,dp(24),0,dp(24)); return t; }
    /**
     * The click handler is optional; only the load failure row passes one, which makes the text
     * tappable.
     */
    private View empty(String msg, View.OnClickListener click){ TextView t=new TextView(this); t.setText(msg); t.setTextColor(0xFFAAAAAA); t.setTextSize(14); t.setGravity(Gravity.CENTER); t.setPadding(0,dp(24),0,dp(24)); if(click!=null){t.setClickable(true); t.setOnClickListener(click);} return t; }
    /**
     * Converts dp to pixels with rounding, e.g. 30 dp at density 2.75 gives 82.5 + 0.5, truncated
     * to 83 px.
     */
    private int dp(int v){ float d=getResources().getDisplayMetrics().density; return (int)(v*d+0.5f); }
}
