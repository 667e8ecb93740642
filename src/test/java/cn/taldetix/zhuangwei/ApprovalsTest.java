package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.taldetix.zhuangwei.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** ApproveListActivity and AfterSaleActivity against the stub's approval routes. */
public class ApprovalsTest extends StubTestBase {
    @Test public void approvesOneAndRejectsOneWithAReason() throws Exception {
        JSONObject staff = stub.account("赵装维");
        JSONObject a = stub.addRecord(staff, "safety", new JSONObject().put("place", "九龙街12号").put("hazard", "线缆垂落"));
        a.getJSONArray("files").put("before_photo").put("after_photo");
        JSONObject b = stub.addRecord(staff, "safety", new JSONObject().put("place", "城北路3号").put("hazard", "箱门破损"));
        login("张管理");
        ApproveListActivity act = start("safety", null);
        View list = act.findViewById(R.id.apList);
        assertEquals("2 单待审", ((TextView) act.findViewById(R.id.apCount)).getText().toString());
        assertTrue(text(list).contains("赵装维 提交\n" + StubServer.today() + "\n安全隐患上报\n九龙街12号 · 线缆垂落\n整改前（点击看大图）\n整改后（点击看大图）\n"));
        assertTrue(text(list).contains("城北路3号 · 箱门破损\n未上传整改照片\n"));

        find(card(list, "九龙街12号"), "✅ 通过").performClick();
        settle();
        assertEquals("已通过", ShadowToast.getTextOfLatestToast());
        assertEquals("已通过", a.getString("status"));
        assertFalse(text(list).contains("九龙街12号"));

        find(card(list, "城北路3号"), "❌ 驳回").performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("请填写驳回理由", ShadowToast.getTextOfLatestToast());
        assertEquals("待审批", b.getString("status"));
        find(card(list, "城北路3号"), "❌ 驳回").performClick();
        edit(0).setText("照片不清晰");
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("已驳回", ShadowToast.getTextOfLatestToast());
        assertEquals("已驳回", b.getString("status"));
        assertEquals("照片不清晰", b.getString("comment"));
        assertEquals("该模块暂无待审批单据\n", text(list));
    }

    @Test public void approvedRouterGoesOutOfStockInTheChosenAreaAndAHandledRowIsRefused() throws Exception {
        JSONObject city = stub.addRecord(stub.account("赵装维"), "router", new JSONObject().put("qty", "2"));
        JSONObject rural = stub.addRecord(stub.account("钱装维"), "router", new JSONObject().put("qty", "3").put("purpose", "新装"));
        JSONObject rural2 = stub.addRecord(stub.account("钱装维"), "router", new JSONObject().put("qty", "1").put("purpose", "换机"));
        login("王农管"); // restricted to 农村: a list asked for no area is still 农村's
        String all = text(start("router", null).findViewById(R.id.apList));
        assertTrue(all, all.contains("新装") && !all.contains("赵装维"));
        login("李管理");
        ApproveListActivity act = start("router", "rural");
        View list = act.findViewById(R.id.apList);
        assertEquals("待我审批 · 路由器领取（岳池农村）", ((TextView) act.findViewById(R.id.apTitle)).getText().toString());
        assertFalse(text(list).contains("赵装维"));

        find(card(list, "新装"), "✅ 通过").performClick();
        settle();
        assertEquals("已出库", rural.getString("status"));
        assertEquals("待审批", city.getString("status"));

        rural2.put("status", "已通过"); // approved meanwhile by another admin
        find(card(list, "换机"), "✅ 通过").performClick();
        settle();
        assertEquals("该单据已处理", ShadowToast.getTextOfLatestToast());
    }

    @Test public void recoveryBatchApprovesTheCheckedRecords() throws Exception {
        JSONObject staff = stub.account("赵装维");
        JSONObject a = stub.addRecord(staff, "recovery", new JSONObject().put("terminal", "光猫 A01"));
        JSONObject b = stub.addRecord(staff, "recovery", new JSONObject().put("terminal", "机顶盒 B02"));
        JSONObject c = stub.addRecord(staff, "recovery", new JSONObject().put("terminal", "路由器 C03"));
        login("张管理");
        ApproveListActivity act = start("recovery", null);
        View list = act.findViewById(R.id.apList);
        act.findViewById(R.id.apBatchApprove).performClick();
        assertEquals("请先勾选要批准的单据", ShadowToast.getTextOfLatestToast());

        check(card(list, "光猫 A01"));
        check(card(list, "路由器 C03"));
        assertEquals("已选 2 条", ((TextView) act.findViewById(R.id.apSelCount)).getText().toString());
        act.findViewById(R.id.apBatchApprove).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("已批量通过 2 条", ShadowToast.getTextOfLatestToast());
        assertEquals("已通过", a.getString("status"));
        assertEquals("待审批", b.getString("status"));
        assertEquals("已通过", c.getString("status"));
        assertTrue(text(list).contains("机顶盒 B02"));
        assertFalse(text(list).contains("光猫 A01"));
    }

    @Test public void afterSaleWalksARecordThroughEveryAction() throws Exception {
        JSONObject staff = stub.account("赵装维");
        JSONObject a = stub.addRecord(staff, "after_sale", new JSONObject().put("ttype", "光猫").put("serial", "ZX12345678").put("return_reason", "无法激活").put("remark", ""));
        JSONObject b = stub.addRecord(staff, "after_sale", new JSONObject().put("ttype", "光猫").put("serial", "1234").put("return_reason", "无法激活").put("remark", ""));
        JSONObject c = stub.addRecord(staff, "after_sale", new JSONObject().put("ttype", "机顶盒").put("serial", "ZX87654321").put("return_reason", "花屏").put("remark", "外壳有划痕"));
        login("张管理");
        AfterSaleActivity act = Robolectric.buildActivity(AfterSaleActivity.class).setup().get();
        settle();
        View root = act.getWindow().getDecorView();
        assertTrue(text(root).contains("待审批 3 台"));
        assertTrue(text(card(root, "串码 1234")).contains("串码疑似不完整"));
        assertTrue(text(card(root, "串码 ZX87654321")).contains("备注：外壳有划痕"));

        check(card(root, "串码 1234"));
        find(root, "✗ 退回所选(1)").performClick();
        edit(0).setText("串码不完整");
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(text(card(root, "串码 1234")).contains("已退回重填\n退回原因：串码不完整"));
        assertEquals("待审批 ·2(1退)", find(root, "待审批 ·").getText().toString());

        check(card(root, "串码 ZX12345678"));
        act(root, "✓ 通过所选(1)");
        act(root, "✓ 全部通过");
        assertEquals("已退回", b.getString("status"));
        assertEquals("待打包", c.getString("status"));
        String bid = a.getString("batch_id");
        assertEquals(bid, c.getString("batch_id"));

        find(root, "待打包 ·").performClick();
        settle();
        assertTrue(text(root).contains("📦 当前开放批次：" + bid + "\n待打包 2 台"));
        find(root, "批次备注").performClick();
        edit(1).setText("周五寄出");
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        check(card(root, "串码 ZX12345678"));
        act(root, "🚚 邮寄所选(1)");
        assertEquals("已邮寄售后", a.getString("status"));
        assertTrue(text(root).contains("📦 当前开放批次：" + bid + "\n待打包 1 台"));
        act(root, "🚚 整批邮寄");
        assertEquals("已邮寄售后", c.getString("status"));
        assertFalse(text(root).contains("当前开放批次"));

        find(root, "已邮寄 ·").performClick();
        settle();
        check(card(root, "串码 ZX12345678"));
        check(card(root, "串码 ZX87654321"));
        act(root, "⬅ 寄回所选(2)");
        find(root, "已寄回 ·").performClick();
        settle();
        check(card(root, "串码 ZX12345678"));
        act(root, "✅ 代记领取(1)");
        assertEquals("已领取", a.getString("status"));
        assertTrue(text(root).contains("已寄回班组 1 台"));

        find(root, "批次 ·").performClick();
        settle();
        assertTrue(text(root).contains(bid + "\n已寄出\n共 2 台 · 回班组 2 · 已领取 1 台 · 寄出 " + StubServer.today() + "\n备注：周五寄出\n"));
        find(root, "查看批次明细").performClick();
        settle();
        String detail = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(detail.contains("共 2 台\n1. 赵装维 · 光猫 · ZX12345678\n    状态：已领取 · 领取 " + StubServer.today()
                + "\n2. 赵装维 · 机顶盒 · ZX87654321\n    状态：已寄回班组\n"));
        assertFalse(detail.contains("加载中"));
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("0\n待审批 ›\n0\n待打包 ›\n0\n已邮寄 ›\n1\n已寄回 ›\n3\n当月总 ›\n",
                text((View) find(root, "待审批 ›").getParent().getParent()));
    }

    @Test public void afterSaleShowsOnlyTheAreaAndRefusesARejectWithoutReason() throws Exception {
        JSONObject city = stub.addRecord(stub.account("赵装维"), "after_sale", new JSONObject().put("ttype", "光猫").put("serial", "ZX11112222"));
        JSONObject rural = stub.addRecord(stub.account("钱装维"), "after_sale", new JSONObject().put("ttype", "光猫").put("serial", "ZX33334444"));
        login("李管理");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AfterSaleActivity.class).putExtra("area", "rural");
        AfterSaleActivity act = Robolectric.buildActivity(AfterSaleActivity.class, i).setup().get();
        settle();
        View root = act.getWindow().getDecorView();
        assertTrue(text(root).contains("售后激活审批（岳池农村）"));
        assertTrue(text(root).contains("待审批 1 台"));
        assertFalse(text(root).contains("ZX11112222"));

        find(root, "✓ 通过所选").performClick();
        assertEquals("请先勾选终端", ShadowToast.getTextOfLatestToast());
        check(card(root, "串码 ZX33334444"));
        find(root, "✗ 退回所选(1)").performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("请填写退回原因", ShadowToast.getTextOfLatestToast());
        assertEquals("待审批", rural.getString("status"));
        assertTrue(text(root).contains("✗ 退回所选(1)"));

        act(root, "✓ 全部通过");   // the rural screen's approve_all leaves the city's terminal alone
        assertEquals("待打包", rural.getString("status"));
        assertEquals("待审批", city.getString("status"));

        Runnable late = slowReply(() -> find(root, "待打包 ·").performClick());   // answers after the 待审批 list
        find(root, "待审批 ·").performClick();
        waitFor(() -> text(root).contains("暂无待审批登记"));
        late.run();
        settle();
        assertTrue(text(root).contains("暂无待审批登记"));
        assertFalse(text(root).contains("ZX33334444"));
    }

    /** Clicks the action button, confirms its dialog and waits for the reload. */
    private void act(View root, String button) {
        find(root, button).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private ApproveListActivity start(String module, String area) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ApproveListActivity.class).putExtra("module", module);
        if (area != null) i.putExtra("area", area);
        ApproveListActivity act = Robolectric.buildActivity(ApproveListActivity.class, i).setup().get();
        settle();
        return act;
    }

    /** The card (the parent of the line) that shows s. */
    private static ViewGroup card(View root, String s) { return (ViewGroup) find(root, s).getParent(); }

    private static void check(ViewGroup card) { ((CheckBox) ((ViewGroup) card.getChildAt(0)).getChildAt(0)).setChecked(true); }

    private static View dialogButton(int which) { return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which); }

    private static EditText edit(int i) { return edits(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(i); }
}
