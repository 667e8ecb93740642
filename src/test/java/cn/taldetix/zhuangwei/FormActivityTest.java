package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class FormActivityTest extends StubTestBase {
    private FormActivity open(String type) {
        FormActivity a = Robolectric.buildActivity(FormActivity.class, new Intent().putExtra("type", type)).setup().get();
        TextView count = a.findViewById(R.id.fMyCount);
        waitFor(() -> count.getText().toString().startsWith("共"));
        return a;
    }

    private static void type(FormActivity a, String label, String text) {
        ((EditText) Views.field(a, label)).setText(text);
    }

    private void submitAndWait(FormActivity a, String count) {
        a.findViewById(R.id.fSubmit).performClick();
        TextView c = a.findViewById(R.id.fMyCount);
        waitFor(() -> c.getText().toString().equals(count));
    }

    /** Picks a photo for the field as the system picker would hand it back. */
    static void pickPhoto(FormActivity a, String label) {
        Views.field(a, label).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        Uri uri = Uri.parse("content://media/external/images/1");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpg.toByteArray()));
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
        assertTrue(((TextView) Views.find(Views.field(multipart, "整改前照片"), TextView.class, null)).getText().toString().startsWith("✓ 已选择照片"));
        submitAndWait(multipart, "共 1 条");
        assertTrue(text(multipart.findViewById(R.id.fMyRecs)).contains("安全隐患上报 · 线路隐患\n待审批\n隐患地点 九龙小区3栋"));

        JSONObject safety = stub.records.get(2);
        assertEquals("赵装维", safety.getString("account"));
        assertEquals("楼道光缆垂落", safety.getJSONObject("data").getString("description"));
        assertEquals("[\"before_photo\"]", safety.getJSONArray("files").toString());
        assertEquals(2, stub.records.get(0).getJSONObject("data").getInt("qty"));
    }

    @Test public void missingRequiredFieldsAndRecoveryScreenshotBlockTheSubmit() throws Exception {
        login("赵装维");
        FormActivity safety = open("safety");
        type(safety, "隐患地点", "九龙小区3栋");
        safety.findViewById(R.id.fSubmit).performClick();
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
        assertEquals(1, stub.records.size());
        assertEquals("[\"flow_photo\"]", stub.records.get(0).getJSONArray("files").toString());
    }

    @Test public void materialClaimsComeOffTheStockAndCannotExceedIt() throws Exception {
        login("赵装维");
        FormActivity a = open("material");
        ViewGroup fields = a.findViewById(R.id.fFields);
        assertTrue(text(fields).contains("6\n光猫包(个)"));
        EditText bags = Views.cell(fields, "光猫包(个)");
        bags.setText("7");
        a.findViewById(R.id.fSubmit).performClick();
        waitFor(() -> "光猫包 可用量不足（可用 6）".equals(ShadowToast.getTextOfLatestToast()));
        bags.setText("2");
        submitAndWait(a, "共 1 条");
        assertTrue(text(a.findViewById(R.id.fMyRecs)).contains("材料申领 · 装机\n待审批\n光猫包×2个"));

        FormActivity again = open("material");
        assertTrue(text(again.findViewById(R.id.fFields)).contains("4\n光猫包(个)"));
    }
}
