/*
 * Drives FormActivity for each form type as a field worker. It covers typed, choice, check,
 * date-time, code-list, photo and material fields, the required-field and stock checks, and router
 * backfill. open starts the activity for a type and waits until the record count has loaded. type
 * and pickPhoto fill fields by label. submitAndWait clicks submit and waits for the count to reach
 * an expected text. Each test then reads stub.records to see what the submit sent and in what
 * form.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;

public class FormActivityTest extends StubTestBase {
    private FormActivity open(String type) {
        // The type extra chooses which form the activity loads.
        FormActivity a = Robolectric.buildActivity(FormActivity.class, new Intent().putExtra("type", type)).setup().get();
        TextView count = a.findViewById(R.id.fMyCount);
        // The count text starts with 共 once the first load is done; tests fill the fields only
        // after that.
        waitFor(() -> count.getText().toString().startsWith("共"));
        return a;
    }

    private static void type(FormActivity a, String label, String text) {
        ((EditText) Views.field(a, label)).setText(text);
    }

    private void submitAndWait(FormActivity a, String count) {
        a.findViewById(R.id.fSubmit).performClick();
        TextView c = a.findViewById(R.id.fMyCount);
        // Waiting for an exact count such as "共 1 条" confirms that the new record came back into
        // the list.
        waitFor(() -> c.getText().toString().equals(count));
    }

    /** Picks a photo for the field as the system picker would hand it back. */
    static void pickPhoto(FormActivity a, String label) {
        // Clicking the photo field starts a picker for a result; the request is taken from
        // Robolectric to be answered.
        Views.field(a, label).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // A 64 by 48 image compressed to JPEG at quality 90 gives real image bytes for the
        // activity to read.
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        Uri uri = Uri.parse("content://media/external/images/1");
        // The bytes are registered under the URI, so the activity can open it through its content
        // resolver.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpg.toByteArray()));
        // The result carries the URI as its data, in the same form a picker returns it.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void submitsInEachModeAndShowsItUnderMyRecords() throws Exception {
        login("赵装维");

        FormActivity json = open("router");
        ((Spinner) Views.field(json, "型号")).setSelection(1);
        type(json, "领取数量", "2");
        submitAndWait(json, "共 1 条");
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        String rows = text(json.findViewById(R.id.fMyRecs));
        assertTrue(rows, rows.contains("路由器领取登记 · WiFi6\n待审批\n领取数量 2台"));

        FormActivity form = open("after_sale");
        type(form, "终端串码", "ZTEG1234");
        type(form, "退回原因", "无法注册");
        submitAndWait(form, "共 1 条");
        assertTrue(text(form.findViewById(R.id.fMyRecs)).contains("寄售后激活登记 · 光猫\n待审批\n终端串码 ZTEG1234 · 退回原因 无法注册"));

        FormActivity multipart = open("safety");
        type(multipart, "隐患地点", "九龙小区3栋");
        type(multipart, "隐患描述", "楼道光缆垂落");
        pickPhoto(multipart, "整改前照片");
        // Once a photo is chosen, the first text inside the photo field begins with a tick.
        assertTrue(((TextView) Views.find(Views.field(multipart, "整改前照片"), TextView.class, null)).getText().toString().startsWith("✓ 已选择照片"));
        submitAndWait(multipart, "共 1 条");
        assertTrue(text(multipart.findViewById(R.id.fMyRecs)).contains("安全隐患上报 · 线路隐患\n待审批\n隐患地点 九龙小区3栋"));

        // Records are stored in submission order: 0 is router, 1 is after_sale and 2 is safety.
        JSONObject safety = stub.records.get(2);
        assertEquals("赵装维", safety.getString("account"));
        assertEquals("楼道光缆垂落", safety.getJSONObject("data").getString("description"));
        // The files array lists only the key of the photo field that was uploaded.
        assertEquals("[\"before_photo\"]", safety.getJSONArray("files").toString());
        // The typed quantity "2" is stored as the number 2.
        assertEquals(2, stub.records.get(0).getJSONObject("data").getInt("qty"));
    }

    @Test public void missingRequiredFieldsAndRecoveryScreenshotBlockTheSubmit() throws Exception {
        login("赵装维");
        FormActivity safety = open("safety");
        type(safety, "隐患地点", "九龙小区3栋");
        safety.findViewById(R.id.fSubmit).performClick();
        // The first empty required field is named in the toast. Text fields use 请填写; the photo
        // below uses 请选择.
        assertEquals("请填写：隐患描述", ShadowToast.getTextOfLatestToast());
        type(safety, "隐患描述", "楼道光缆垂落");
        safety.findViewById(R.id.fSubmit).performClick();
        assertEquals("请选择：整改前照片", ShadowToast.getTextOfLatestToast());

        FormActivity recovery = open("recovery");
        ((Spinner) Views.field(recovery, "回收类型")).setSelection(1);
        type(recovery, "终端串码", "HW8245C001");
        recovery.findViewById(R.id.fSubmit).performClick();
        assertEquals("「异常回收」必须上传流程截图", ShadowToast.getTextOfLatestToast());
        pickPhoto(recovery, "流程截图");
        submitAndWait(recovery, "共 1 条");
        // The blocked submits sent nothing, so the stub holds only this one record.
        assertEquals(1, stub.records.size());
        assertEquals("[\"flow_photo\"]", stub.records.get(0).getJSONArray("files").toString());
    }

    @Test public void materialClaimsComeOffTheStockAndCannotExceedIt() throws Exception {
        login("赵装维");
        FormActivity a = open("material");
        ViewGroup fields = a.findViewById(R.id.fFields);
        // The available stock, 6, is drawn before the material's label.
        assertTrue(text(fields).contains("6\n光猫包(个)"));
        EditText bags = Views.cell(fields, "光猫包(个)");
        bags.setText("7");
        a.findViewById(R.id.fSubmit).performClick();
        // 7 is more than the 6 available, so the claim is refused with the available amount in the
        // message.
        waitFor(() -> "光猫包 可用量不足（可用 6）".equals(ShadowToast.getTextOfLatestToast()));
        bags.setText("2");
        submitAndWait(a, "共 1 条");
        assertTrue(text(a.findViewById(R.id.fMyRecs)).contains("材料申领 · 装机\n待审批\n光猫包×2个"));

        FormActivity again = open("material");
        // Reopening the form shows the stock cut by the pending claim: 6 − 2 = 4.
        assertTrue(text(again.findViewById(R.id.fFields)).contains("4\n光猫包(个)"));
    }

    @Test public void everyFieldKindRendersAndItsValueReachesTheStub() throws Exception {
        login("赵装维");
        FormActivity move = open("move");
        type(move, "用户接入号", "0826-3001");
        type(move, "原地址", "九龙街1号");
        type(move, "新地址", "九龙街9号");
        // The list field holds one CheckBox per material. Checking children 0 and 2 selects 皮线光缆
        // and 冷接子.
        ViewGroup materials = (ViewGroup) Views.field(move, "使用材料");
        ((CheckBox) materials.getChildAt(0)).setChecked(true);
        ((CheckBox) materials.getChildAt(2)).setChecked(true);
        EditText when = (EditText) Views.field(move, "移机时间");
        when.performClick();
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March and the field reads 2025-03-08.
        day.updateDate(2025, 2, 8);
        click(day.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the date opens the time picker. The click helper drains the looper, so this
        // time dialog is already showing.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 5);
        click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("2025-03-08 14:05", when.getText().toString());
        submitAndWait(move, "共 1 条");
        JSONObject m = stub.records.get(0).getJSONObject("data");
        assertEquals("皮线光缆,冷接子", m.getString("materials")); // a list field goes as an array in JSON
        assertEquals("2025-03-08 14:05", m.getString("move_time"));

        FormActivity recovery = open("recovery");
        // The form's tip is shown first, then the required recovery type, marked with an asterisk.
        assertTrue(text(recovery.findViewById(R.id.fFields)).startsWith("回收终端请于 3 日内交回班组；异常回收须上传流程截图\n* 回收类型\n"));
        type(recovery, "终端串码", "HW8245C002");
        submitAndWait(recovery, "共 1 条");
        JSONObject r = stub.records.get(1).getJSONObject("data");
        // Fields left alone send their defaults: the first recovery type and today's date.
        assertEquals("正常回收", r.getString("recovery_type"));
        assertEquals(LocalDate.now().toString(), r.getString("recover_date"));
        // The tip is display only and is not sent.
        assertFalse(r.has("tip"));

        FormActivity fill = open("fill");
        ViewGroup grid = fill.findViewById(R.id.fFields);
        TextView codes = Views.find(grid, TextView.class, "点击录入");
        ((View) codes.getParent()).performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // The full-width comma and the newline both separate codes. The repeated 0826-4001 is
        // counted once, so 2 codes remain.
        Views.find(dlg.getWindow().getDecorView(), EditText.class, null).setText("0826-4001，0826-4002\n0826-4001");
        click(dlg.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("已录 2 个", codes.getText().toString());
        Views.cell(grid, "故障工单").setText("1");
        TextView reason = Views.find(grid, TextView.class, "未发起CP结对原因（选填）");
        // The reason's input is the sibling view right after its label.
        ViewGroup fault = (ViewGroup) reason.getParent();
        ((EditText) fault.getChildAt(fault.indexOfChild(reason) + 1)).setText("客户改约");
        submitAndWait(fill, "共 1 条");
        JSONObject f = stub.records.get(2).getJSONObject("data");
        // The codes are stored joined by ASCII commas.
        assertEquals("0826-4001,0826-4002", f.getString("zhicha_codes"));
        assertEquals(1, f.getInt("fault_orders"));
        assertEquals("客户改约", f.getString("cp_reason"));
    }

    @Test public void backfillsAnIssuedRouterFromMyRecords() throws Exception {
        login("赵装维");
        JSONObject rec = stub.addRecord(stub.account("赵装维"), "router", new JSONObject().put("router_model", "WiFi6").put("qty", 2));
        // Setting the status to 已出库 makes the record offer the backfill button.
        rec.put("status", "已出库");
        FormActivity a = open("router");
        assertEquals("📋 我的领用记录（回填接入号）", ((TextView) a.findViewById(R.id.fMyTitle)).getText().toString());
        ViewGroup recs = a.findViewById(R.id.fMyRecs);
        // The button shows the issued quantity, 2, which is the most numbers this record takes.
        Views.find(recs, TextView.class, "＋ 回填接入号（出库 2 台）").performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle(); // the show listener takes over the submit button
        View content = dlg.getWindow().getDecorView();
        EditText in = Views.find(content, EditText.class, null);
        View add = Views.find(content, TextView.class, "确定");
        in.setText("0826-1001"); add.performClick();
        // Adding the same number a second time is refused.
        in.setText("0826-1001"); add.performClick();
        assertEquals("该接入号已添加", ShadowToast.getTextOfLatestToast());
        in.setText("0826-1002"); add.performClick();
        // A third number would go over the quantity of 2, so it is refused.
        in.setText("0826-1003"); add.performClick();
        assertEquals("本单只需 2 个接入号", ShadowToast.getTextOfLatestToast());
        assertTrue(text(content).contains("已回填 2 / 2\n"));

        // The positive button sends the numbers; success closes the dialog and shows 回填成功.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "回填成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dlg.isShowing());
        waitFor(() -> text(recs).contains("路由器领取登记 · WiFi6\n已回填\n"));
        assertFalse(text(recs).contains("＋ 回填接入号"));
        // Only the two accepted numbers are stored, in the order they were added.
        assertEquals("[\"0826-1001\",\"0826-1002\"]", rec.getJSONObject("data").getJSONArray("acc_numbers").toString());
    }

    @Test public void aFormTheServerDoesNotKnowClosesTheScreen() throws Exception {
        login("赵装维");
        // The server has no "leave" form, so the activity shows a toast and finishes.
        FormActivity a = Robolectric.buildActivity(FormActivity.class, new Intent().putExtra("type", "leave")).setup().get();
        waitFor(a::isFinishing);
        assertEquals("表单加载失败，请重进", ShadowToast.getTextOfLatestToast());
    }

    private static void click(View button) {
        // Draining the looper after the click runs the dialog's follow-up work, such as showing
        // the next picker or writing the field's text.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
