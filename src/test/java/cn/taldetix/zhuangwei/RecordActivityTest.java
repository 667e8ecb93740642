/*
 * Exercises RecordActivity, the per-type list of an account's submitted records, with records
 * added to the stub before each launch. The type comes from the intent's type extra, or from the
 * tab row when a tab is clicked. The rows shown depend on the month filter, the tab, and the
 * account's role. The tests also cover router number backfill, going to the fill form for the
 * current type, and the material stock card.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

public class RecordActivityTest extends StubTestBase {
    private JSONObject record(String account, String type, String data) throws Exception {
        // Adds a record of the given type with JSON data for the named account, and returns the
        // stored object, so a test can change its status or date in place.
        return stub.addRecord(stub.account(account), type, new JSONObject(data));
    }

    @Test public void listsTheMonthsRecordsAndFiltersByMonth() throws Exception {
        login("赵装维");
        record("赵装维", "safety", "{\"hazard_type\":\"线路隐患\",\"location\":\"九龙小区3栋\"}");
        String old = LocalDate.now().minusMonths(1).toString();
        record("赵装维", "safety", "{\"hazard_type\":\"用电安全\",\"location\":\"罗渡街\"}").put("date", old);
        record("钱装维", "safety", "{\"hazard_type\":\"其他\",\"location\":\"乡道\"}");

        RecordActivity a = Robolectric.buildActivity(RecordActivity.class, new Intent().putExtra("type", "safety")).setup().get();
        TextView total = a.findViewById(R.id.rTotal);
        waitFor(() -> total.getText().length() > 0);
        // 赵装维 has two safety records, of which one is this month; 钱装维's record is never counted.
        assertEquals("共 1 条（全部 2 条）", total.getText().toString());
        assertTrue(text(a.findViewById(R.id.rList)).contains("安全隐患上报 · 线路隐患\n待审批\n隐患地点 九龙小区3栋"));

        a.findViewById(R.id.rMonth).performClick();
        AlertDialog months = (AlertDialog) ShadowDialog.getLatestDialog();
        // In the month picker, item 2 is last month's yyyy-MM.
        assertEquals(old.substring(0, 7), months.getListView().getAdapter().getItem(2));
        months.getListView().performItemClick(null, 2, 2);
        // After last month is picked, the count is still 1 of 2, but the row shown is the
        // backdated one with its date.
        assertEquals("共 1 条（全部 2 条）", total.getText().toString());
        assertTrue(text(a.findViewById(R.id.rList)).contains("安全隐患上报 · 用电安全\n待审批\n隐患地点 罗渡街\n" + old));
    }

    @Test public void backfillsAnIssuedRouterWithExactlyItsCount() throws Exception {
        login("赵装维");
        // An issued router with qty 2 needs exactly two access numbers before it can be submitted.
        JSONObject rec = record("赵装维", "router", "{\"router_model\":\"WiFi6\",\"qty\":2}").put("status", "已出库");

        RecordActivity a = Robolectric.buildActivity(RecordActivity.class, new Intent().putExtra("type", "router")).setup().get();
        ViewGroup list = a.findViewById(R.id.rList);
        waitFor(() -> Views.find(list, TextView.class, "＋ 回填接入号") != null);
        // The backfill button states the issued quantity in its label.
        Views.find(list, TextView.class, "＋ 回填接入号（出库 2 台）").performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle(); // the show listener takes over the submit button
        View content = dlg.getWindow().getDecorView();
        EditText in = Views.find(content, EditText.class, null);
        in.setText("0826-1001");
        // The in-dialog 确定 adds the typed number to a pending list, and the same EditText is then
        // reused for the next number.
        Views.find(content, TextView.class, "确定").performClick();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With one of two numbers entered, submitting is refused with a toast and the dialog stays
        // open; the status is unchanged.
        assertEquals("已回填 1 / 2 条，需回填 2 条", ShadowToast.getTextOfLatestToast());
        assertEquals("已出库", rec.getString("status"));

        in.setText("0826-1002");
        Views.find(content, TextView.class, "确定").performClick();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the second number entered, the submit goes through and the dialog closes. The row
        // then loses its backfill button.
        waitFor(() -> "回填成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> text(list).contains("已回填"));
        assertFalse(dlg.isShowing());
        assertFalse(text(list).contains("＋ 回填接入号"));
        // Numbers are stored in the order they were entered.
        assertEquals("[\"0826-1001\",\"0826-1002\"]", rec.getJSONObject("data").getJSONArray("acc_numbers").toString());
    }

    @Test public void tabsSwitchTheTypeAndGoFillOpensItsForm() throws Exception {
        login("赵装维");
        // The router record is backdated two months, yet it still counts, because router rows
        // ignore the month filter.
        record("赵装维", "router", "{\"router_model\":\"WiFi6\",\"qty\":1}").put("date", LocalDate.now().minusMonths(2).toString());
        RecordActivity a = Robolectric.buildActivity(RecordActivity.class, new Intent().putExtra("type", "safety")).setup().get();
        ViewGroup list = a.findViewById(R.id.rList), tabs = a.findViewById(R.id.rTabs);
        settle();
        // This month has no safety records, so the list shows only its empty notice.
        assertEquals("暂无隐患记录\n", text(list));

        Views.find(tabs, TextView.class, "📶 路由").performClick();
        settle();
        assertTrue(text(list).contains("路由器领取登记 · WiFi6\n待审批\n领取数量 1台"));
        assertEquals("共 1 条（全部 1 条）", ((TextView) a.findViewById(R.id.rTotal)).getText().toString()); // router rows skip the month filter
        // The 隐患 tab's reply is held back and released only after the 路由 list has loaded.
        Runnable late = slowReply(() -> Views.find(tabs, TextView.class, "🚨 隐患").performClick());   // answers after the 路由 list
        Views.find(tabs, TextView.class, "📶 路由").performClick();
        waitFor(() -> text(list).contains("WiFi6"));
        late.run();
        settle();
        // The held reply arrives last, but the 路由 rows remain, so a reply for a tab that is no
        // longer selected is dropped.
        assertTrue(text(list).contains("路由器领取登记 · WiFi6"));
        a.findViewById(R.id.rGoFill).performClick();
        FormActivity form = Robolectric.buildActivity(FormActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The form opened from the 路由 tab is the router form; its own count also includes the
        // backdated record.
        waitFor(() -> ((TextView) form.findViewById(R.id.fMyCount)).getText().toString().equals("共 1 条"));
        assertEquals("路由器领取登记", ((TextView) form.findViewById(R.id.fTitle)).getText().toString());

        Views.find(tabs, TextView.class, "🛠 质差").performClick();
        a.findViewById(R.id.rGoFill).performClick();
        // The 质差 tab maps to the fill form type.
        assertEquals("fill", shadowOf(a).getNextStartedActivity().getStringExtra("type"));

        login("张管理");
        a.findViewById(R.id.rGoFill).performClick();
        // After switching to an admin, going to fill is refused with a toast and no activity is
        // started.
        assertEquals("管理员账号无需填报，可查看记录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Material is shown with no tab row and begins with a stock card, listing quantity then name
     * per item, which stays even when the month has no records. The only record is backdated, so
     * the list ends with the empty notice.
     */
    @Test public void materialShowsTheStockCardWithoutTabsEvenInAnEmptyMonth() throws Exception {
        login("赵装维");
        record("赵装维", "material", "{\"purpose\":\"装机\",\"modem_bag\":2}").put("date", LocalDate.now().minusMonths(1).toString());
        RecordActivity a = Robolectric.buildActivity(RecordActivity.class, new Intent().putExtra("type", "material")).setup().get();
        ViewGroup list = a.findViewById(R.id.rList);
        settle();
        assertEquals(View.GONE, a.findViewById(R.id.rTabs).getVisibility());
        assertTrue(text(list), text(list).startsWith("📦 当前库存明细（可用量）\n可用 = 当前库存 - 待领取；申领数量不能超过可用量\n"
                + "40\n皮线光缆(卷)\n120\n信息面板(个)\n200\n冷接子(个)\n4\n光猫包(个)\n"));
        assertTrue(text(list).endsWith("暂无材料记录\n"));
        TextView bags = Views.find(list, TextView.class, "光猫包(个)");
        // Each stock item's quantity is the first child of the label's parent; a low quantity is
        // coloured orange.
        assertEquals(0xFFE67E22, ((TextView) ((ViewGroup) bags.getParent()).getChildAt(0)).getCurrentTextColor()); // below its threshold of 8
    }
}
