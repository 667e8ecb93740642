/*
 * Builds a data-entry screen from a field schema the server returns for the form type, collects
 * the values, checks the required ones, submits them, and lists the user's recent records of that
 * type. onCreate reads the "type" extra and calls loadSchema. Its callback stores the submit path,
 * encoding mode, grid flags, list fields, stock rows and field list, then runs renderHeader,
 * renderFields and loadMyRecords in that order. renderFields picks one of three layouts, and each
 * registers its input views under the field key in inputs. Photos go into photoBytes via
 * onActivityResult, and access codes go into zcCodes. submit walks the same field list, reads
 * values from those maps, and sends them as JSON, form or multipart depending on the mode.
 */
package cn.taldetix.zhuangwei;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 通用表单页：schema 驱动渲染栏位 + 提交 + 显示"我的记录" */
public class FormActivity extends AppCompatActivity {

    /**
     * Comes from the "type" intent extra and drives the title, the layout branch and both server
     * queries. If the extra is missing it is null: titleOf then gives its default, and the query
     * strings carry the text "null".
     */
    private String type;
    /**
     * Set from the schema's "submit" entry. It stays an empty string when the schema leaves that
     * entry out.
     */
    private String submitPath = "";
    /**
     * submit only checks for "multipart" and "form". Any other value, including a missing one,
     * falls through to a JSON post.
     */
    private String mode = "json";            // json / form / multipart
    /**
     * Set from the schema's "grid" flag. It has no effect for the fill type, because renderFields
     * checks for fill before it checks this flag.
     */
    private boolean gridMode = false;        // 物料申领：网格布局渲染
    /**
     * Keys drawn as four-column number cells in the material layout. Schema fields whose key is
     * not listed here show up above the grid as labels or spinners.
     */
    private final List<String> gridFields = new ArrayList<>(); // 数字格字段 key
    /**
     * Keys whose submitted string is split into a JSONArray in the JSON body only. Missing in the
     * schema means an empty array, so the loop in submit never sees null.
     */
    private JSONArray listFields = new JSONArray(); // 多值字段列表：提交时拆成 JSON 数组
    /**
     * Each entry is read for avail, threshold, label and unit by stockSection. Missing numbers
     * default to 0.
     */
    private JSONArray stockArr = new JSONArray();   // 物料申领：后端下发的库存明细（label/unit/avail/threshold）
    /**
     * Schema field objects in server order, with null entries dropped. Rendering and submit both
     * iterate this list, so values are gathered and validated in schema order.
     */
    private final List<JSONObject> fields = new ArrayList<>();
    /**
     * Field key to the view that holds its value. Photo fields and the access-code field are never
     * stored here. submit skips any field with no entry, so a field that was drawn only as a label
     * is never sent.
     */
    private final Map<String, View> inputs = new LinkedHashMap<>();
    /**
     * Filled alongside inputs. Grid cells record "number" and the fault-block text box records
     * "text", whatever kind the schema gives. submit still reads each kind from the schema object.
     */
    private final Map<String, String> inputKinds = new LinkedHashMap<>(); // key -> kind
    /**
     * Holds the record rows. It is cleared at the start of every load and again when the response
     * arrives.
     */
    private LinearLayout myRecsBox;
    /**
     * Shows a loading text while records are fetched, then the total count, or empty on failure.
     */
    private TextView myCount;

    /** 我的记录按表单类型查询 */
    private String myType() { return "fill".equals(type) ? "fill" : type; }

    // 照片选择（一次只选一张/一个字段，用请求码区分回调）
    private static final int REQ_PHOTO = 4701;
    /**
     * Access codes for the fill form, kept free of duplicates by splitCodes. They are seeded from
     * the schema value at render, replaced wholesale by the dialog, and joined with commas in
     * submit.
     */
    private final List<String> zcCodes = new ArrayList<>();     // 质差接入号（多值）
    /**
     * Names the photo field whose picker is open, since the activity result only carries the
     * request code. onActivityResult ignores results while this is empty and resets it after
     * handling a result.
     */
    private String pickingPhotoKey = "";                        // 当前正在选的照片字段
    /**
     * Compressed JPEG bytes per photo key. A new pick for the same key replaces the old bytes. The
     * whole map goes to the multipart upload, and submit checks it for required photos.
     */
    private final Map<String, byte[]> photoBytes = new LinkedHashMap<>(); // 已选字节（含压缩后）
    /**
     * File name sent for each photo. It is always the field key followed by ".jpg".
     */
    private final Map<String, String> photoNames = new LinkedHashMap<>(); // 文件名
    /**
     * The prompt text of each photo box, so a later pick can rewrite it with the size of the
     * chosen image.
     */
    private final Map<String, TextView> photoViews = new LinkedHashMap<>(); // 用于回显"已选"
    /**
     * Count label inside the access-code cell. It is null until the fill layout is drawn, so the
     * dialog checks it before updating.
     */
    private TextView zcValueView;

    // 类型中文标题（用于页头兜底）
    private static final String[][] TYPE_TITLES = {
        {"fill", "今日业务填报"}, {"safety", "安全隐患上报"}, {"recovery", "终端回收登记"},
        {"move", "同网格移机审批申请"}, {"material", "材料申领"}, {"after_sale", "寄售后激活登记"},
        {"router", "路由器领取登记"}, {"certificate", "证件管理"}
    };

    /**
     * The local title is shown at once so the header is not blank while the schema loads.
     * loadSchema runs last because its callback needs myRecsBox and myCount to be assigned
     * already.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        // May be null when the caller passes no extra. Every later comparison puts the literal
        // first, so a null here causes no exception.
        type = getIntent().getStringExtra("type");

        // Back simply closes the screen. Nothing typed is kept.
        findViewById(R.id.fBack).setOnClickListener(v -> finish());
        // The button is live before the schema arrives. submit reads whatever field list exists at
        // the moment of the click.
        findViewById(R.id.fSubmit).setOnClickListener(v -> submit());
        myRecsBox = findViewById(R.id.fMyRecs);
        myCount = findViewById(R.id.fMyCount);

        ((TextView) findViewById(R.id.fTitle)).setText(titleOf(type));
        ((TextView) findViewById(R.id.fCardTitle)).setText(titleOf(type));
        // Router records can be backfilled from this list, so the list heading is changed to say
        // so.
        if ("router".equals(type))
            ((TextView) findViewById(R.id.fMyTitle)).setText("📋 我的领用记录（回填接入号）");
        // Fetches the schema. All field rendering and the first records load happen in its
        // callback.
        loadSchema();
    }

    /**
     * Linear scan of the local title table. An unknown or null type returns the generic title.
     */
    private String titleOf(String t) {
        for (String[] p : TYPE_TITLES) if (p[0].equals(t)) return p[1];
        return "填报";
    }

    /** 取 schema（后端返回的标题优先），渲染栏位 */
    private void loadSchema() {
        // The request carries the session token and the type as query parameters.
        Api.get("/api/form_schema?token=" + ZWData.token + "&type=" + type, new Api.Callback() {
            @Override public void onResult(JSONObject json, Exception err) {
                // A transport error, a null body or a false "ok" closes the screen, because
                // nothing can be drawn without a schema.
                if (err != null || json == null || !json.optBoolean("ok")) {
                    Toast.makeText(FormActivity.this, "表单加载失败，请重进", Toast.LENGTH_LONG).show();
                    finish(); return;
                }
                // The server title wins. The local table is used only when the response has no
                // "title".
                String title = json.optString("title", titleOf(type));
                ((TextView) findViewById(R.id.fCardTitle)).setText(title);
                ((TextView) findViewById(R.id.fTitle)).setText(title);
                // These settings are overwritten on every schema load. Values from an earlier
                // response never carry over.
                submitPath = json.optString("submit", "");
                mode = json.optString("mode", "json");
                gridMode = json.optBoolean("grid", false);
                // Cleared before refilling so that a second load does not add keys twice.
                gridFields.clear();
                JSONArray gf = json.optJSONArray("grid_fields");
                if (gf != null) for (int i = 0; i < gf.length(); i++) gridFields.add(gf.optString(i));
                // A missing array becomes an empty one, so later loops can index without null
                // checks.
                listFields = json.optJSONArray("list_fields") != null ? json.optJSONArray("list_fields") : new JSONArray();
                stockArr = json.optJSONArray("stock") != null ? json.optJSONArray("stock") : new JSONArray();
                // Cleared first, and null or non-object entries are skipped, so every element of
                // fields is a real JSONObject.
                fields.clear();
                JSONArray arr = json.optJSONArray("fields");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject f = arr.optJSONObject(i); if (f != null) fields.add(f);
                }
                // The header and fields must exist before loadMyRecords. Record rows and the
                // backfill button read the type set above.
                renderHeader();
                renderFields();
                loadMyRecords();
            }
        });
    }

    /** 顶部信息卡（人员摘要） */
    private void renderHeader() {
        // Without a logged-in user object the header keeps whatever the layout defined.
        JSONObject u = ZWData.user; if (u == null) return;
        ((TextView) findViewById(R.id.fUser)).setText(u.optString("name", ""));
        ((TextView) findViewById(R.id.fUserName)).setText(u.optString("name", "—"));
        String area = u.optString("area", "");
        String branch = u.optString("branch", "");
        // The region label depends only on a substring test of the area. An empty area, or any
        // area without that word, gets the second label.
        String region = area.contains("农村") ? "岳池农村" : "岳池城区";
        ((TextView) findViewById(R.id.fUserBranch)).setText(region + " · " + branch);
        ((TextView) findViewById(R.id.fDate)).setText(u.optString("date", ""));
    }

    /**
     * Draws the inputs for the current schema. The fill type always uses the fixed grid, a schema
     * with the grid flag uses the material grid, and everything else becomes one labelled input
     * per field.
     */
    private void renderFields() {
        // Every registry is reset, so submit never reads views from an earlier render.
        LinearLayout box = findViewById(R.id.fFields); box.removeAllViews(); inputs.clear(); inputKinds.clear();
        zcCodes.clear(); photoBytes.clear(); photoNames.clear(); photoViews.clear();
        // This is checked before gridMode, so a fill schema that also sets "grid" still gets the
        // fixed grid.
        if ("fill".equals(type)) { renderFillGrid(box); return; }   // 今日业务填报：固定网格样式
        if (gridMode) { renderMaterialGrid(box); return; }
        for (JSONObject f : fields) {
            // Kind defaults to "text". Any unrecognised kind ends up in the plain EditText branch
            // below.
            String key = f.optString("key"), label = f.optString("label"), kind = f.optString("kind", "text");
            boolean req = f.optBoolean("required");
            // Info fields add a read-only bar, register no input, and are skipped again in submit.
            if ("info".equals(kind)) { box.addView(infoBar(f.optString("value", ""))); continue; }  // 只读提示条
            // A required field labelled "A" with hint "B" gets the tag "* A（B）". Without a hint
            // only the label appears, and without the required flag there is no star.
            String tag = (req ? "* " : "") + label + (f.optString("hint", "").isEmpty() ? "" : "（" + f.optString("hint") + "）");
            box.addView(fieldLabel(tag));
            View input;
            if ("select".equals(kind)) {
                Spinner sp = new Spinner(this);
                ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                        f.optJSONArray("options") != null ? toStringList(f.optJSONArray("options")) : new ArrayList<String>());
                // Options become plain strings. A missing "options" array leaves the spinner
                // empty, and submit then sends "" for it.
                ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp.setAdapter(ad);
                // 预选 value（选项不匹配则保持第一项，不报错）
                String pre = f.optString("value", "");
                // getPosition returns -1 for a preset that is not among the options, so the first
                // option stays selected.
                if (!pre.isEmpty()) { int pos = ad.getPosition(pre); if (pos >= 0) sp.setSelection(pos); }
                input = sp;
            } else if ("check".equals(kind)) {
                // A vertical LinearLayout of CheckBoxes. submit recognises this group by the
                // LinearLayout type and joins the checked labels.
                LinearLayout cg = new LinearLayout(this); cg.setOrientation(LinearLayout.VERTICAL);
                JSONArray opts = f.optJSONArray("options");
                if (opts != null) for (int i = 0; i < opts.length(); i++) {
                    CheckBox cb = new CheckBox(this); cb.setText(opts.optString(i));
                    cb.setTextSize(14); cb.setTextColor(0xFF33465C); cg.addView(cb);
                }
                input = cg;
            } else if ("photo".equals(kind)) {
                // The photo box is stored in photoViews only. Its bytes arrive later through
                // onActivityResult.
                input = photoPicker(key);
                // 终端回收：仅选「异常回收」时显示流程截图框
                if ("recovery".equals(type) && "flow_photo".equals(key)) {
                    // The screenshot box starts hidden and is shown only by the spinner listener
                    // below.
                    final View photo = input; photo.setVisibility(View.GONE);
                    // This lookup only works if the schema lists recovery_type before flow_photo,
                    // because inputs is filled in iteration order. Otherwise no listener is
                    // attached and the box stays hidden.
                    View rt = inputs.get("recovery_type");
                    if (rt instanceof Spinner) {
                        ((Spinner) rt).setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                                String sel = String.valueOf(p.getItemAtPosition(pos));
                                // Shown only for the abnormal-recovery option. Any other selection
                                // hides it again.
                                photo.setVisibility("异常回收".equals(sel) ? View.VISIBLE : View.GONE);
                            }
                            public void onNothingSelected(android.widget.AdapterView<?> p) {
                                photo.setVisibility(View.GONE); }
                        });
                    }
                }
            } else if ("datetime".equals(kind)) {
                // Preset from the schema value, or the current date and time when it is empty.
                input = datetimePicker(f.optString("value", ""));   // 输入日期+时间（默认当前）
            } else if ("date".equals(kind)) {
                // Preset from the schema value, or today when it is empty.
                input = datePicker(f.optString("value", ""));       // 输入日期（默认今天）
            } else if ("number".equals(kind)) {
                // 数字输入栏：纯数字键盘，默认 0
                EditText et = new EditText(this);
                // TYPE_CLASS_NUMBER gives a digits-only keyboard. The field always starts at "0"
                // and does not read a schema value.
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.setText("0"); et.setTextSize(16); styleInput(et);
                input = et;
            } else if ("multiline".equals(kind)) {
                // At least three lines, with text anchored to the top. There is no preset value.
                EditText et = new EditText(this);
                et.setMinLines(3); et.setGravity(Gravity.TOP); et.setTextSize(14);
                styleInput(et); input = et;
            } else {
                EditText et = new EditText(this);
                // A schema value is shown as prefilled text. An empty value leaves the field
                // blank.
                String pre = f.optString("value", ""); if (!pre.isEmpty()) et.setText(pre);
                et.setTextSize(14); styleInput(et); input = et;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // dp converts the 10dp gap to pixels for the current screen density.
            lp.bottomMargin = dp(10); input.setLayoutParams(lp);
            box.addView(input);
            // Photo fields are left out of inputs. submit handles them by looking in photoBytes.
            if (!"photo".equals(kind)) { inputs.put(key, input); inputKinds.put(key, kind); }
        }
    }

    /** 日期选择栏：点一下弹出系统日历选年月日（默认今天），免填日期 */
    private View datePicker(String preset) {
        // Not focusable, so no keyboard appears. The text changes only through the picker dialog.
        final EditText et = new EditText(this);
        et.setFocusable(false); et.setClickable(true); et.setTextSize(14); styleInput(et);
        Calendar nowCal = Calendar.getInstance();
        // Formats as year-month-day with zero-padded month and day. The month gets +1 because
        // Calendar months start at 0.
        String today = String.format(Locale.CHINA, "%d-%02d-%02d", nowCal.get(Calendar.YEAR),
                nowCal.get(Calendar.MONTH) + 1, nowCal.get(Calendar.DAY_OF_MONTH));
        // A non-empty preset is shown unchanged, even if it does not follow the date pattern.
        et.setText(preset == null || preset.isEmpty() ? today : preset);
        et.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            String cur = et.getText().toString();
            // Reads the current text back by fixed positions 0–4, 5–7 and 8–10 to open the dialog
            // on that date. Shorter or non-numeric text is ignored and the dialog opens on today.
            try { if (cur.length() >= 10) c.set(Integer.parseInt(cur.substring(0, 4)),
                    Integer.parseInt(cur.substring(5, 7)) - 1, Integer.parseInt(cur.substring(8, 10))); }
            catch (Exception ignored) {}
            // The dialog's month is zero-based, hence m + 1 when writing it back.
            new DatePickerDialog(FormActivity.this, (vv, y, m, d) -> {
                et.setText(String.format(Locale.CHINA, "%d-%02d-%02d", y, m + 1, d));
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
        return et;
    }

    /** 日期时间选择：先弹日历选年月日，再弹时间选时:分，拼成 "yyyy-MM-dd HH:mm"（默认当前日期时间）。 */
    private View datetimePicker(String preset) {
        // Same read-only, tap-to-pick field as datePicker, with the time appended.
        final EditText et = new EditText(this);
        et.setFocusable(false); et.setClickable(true); et.setTextSize(14); styleInput(et);
        Calendar nowCal = Calendar.getInstance();
        // Formats the default as year-month-day hours:minutes, with a 24-hour hour and zero
        // padding throughout.
        String now = String.format(Locale.CHINA, "%d-%02d-%02d %02d:%02d", nowCal.get(Calendar.YEAR),
                nowCal.get(Calendar.MONTH) + 1, nowCal.get(Calendar.DAY_OF_MONTH),
                nowCal.get(Calendar.HOUR_OF_DAY), nowCal.get(Calendar.MINUTE));
        et.setText(preset == null || preset.isEmpty() ? now : preset);
        et.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            String cur = et.getText().toString();
            // Only parsed when the text has the full 16 characters of date and time.
            try { if (cur.length() >= 16) c.set(Integer.parseInt(cur.substring(0, 4)),
                    Integer.parseInt(cur.substring(5, 7)) - 1, Integer.parseInt(cur.substring(8, 10))); }
            catch (Exception ignored) {}
            // The date dialog opens first. The time dialog is opened from inside its callback.
            new DatePickerDialog(FormActivity.this, (vv, y, m, d) -> {
                Calendar t = Calendar.getInstance();
                // Hour and minute are read from positions 11–13 and 14–16 of the text captured at
                // click time. A parse failure keeps the current time.
                try { if (cur.length() >= 16) { t.set(Calendar.HOUR_OF_DAY, Integer.parseInt(cur.substring(11, 13)));
                    t.set(Calendar.MINUTE, Integer.parseInt(cur.substring(14, 16))); } } catch (Exception ignored) {}
                // The final true selects a 24-hour clock. The text changes only after both dialogs
                // are confirmed, so cancelling the time dialog leaves the old value.
                new TimePickerDialog(FormActivity.this, (vvv, h, mi) -> {
                    et.setText(String.format(Locale.CHINA, "%d-%02d-%02d %02d:%02d", y, m + 1, d, h, mi));
                }, t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE), true).show();
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
        return et;
    }

    // ---------------- 选图（GET_CONTENT 走系统选图器） ----------------
    /** 照片选择框：先点系统选图（相册/文件）；选中后压缩再回显"已选" */
    private View photoPicker(final String key) {
        // The whole box is the touch target, and tapping it again replaces the earlier photo.
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFF6F9FD); bg.setCornerRadius(dp(10)); bg.setStroke(dp(1), 0xFFD4E1F0);
        wrap.setBackground(bg); wrap.setPadding(dp(12), dp(10), dp(12), dp(10));
        wrap.setClickable(true);

        TextView pick = new TextView(this);
        pick.setText("📷 点击选择照片");
        pick.setTextColor(0xFF1677FF); pick.setTextSize(14); pick.setTypeface(null, Typeface.BOLD);
        pick.setGravity(Gravity.CENTER);
        wrap.addView(pick, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Registered so onActivityResult can change this prompt to the chosen size.
        photoViews.put(key, pick);

        wrap.setOnClickListener(v -> {
            // Remembered because the result comes back through a request code only. Only one photo
            // can be picked at a time.
            pickingPhotoKey = key;
            Intent gi = new Intent(); gi.setType("image/*"); gi.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(gi, "选择照片"), REQ_PHOTO);
        });

        return wrap;
    }

    /** 选图回调：读取→压缩→登记字节，回显"已选" */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Returns early for other request codes, a cancelled pick, a missing URI, or no pending
        // photo key.
        super.onActivityResult(req, res, data);
        if (req != REQ_PHOTO || res != RESULT_OK || data == null || data.getData() == null
                || pickingPhotoKey.isEmpty()) return;
        Uri uri = data.getData();
        try {
            // The whole stream is decoded into a Bitmap before the stream is closed. A failure to
            // open or decode lands in the catch below.
            InputStream in = getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            if (in != null) in.close();
            // decodeStream returns null for content it cannot decode. The user is asked to pick
            // another image and nothing is stored.
            if (bmp == null) { Toast.makeText(this, "图片读取失败，请换一张", Toast.LENGTH_SHORT).show(); return; }
            byte[] jpg = compressImage(bmp);   // 尽量压缩到 512KB 以内
            // Replaces any earlier bytes for this key, so the last pick wins.
            photoBytes.put(pickingPhotoKey, jpg);
            // The name always follows the key, so repeated picks for one field upload under the
            // same file name.
            photoNames.put(pickingPhotoKey, pickingPhotoKey + ".jpg");
            TextView v = photoViews.get(pickingPhotoKey);
            // Size is shown in whole KB by integer division, for example 300000 bytes shows as
            // 292KB.
            if (v != null) v.setText("✓ 已选择照片（" + (jpg.length / 1024) + "KB，点击可更换）");
        } catch (Exception e) {
            Toast.makeText(this, "读取照片失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Cleared so that a later unrelated result cannot be stored under this key.
        pickingPhotoKey = "";
    }

    /** 长边<=1280、JPEG 质量 80 起，超 512KB 逐步降质（质量不低于 20） */
    private byte[] compressImage(Bitmap bmp) {
        // Only shrinks, never enlarges. For example 4000×3000 gives a scale of 0.32, so 1280×960.
        // A 1000×800 image keeps scale 1.
        int w = bmp.getWidth(), h = bmp.getHeight();
        float scale = Math.min(1f, 1280f / Math.max(w, h));
        if (scale < 1f) bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * scale), Math.round(h * scale), true);
        // Tries quality 80, then 65, 50 and 35. After the 35 pass q becomes 20 and the loop ends,
        // so the result can still be over 512KB.
        int q = 80; byte[] out;
        do {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, q, bos);
            // Quality is lowered after each encode, and the loop test sees the lowered value.
            out = bos.toByteArray(); q -= 15;
        } while (out.length > 512 * 1024 && q > 20);
        return out;
    }

    /** 只读提示条 */
    private View infoBar(String text) {
        // Plain text on a tinted rounded background with a bottom margin. It holds no value and is
        // never submitted.
        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextColor(0xFF54657C); tv.setTextSize(13);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFEAF2FB); bg.setCornerRadius(dp(8));
        tv.setBackground(bg); tv.setPadding(dp(12), dp(9), dp(12), dp(9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(12);
        tv.setLayoutParams(lp); return tv;
    }

    /** 物料申领：库存明细表 + 其他字段 + 4 列数字格（物料名+(单位) | 数字输入） */
    private void renderMaterialGrid(LinearLayout box) {
        // The stock table is drawn only when the server sent at least one stock row.
        if (stockArr != null && stockArr.length() > 0) box.addView(stockSection());

        // 非数字格字段走标签行（下拉框带输入，其余只显示标签）
        List<JSONObject> plain = new ArrayList<>();
        // Non-grid fields keep their schema order and are drawn before the number grid.
        for (JSONObject f : fields) if (!gridFields.contains(f.optString("key"))) plain.add(f);
        for (JSONObject f : plain) {
            String kind = f.optString("kind");
            // Only info bars and select fields get widgets here. Other kinds show just a label and
            // get no input entry, so submit skips them.
            if ("info".equals(kind)) { box.addView(infoBar(f.optString("value", ""))); continue; }
            box.addView(fieldLabel((f.optBoolean("required") ? "* " : "") + f.optString("label")));
            if ("select".equals(kind)) {
                Spinner sp = new Spinner(this);
                ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                        f.optJSONArray("options") != null ? toStringList(f.optJSONArray("options")) : new ArrayList<String>());
                ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp.setAdapter(ad);
                String pre = f.optString("value", "");
                if (!pre.isEmpty()) { int pos = ad.getPosition(pre); if (pos >= 0) sp.setSelection(pos); }
                // Registered under the field key so submit reads the spinner selection.
                inputs.put(f.optString("key"), sp); inputKinds.put(f.optString("key"), "select");
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(12);
                sp.setLayoutParams(lp); box.addView(sp);
            }
        }

        // Four columns. Each cell's weighted column spec makes the columns share the width
        // equally.
        GridLayout grid = new GridLayout(this); grid.setColumnCount(4);
        grid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        for (JSONObject f : fields) {
            String key = f.optString("key", "");
            if (!gridFields.contains(key)) continue;
            // The label gets the unit in parentheses when there is one, so label "A" with unit "m"
            // shows "A(m)".
            grid.addView(materialNumCell(key,
                    f.optString("label", "") + (f.optString("unit", "").isEmpty() ? "" : "(" + f.optString("unit") + ")"),
                    f.optString("value", "0")));
        }
        box.addView(grid);
        TextView note = new TextView(this);
        // Fixed footer text explaining that 0 means "none" and that everything is submitted at
        // once.
        note.setText("领用数量填 0 表示不领；填写完成后一次提交"); note.setTextColor(0xFFAAB6C4);
        note.setTextSize(11); note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(10);
        box.addView(note, lp);
    }

    /** 今日业务填报：固定网格样式，必填提示 + 3 列数字格 + 质差接入号格 + 故障工单分组（含未发起CP原因文本框） */
    private void renderFillGrid(LinearLayout box) {
        // 必填提示条
        TextView note = new TextView(this);
        // Fixed banner saying the form is required daily. It does not depend on the schema.
        note.setText("❗ 每日必填 · 今日业务填报需每天提交");
        note.setTextColor(0xFFAD6800); note.setTextSize(12.5f); note.setTypeface(null, Typeface.BOLD);
        GradientDrawable nbg = new GradientDrawable();
        nbg.setColor(0xFFFFF4E5); nbg.setCornerRadius(dp(8)); nbg.setStroke(dp(1), 0xFFFFD8A8);
        note.setBackground(nbg); note.setPadding(dp(12), dp(9), dp(12), dp(9));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); nlp.bottomMargin = dp(10);
        note.setLayoutParams(nlp); box.addView(note);

        // Main three-column grid for ordinary number cells and the access-code cell.
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        grid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The fault block is created lazily. It stays null, and is never added, when no field
        // belongs to it.
        LinearLayout faultWrap = null; GridLayout faultGrid = null;
        for (JSONObject f : fields) {
            String key = f.optString("key", "");
            String group = f.optString("group", "");
            // cp_reason joins the fault block even without the "fault" group, so its text box
            // always sits under that heading.
            if ("fault".equals(group) || "cp_reason".equals(key)) {
                // 系统内故障工单（10000号）分组，独立成块
                if (faultWrap == null) {
                    faultWrap = new LinearLayout(this);
                    faultWrap.setOrientation(LinearLayout.VERTICAL);
                    faultWrap.addView(sectionTitle("系统内故障工单（10000号）"));
                    faultGrid = new GridLayout(this);
                    // The fault block uses four columns, unlike the three of the main grid.
                    faultGrid.setColumnCount(4);
                    faultGrid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    faultWrap.addView(faultGrid);
                }
                if ("cp_reason".equals(key)) {
                    // 未发起CP结对原因：文本框
                    TextView lab = new TextView(this);
                    // The label text is fixed here. The schema label of cp_reason is not shown.
                    lab.setText("未发起CP结对原因（选填）");
                    lab.setTextColor(0xFF33465C); lab.setTextSize(14); lab.setTypeface(null, Typeface.BOLD);
                    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ll.topMargin = dp(12); ll.bottomMargin = dp(4);
                    faultWrap.addView(lab, ll);
                    EditText et = new EditText(this);
                    et.setMinLines(3); et.setGravity(Gravity.TOP); et.setTextSize(14);
                    String ev = f.optString("value", "");
                    // The server's "None" text is treated as empty so it never appears in the box.
                    if (ev == null || ev.isEmpty() || "None".equals(ev)) ev = "";
                    et.setText(ev);
                    styleInput(et);
                    faultWrap.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Registered as plain text, so submit sends it trimmed with no numeric check.
                    inputs.put(key, et); inputKinds.put(key, "text");
                } else {
                    // Fault fields become number cells that show the label only up to its first
                    // parenthesis.
                    faultGrid.addView(numCell(key, shortLabel(f.optString("label", "")), f.optString("value", "0")));
                }
            } else if ("zhicha_codes".equals(key)) {
                // 质差接入号：单个格子，点开弹窗批量录入
                zcCodes.addAll(splitCodes(f.optString("value", "")));
                grid.addView(zcCell());
            } else {
                // Every other fill field is treated as a number cell, whatever kind the schema
                // gives.
                grid.addView(numCell(key, shortLabel(f.optString("label", "")), f.optString("value", "0")));
            }
        }
        box.addView(grid);
        // The fault block always comes after the main grid, wherever its fields sit in the schema.
        if (faultWrap != null) box.addView(faultWrap);
        TextView footer = new TextView(this);
        // Fixed footer pointing the user to the bulk-paste cell.
        footer.setText("点击「质差接入号」可批量粘贴多个号码；填写完成后一次提交"); footer.setTextColor(0xFFAAB6C4);
        footer.setTextSize(11); footer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams footerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); footerLp.topMargin = dp(10);
        box.addView(footer, footerLp);
    }

    /** 分组标题（橙色竖条 + 加粗标题） */
    private View sectionTitle(String text) {
        // Horizontal row with a small colored bar before bold text, spaced above and below.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        View bar = new View(this); bar.setBackgroundColor(0xFFFF8F1F);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(4), dp(15));
        bp.rightMargin = dp(7); bar.setLayoutParams(bp); row.addView(bar);
        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextColor(0xFF1A1A1A);
        tv.setTextSize(14.5f); tv.setTypeface(null, Typeface.BOLD);
        row.addView(tv);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12); lp.bottomMargin = dp(4); row.setLayoutParams(lp);
        return row;
    }

    /** 物料库存明细表：每格显示「可用数量 + 物料名(单位)」。
     *  按可用量染色：≤0 红、低于预警阈值 橙、其余 蓝。可用量 = 当前库存 - 待领取。 */
    private View stockSection() {
        // Vertical section holding a heading, a note and a four-column grid of stock cells.
        LinearLayout sec = new LinearLayout(this);
        sec.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10); sec.setLayoutParams(lp);

        TextView hd = new TextView(this);
        hd.setText("📦 当前库存明细（可用量）"); hd.setTextColor(0xFF33465C);
        hd.setTextSize(14.5f); hd.setTypeface(null, Typeface.BOLD); sec.addView(hd);

        TextView tip = new TextView(this);
        // The note states the rule that a claim should not exceed the available amount. This
        // screen does not enforce it. It only colours the numbers.
        tip.setText("可用 = 当前库存 - 待领取；可领数量不能超过可用量");
        tip.setTextColor(0xFFAAB6C4); tip.setTextSize(11); tip.setPadding(0, dp(2), 0, dp(6));
        sec.addView(tip);

        GridLayout g = new GridLayout(this); g.setColumnCount(4);
        for (int i = 0; i < stockArr.length(); i++) {
            JSONObject s = stockArr.optJSONObject(i); if (s == null) continue;
            // Missing avail or threshold values read as 0, so such a row shows red.
            int avail = s.optInt("avail", 0), th = s.optInt("threshold", 0);
            // Red when nothing is available. Orange when a positive threshold is set and avail is
            // below it, so avail 3 with threshold 5 is orange. Otherwise blue, so avail 3 with
            // threshold 0 is blue.
            int color = avail <= 0 ? 0xFFD9534F : (th > 0 && avail < th) ? 0xFFE67E22 : 0xFF2456A6;
            g.addView(stockCell(String.valueOf(avail), s.optString("label", ""), s.optString("unit", ""), color));
        }
        g.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sec.addView(g);
        return sec;
    }

    /** 库存一格（数字 + 物料名(单位)），数字按颜色染色 */
    private View stockCell(String num, String label, String unit, int color) {
        // Vertical cell with the number on top and the name below, using the shared cell
        // background resource.
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setBackgroundResource(R.drawable.data_cell);
        cell.setPadding(dp(2), dp(6), dp(2), dp(4));

        TextView n = new TextView(this);          // 可用数量
        n.setText(num); n.setTextColor(color); n.setTextSize(15);
        n.setTypeface(null, Typeface.BOLD); n.setGravity(Gravity.CENTER); cell.addView(n);

        TextView l = new TextView(this);          // 物料名(单位) 一行截断
        // Appends the unit in parentheses only when it is present.
        l.setText(label + ((unit == null || unit.isEmpty()) ? "" : "(" + unit + ")"));
        l.setTextColor(0xFF7A8AA0); l.setTextSize(9); l.setGravity(Gravity.CENTER);
        // One line, ellipsized at the end, so long names do not change the cell height.
        l.setMaxLines(1); l.setEllipsize(TextUtils.TruncateAt.END);
        cell.addView(l, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // Width 0 with column weight 1 makes every cell in a row the same width.
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f); lp.width = 0;
        lp.setMargins(dp(2), dp(2), dp(2), dp(2)); cell.setLayoutParams(lp);
        return cell;
    }

    /** 物料申领输入格：上物料名(单位)，下居中较大数字 */
    private View materialNumCell(String key, String label, String pre) {
        // Shorter cell than baseCell, fixed at 64dp high, for the denser four-column material
        // grid.
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(0xFFFFFFFF); cbg.setCornerRadius(dp(10));
        cbg.setStroke(dp(1), 0xFFE3E9F2);
        cell.setBackground(cbg); cell.setPadding(dp(3), dp(5), dp(3), dp(3));
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f); lp.width = 0; lp.height = dp(64);
        lp.setMargins(dp(3), dp(3), dp(3), dp(3)); cell.setLayoutParams(lp);

        TextView tv = new TextView(this);     // 物料名+(单位)
        tv.setText(label); tv.setTextColor(0xFF8794A6); tv.setTextSize(9.5f);
        tv.setGravity(Gravity.CENTER); tv.setMaxLines(1); tv.setEllipsize(TextUtils.TruncateAt.END); cell.addView(tv);

        EditText et = new EditText(this);     // 下大数字，点击即弹数字键盘（已清空背景线）
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A blank or whitespace-only preset shows as "0".
        et.setText(pre == null || pre.trim().isEmpty() ? "0" : pre);
        et.setTextSize(16); et.setTypeface(null, Typeface.BOLD);
        et.setTextColor(0xFF1677FF); et.setGravity(Gravity.CENTER);
        // Removing the background drops the EditText underline. Zero padding keeps the number
        // centred in the small cell.
        et.setBackground(null); et.setPadding(0, 0, 0, 0);
        cell.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Always registered as "number". submit normalises its value only when the schema field
        // itself says number.
        inputs.put(key, et); inputKinds.put(key, "number");
        return cell;
    }

    /** 格子共用：卡片底（大圆角+描边+内边距）。数字输入格、接入号格共用 */
    private LinearLayout baseCell() {
        // Shared card for the fill grid cells. The fixed 94dp height keeps rows even whether a
        // label takes one line or two.
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(0xFFFFFFFF); cbg.setCornerRadius(dp(12));
        cbg.setStroke(dp(1), 0xFFE3E9F2);
        cell.setBackground(cbg); cell.setPadding(dp(6), dp(7), dp(6), dp(5));
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // Zero width with weight 1 splits each row equally among the columns.
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f); lp.width = 0; lp.height = dp(94);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4)); cell.setLayoutParams(lp);
        return cell;
    }

    /** 格子顶部窄字标签（最多两行） */
    private TextView cellLabel(String text) {
        // Two lines at most, ellipsized, so a long label cannot push the number out of the
        // fixed-height cell.
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFF54657C); tv.setTextSize(11);
        tv.setGravity(Gravity.CENTER); tv.setMaxLines(2); tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }

    /** 单个数字输入格（直接输入，可退格清掉重输）。key/kind 登记到 inputs/inputKinds 参与提交 */
    private View numCell(String key, String label, String pre) {
        // Card with a label on top and a large editable number below.
        LinearLayout cell = baseCell();
        cell.addView(cellLabel(label));
        EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A blank or missing preset becomes "0". Any other preset is shown as sent.
        et.setText(pre == null || pre.trim().isEmpty() ? "0" : pre);
        et.setTextSize(20); et.setTypeface(null, Typeface.BOLD);
        et.setTextColor(0xFF1677FF); et.setGravity(Gravity.CENTER);
        et.setBackground(null); et.setPadding(0, 0, 0, 0);
        // Height 0 with weight 1 lets the input fill the space under the label.
        cell.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // Registered so submit finds it by key.
        inputs.put(key, et); inputKinds.put(key, "number");
        return cell;
    }

    /** 接入号格：点一下弹出输入号码（一次可粘贴多行）→确定后替换列表，格内显示“已录 N 个” */
    private View zcCell() {
        // Shows a count instead of the codes. The dialog holds the actual editing.
        LinearLayout cell = baseCell();
        cell.addView(cellLabel("质差接入号"));
        zcValueView = new TextView(this);
        // The text reads "click to enter" when there are no codes and "N entered" otherwise.
        zcValueView.setText(zcCodes.isEmpty() ? "点击录入" : "已录 " + zcCodes.size() + " 个");
        zcValueView.setTextColor(0xFF7C4DFF); zcValueView.setTextSize(14);
        zcValueView.setTypeface(null, Typeface.BOLD);
        zcValueView.setGravity(Gravity.CENTER);
        cell.addView(zcValueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        cell.setClickable(true);
        // Opens the bulk dialog, which replaces the list on confirm.
        cell.setOnClickListener(v -> showZhichaDialog());
        return cell;
    }

    /** 批量录入接入号：粘贴/逐行输入多个号码（逗号/空格/换行分隔），确定后汇总 */
    private void showZhichaDialog() {
        // Multi-line editor prefilled with the current codes, one per line.
        final EditText et = new EditText(this);
        et.setMinLines(6); et.setGravity(Gravity.TOP); et.setTextSize(14);
        et.setHint("每行一个接入号，也可用逗号/空格分隔");
        // Joined with newlines so that splitting on confirm gives the same list back.
        et.setText(joinCodes("\n"));
        styleInput(et);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setPadding(dp(16), dp(6), dp(16), 0); wrap.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this).setTitle("批量录入质差接入号")
                .setMessage("可一次粘贴多行，提交时一并保存").setView(wrap)
                .setPositiveButton("确定", (d, w) -> {
                    // Confirm replaces the list entirely with the parsed text. Cancel leaves it
                    // unchanged.
                    zcCodes.clear(); zcCodes.addAll(splitCodes(et.getText().toString()));
                    if (zcValueView != null) zcValueView.setText(zcCodes.isEmpty() ? "点击录入" : "已录 " + zcCodes.size() + " 个");
                })
                .setNegativeButton("取消", null).show();
    }

    /** 把粘贴的文本按 逗号/分号/空格/换行 拆成号码列表（去重、去空） */
    private List<String> splitCodes(String text) {
        // Null input gives an empty list.
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        // Splits on ASCII or full-width commas and semicolons and any run of whitespace. For
        // example "a, b\nb；c" becomes [a, b, c]: the second b is dropped as a duplicate and order
        // of first appearance is kept.
        for (String p : text.split("[,，;；\\s]+")) {
            // A leading separator gives an empty first token, and the emptiness check drops it.
            String s = p.trim(); if (!s.isEmpty() && !out.contains(s)) out.add(s);
        }
        return out;
    }

    /** 把已收集的接入号用 sep 串成一串 */
    private String joinCodes(String sep) {
        StringBuilder sb = new StringBuilder();
        // The separator goes only between items, so an empty list gives "" and one code gives that
        // code alone.
        for (String c : zcCodes) { if (sb.length() > 0) sb.append(sep); sb.append(c); }
        return sb.toString();
    }

    /** 取标签短名（只留括号前的部分） */
    private String shortLabel(String label) {
        // A full-width parenthesis is looked for only when there is no ASCII one.
        int i = label.indexOf('('); if (i < 0) i = label.indexOf('（');
        // "A(x)" gives "A". A label that starts with a parenthesis, or has none, is returned whole
        // because the index must be above 0.
        return i > 0 ? label.substring(0, i) : label;
    }

    /**
     * Bold field heading with fixed top and bottom margins, used above each generic input.
     */
    private View fieldLabel(String text) {
        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextColor(0xFF33465C); tv.setTextSize(14); tv.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14); lp.bottomMargin = dp(6); tv.setLayoutParams(lp);
        return tv;
    }
    /**
     * Rounded, bordered background for text inputs. The padding is set after the background so the
     * inner spacing stays as given here.
     */
    private void styleInput(EditText et) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10)); bg.setColor(0xFFF8FAFC);
        bg.setStroke(dp(1), 0xFFE0E0E0);
        et.setBackground(bg);
        et.setPadding(dp(14), dp(12), dp(14), dp(12));
        et.setTextColor(0xFF1A1A1A);
    }
    /**
     * Uses optString, so non-string entries are converted to text.
     */
    private List<String> toStringList(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    /** 收集栏位 → 校验必填 → 提交 → 刷新"我的记录" */
    private void submit() {
        // Body for JSON mode. The form map carries the same text values for form and multipart
        // modes.
        JSONObject data = new JSONObject();          // JSON 提交体
        Map<String, String> form = new LinkedHashMap<>(); // form / multipart 文本字段
        // Goes in schema order. The first failing required field shows a toast and returns, so
        // nothing is sent.
        for (JSONObject f : fields) {
            String key = f.optString("key"), kind = f.optString("kind", "text");
            if ("info".equals(kind)) continue;       // 只读提示条不参与提交
            // Photos are only checked for presence here. Their bytes travel separately in
            // multipart mode and never enter the text maps.
            if ("photo".equals(kind)) {
                byte[] b = photoBytes.get(key);
                if (f.optBoolean("required") && b == null) {
                    Toast.makeText(this, "请选择：" + f.optString("label"), Toast.LENGTH_SHORT).show(); return;
                }
                continue;   // 照片走 multipart 字节，不进文本 form
            }
            String val;
            // Handled by key before the view lookup, since this field has no entry in inputs. It
            // is never checked as required.
            if ("zhicha_codes".equals(key)) {
                // 质差接入号 → 以逗号串提交
                val = joinCodes(",");
                try { data.put(key, val); form.put(key, val); } catch (Exception ignored) {}
                continue;
            }
            // Fields with no registered view, such as the label-only fields in the material
            // layout, are skipped even when required.
            View view = inputs.get(key); if (view == null) continue;
            // An empty spinner gives "".
            if (view instanceof Spinner) { Object sel = ((Spinner) view).getSelectedItem();
                val = sel == null ? "" : sel.toString();
            } else if (view instanceof LinearLayout) { StringBuilder sb = new StringBuilder();
                LinearLayout cg = (LinearLayout) view; boolean any = false;
                for (int i = 0; i < cg.getChildCount(); i++) { View cv = cg.getChildAt(i);
                    if (cv instanceof CheckBox && ((CheckBox) cv).isChecked()) {
                        if (any) sb.append('、'); sb.append(((CheckBox) cv).getText().toString()); any = true; }
                }
                val = sb.toString();
            } else { val = ((EditText) view).getText().toString().trim();
                // 数字栏：空或非整数一律按 0 提交
                if ("number".equals(kind)) {
                    // Empty, non-numeric, or out-of-int-range text is sent as "0". For example
                    // "abc" and "99999999999" both become "0".
                    if (val.isEmpty()) val = "0";
                    try { Integer.parseInt(val); } catch (Exception ex) { val = "0"; }
                }
            }
            // Runs after number normalisation, so number fields can never fail this check.
            if (f.optBoolean("required") && val.isEmpty()) {
                Toast.makeText(this, "请填写：" + f.optString("label"), Toast.LENGTH_SHORT).show();
                return;
            }
            // JSONObject.put declares a checked exception, so it is wrapped even though string
            // values are accepted.
            try { data.put(key, val); form.put(key, val); } catch (Exception ignored) {}
        }
        // 多值字段：JSON 提交体里拆成数组；form / multipart 仍用原串
        for (int i = 0; i < listFields.length(); i++) {
            String k = listFields.optString(i);
            // A key that was not collected, or whose value is empty, is left as it is.
            String raw = form.getOrDefault(k, "");
            if (raw.isEmpty()) continue;
            JSONArray arr = new JSONArray();
            // Also splits on "、", so a check-group value "A、C" becomes ["A","C"].
            for (String p : raw.split("[,，;；、\\s]+")) { String s = p.trim(); if (!s.isEmpty()) arr.put(s); }
            try { data.put(k, arr); } catch (Exception ignored) {}
        }
        // The token is added last, so it overwrites any schema field also named token.
        try { data.put("token", ZWData.token); } catch (Exception ignored) {}
        form.put("token", ZWData.token);

        // 终端回收：异常回收必须上传流程截图，提前本地拦截
        if ("recovery".equals(type)) {
            // Read from the collected body. This relies on recovery_type having been a registered
            // spinner.
            String rt = data.optString("recovery_type", "");
            // Also enforced on the form side by showing the box only for this choice. This check
            // blocks sending without the screenshot.
            if ("异常回收".equals(rt) && photoBytes.get("flow_photo") == null) {
                Toast.makeText(this, "「异常回收」必须上传流程截图", Toast.LENGTH_LONG).show(); return;
            }
        }
        // Disabled until the callback returns, so repeated taps cannot send duplicates.
        findViewById(R.id.fSubmit).setEnabled(false);
        Api.Callback cb = new Api.Callback() {
            @Override public void onResult(JSONObject json, Exception err) {
                // Re-enabled on every outcome, success or failure.
                findViewById(R.id.fSubmit).setEnabled(true);
                boolean ok = json != null && json.optBoolean("ok");
                // A null body is treated as a network failure. Otherwise the server message is
                // used, with fixed defaults.
                String msg = json == null ? "网络错误，请重试" : json.optString("msg", ok ? "提交成功" : "提交失败");
                // On success a fixed text is shown and the record list is reloaded to include the
                // new entry.
                if (ok) { Toast.makeText(FormActivity.this, "提交成功", Toast.LENGTH_LONG).show();
                    loadMyRecords(); }
                else Toast.makeText(FormActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        };
        // Photos are sent only in multipart mode. In the other two modes photoBytes is not sent at
        // all.
        if ("multipart".equals(mode)) Api.uploadMulti(submitPath, form, photoBytes, photoNames, cb);
        else if ("form".equals(mode)) Api.postForm(submitPath, form, cb);
        else Api.post(submitPath, data, cb);
    }

    /** 加载"我的记录"列表（本类型） */
    private void loadMyRecords() {
        // Cleared at once so stale rows are not shown during the request.
        myRecsBox.removeAllViews(); myCount.setText("加载中...");
        Api.get("/api/my_records?token=" + ZWData.token + "&type=" + myType(), new Api.Callback() {
            @Override public void onResult(JSONObject json, Exception err) {
                // All view changes are posted to the UI thread before touching views.
                runOnUiThread(() -> {
                    myRecsBox.removeAllViews();
                    // Any failure shows a single hint row and an empty count.
                    if (err != null || json == null || !json.optBoolean("ok")) {
                        myCount.setText(""); myRecsBox.addView(recordHint("记录加载失败，请重进查看")); return;
                    }
                    JSONArray rows = json.optJSONArray("rows");
                    // A missing rows array counts as zero records.
                    int total = rows == null ? 0 : rows.length();
                    myCount.setText("共 " + total + " 条");
                    if (total == 0) { myRecsBox.addView(recordHint("暂无填报记录，提交后即显示在此")); return; }
                    // At most 20 rows are drawn. With 35 records, 20 rows appear followed by a
                    // note.
                    int max = Math.min(total, 20);
                    for (int i = 0; i < max; i++) {
                        // Null entries are skipped but still counted in the total shown above.
                        JSONObject r = rows.optJSONObject(i); if (r == null) continue;
                        myRecsBox.addView(myRecordRow(r));
                    }
                    if (total > max) myRecsBox.addView(recordHint("… 仅显示最近 " + max + " 条，可到「我的记录」查看全部"));
                });
            }
        });
    }

    /** 我的记录一行：标题+（状态标签）+ 副信息 + 日期 */
    private View myRecordRow(JSONObject r) {
        // Card-style row with a title line, optional sub text, optional date, and for router
        // records a backfill button.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFFF7FAFD); bg.setCornerRadius(dp(8));
        bg.setStroke(dp(1), 0xFFE4EDF6); row.setBackground(bg);
        row.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(6);
        row.setLayoutParams(lp);

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv = new TextView(this);
        tv.setText(r.optString("title", "")); tv.setTextColor(0xFF1A1A1A); tv.setTextSize(13.5f);
        tv.setTypeface(null, Typeface.BOLD); tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 with width 0 lets the title take the space left by the status pill, and long
        // titles are ellipsized.
        top.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        String st = r.optString("status", "");
        // The pill is added only when the record has a status.
        if (!st.isEmpty()) top.addView(myStatusPill(st));
        row.addView(top);

        String sub = r.optString("sub", "");
        if (!sub.isEmpty()) {
            TextView subView = new TextView(this); subView.setText(sub); subView.setTextColor(0xFF555566); subView.setTextSize(12.5f);
            LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); subLp.topMargin = dp(3);
            row.addView(subView, subLp);
        }
        String date = r.optString("date", "");
        if (!date.isEmpty()) {
            TextView dateView = new TextView(this); dateView.setText(date); dateView.setTextColor(0xFF9AA5B1); dateView.setTextSize(11.5f);
            LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); dateLp.topMargin = dp(4);
            row.addView(dateView, dateLp);
        }
        // 路由器领取：已出库的可回填接入号（支持 N 台逐条录入）
        if ("router".equals(type) && "已出库".equals(r.optString("status", ""))) {
            TextView bf = new TextView(this);
            // A missing, zero or negative qty is shown as 1, matching the count the dialog will
            // ask for.
            bf.setText("＋ 回填接入号（出库 " + Math.max(1, r.optInt("qty", 1)) + " 台）");
            bf.setTextColor(0xFFFFFFFF); bf.setTextSize(13.5f); bf.setTypeface(null, Typeface.BOLD);
            bf.setGravity(Gravity.CENTER);
            GradientDrawable bb = new GradientDrawable(); bb.setColor(0xFFFF8F1F); bb.setCornerRadius(dp(9));
            bf.setBackground(bb);
            // The record object is captured so the dialog knows its id and quantity.
            bf.setOnClickListener(v -> showRouterBackfill(r));
            LinearLayout.LayoutParams backfillLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(38)); backfillLp.topMargin = dp(8);
            row.addView(bf, backfillLp);
        }
        return row;
    }

    /** 路由器领取单接入号回填弹窗：
     *  本单出库 N 台，逐个输入接入号并确认，已填数量实时显示，
     *  已录接入号逐条列出（点击可删除）。
     *  「提交回填」按钮：数量不符时提示须录满；录满后一次提交整单 */
    private void showRouterBackfill(JSONObject r) {
        // At least one code is always required, even when qty is missing or below 1.
        final int need = Math.max(1, r.optInt("qty", 1));
        // Lives only as long as the dialog. Closing it without a successful submit discards the
        // entries.
        final List<String> accNumbers = new ArrayList<>();   // 已逐条录入的接入号（存内存，提交才发送）

        EditText et = new EditText(this);
        et.setTextSize(15); et.setHint("输入接入号（第 1 条 / 共 " + need + " 条）");
        // Plain text input, so codes with letters are accepted.
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(10)); bg.setColor(0xFFF8FAFC);
        bg.setStroke(dp(1), 0xFFE0E0E0); et.setBackground(bg); et.setPadding(dp(12), dp(11), dp(12), dp(11));

        // Shows the entered count out of the required count and is updated on every add and
        // remove.
        TextView prog = new TextView(this);                  // 已填数量显示
        prog.setText("已回填 0 / " + need); prog.setTextColor(0xFF1677FF);
        prog.setTextSize(13); prog.setTypeface(null, Typeface.BOLD);

        LinearLayout entryRow = new LinearLayout(this); entryRow.setOrientation(LinearLayout.HORIZONTAL);
        entryRow.addView(et, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Clickable text styled as a button. It adds one code per tap.
        TextView addBtn = new TextView(this); addBtn.setText("确定");
        addBtn.setTextColor(0xFFFFFFFF); addBtn.setTextSize(14); addBtn.setTypeface(null, Typeface.BOLD);
        addBtn.setGravity(Gravity.CENTER);
        GradientDrawable ab = new GradientDrawable(); ab.setColor(0xFF1677FF); ab.setCornerRadius(dp(8));
        addBtn.setBackground(ab); addBtn.setPadding(dp(16), 0, dp(16), 0);
        entryRow.addView(addBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)));

        // Each added code appears here as a tag that removes the code when tapped.
        LinearLayout listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setPadding(0, dp(6), 0, 0);                  // 已录接入号逐条列出

        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(18), dp(4), dp(18), 0);
        wrap.addView(prog); wrap.addView(entryRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        wrap.addView(listBox);

        // 「提交回填」先不绑定监听（避免点击即关闭），弹窗显示后再接管，校验通过才关闭
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("回填接入号")
                .setMessage("该单出库 " + need + " 台，一条一条录入接入号").setView(wrap)
                .setPositiveButton("提交回填", null).setNegativeButton("取消", null).create();

        // 确定按钮：逐条录入，空、重复或超量时拒绝录入
        addBtn.setOnClickListener(v -> {
            // Checks run in order: empty, duplicate, then full. A duplicate is reported even when
            // the list is already full.
            String code = et.getText().toString().trim();
            if (code.isEmpty()) { Toast.makeText(this, "请输入接入号", Toast.LENGTH_SHORT).show(); return; }
            if (accNumbers.contains(code)) { Toast.makeText(this, "该接入号已添加", Toast.LENGTH_SHORT).show(); return; }
            if (accNumbers.size() >= need) { Toast.makeText(this, "本单只需 " + need + " 个接入号", Toast.LENGTH_SHORT).show(); return; }
            accNumbers.add(code);
            // Cleared after a successful add so the next code can be typed.
            et.setText("");
            prog.setText("已回填 " + accNumbers.size() + " / " + need);
            // The hint changes to "full, ready to submit" once the count reaches need.
            et.setHint(accNumbers.size() >= need ? "已填满，可提交回填" : "输入接入号（第 " + (accNumbers.size() + 1) + " 条 / 共 " + need + " 条）");
            TextView tag = new TextView(this);               // 逐条列出已录接入号，点击删除
            tag.setText(code + "   ✕"); tag.setTextColor(0xFFA04070); tag.setTextSize(12);
            tag.setPadding(dp(8), dp(4), dp(8), dp(4));
            GradientDrawable tb = new GradientDrawable(); tb.setColor(0xFFFFFFFF); tb.setCornerRadius(dp(6));
            tb.setStroke(dp(1), 0xFFF0C6E0);
            tag.setBackground(tb);
            listBox.addView(tag, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Each tag captures its own code, so tapping it removes exactly that entry and the
            // count hint shows the next slot again.
            tag.setOnClickListener(t -> { accNumbers.remove(code); listBox.removeView(tag);
                prog.setText("已回填 " + accNumbers.size() + " / " + need);
                et.setHint("输入接入号（第 " + (accNumbers.size() + 1) + " 条 / 共 " + need + " 条）"); });
        });

        // getButton only returns the button once the dialog is shown, which is why the click
        // handler is set in the show listener. Replacing it keeps the dialog open when the check
        // fails.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The exact count is required. Both too few and too many are rejected.
            if (accNumbers.size() != need) {            // 数量不符：提示，留在弹窗
                Toast.makeText(this, "已回填 " + accNumbers.size() + " / " + need + " 条，需回填 " + need + " 条", Toast.LENGTH_SHORT).show(); return; }
            JSONObject data = new JSONObject();
            try { data.put("token", ZWData.token); data.put("id", r.optString("id", ""));
                // Codes are sent as one comma-joined string in the order they were entered.
                data.put("acc_numbers", String.join(",", accNumbers)); } catch (Exception ignored) {}
            Api.post("/api/router_backfill", data, new Api.Callback() {
                @Override public void onResult(JSONObject json, Exception err) {
                    runOnUiThread(() -> {
                        boolean ok = json != null && json.optBoolean("ok");
                        String msg = json == null ? "网络错误，请重试" : json.optString("msg", ok ? "提交成功" : "提交失败");
                        Toast.makeText(FormActivity.this, msg, Toast.LENGTH_LONG).show();
                        // Closes only on success and then reloads the records. On failure the
                        // entries stay in place for a retry.
                        if (ok) { dlg.dismiss(); loadMyRecords(); }
                    });
                }
            });
        }));
        // Showing the dialog triggers the listener above, which takes over the submit button.
        dlg.show();
    }

    /** 我的记录状态小标签 */
    private View myStatusPill(String st) {
        // Colours are chosen by substring in a fixed order. A status containing the pending
        // character is orange even if it also contains a done word. "已驳回" turns red because the
        // reject check comes before the done check.
        int fg, bg;
        if (st.contains("待")) { fg = 0xFFE67E22; bg = 0xFFFDF3E7; }
        else if (st.contains("驳") || st.contains("退") || st.contains("拒")) { fg = 0xFFD9534F; bg = 0xFFFDE8E8; }
        else if (st.contains("已") || st.contains("通过") || st.contains("批准")) { fg = 0xFF1A7A44; bg = 0xFFE8F5E9; }
        else { fg = 0xFF6A1B9A; bg = 0xFFF3E5F5; }
        // Small bold label in the chosen colour on a rounded tinted background.
        TextView t = new TextView(this); t.setText(st); t.setTextColor(fg); t.setTextSize(11.5f);
        t.setTypeface(null, Typeface.BOLD);
        GradientDrawable gd = new GradientDrawable(); gd.setColor(bg); gd.setCornerRadius(dp(8));
        t.setBackground(gd); t.setPadding(dp(8), dp(2), dp(8), dp(2));
        return t;
    }

    /**
     * Gray hint line used for the empty, failed and truncated states of the record list.
     */
    private TextView recordHint(String text) {
        TextView tv = new TextView(this); tv.setText(text); tv.setTextColor(0xFF9AA5B1);
        tv.setTextSize(12.5f); tv.setPadding(dp(2), dp(8), dp(2), dp(8)); return tv;
    }

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating. At density
     * 2.75, dp(10) gives 28.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
