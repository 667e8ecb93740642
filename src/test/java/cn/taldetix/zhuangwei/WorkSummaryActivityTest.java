/*
 * Checks WorkSummaryActivity's daily view for an admin. Two fill records are seeded straight into
 * the stub, one dated today and one dated yesterday. The test reads today's per-person lines and
 * fill rate, then picks another date from the dialog and checks that the view redraws for
 * yesterday.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

public class WorkSummaryActivityTest extends StubTestBase {
    @Test public void summaryShowsTheDaysFillsAndAnotherDatePicked() throws Exception {
        login("张管理");
        // A fill for today: zhicha_codes A1,A2 is shown as 质差修复 2 with the codes in brackets.
        stub.addRecord(stub.account("赵装维"), "fill", new JSONObject("{fttr:'2', zhiping:'1', cp:'1', zhicha_codes:'A1,A2', cp_reason:''}"));
        String yesterday = LocalDate.now().minusDays(1).toString();
        // addRecord returns the stored record, so overwriting its date moves this fill to
        // yesterday.
        stub.addRecord(stub.account("钱装维"), "fill", new JSONObject("{broadband:'3', cp_reason:'客户不在家'}")).put("date", yesterday);
        WorkSummaryActivity a = Robolectric.buildActivity(WorkSummaryActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        waitFor(() -> text(root).contains("填报率"));
        String t = text(root);
        // Only 赵装维's record is dated today, so 钱装维 shows 未填报 and the rate comes out at 50%.
        assertTrue(t, t.contains("填报率 50%"));
        assertTrue(t, t.contains("赵装维 · 九龙班组\n2 单\nA1,A2\n"));
        assertTrue(t, t.contains("FTTR升级 2  天翼智屏 1  CP结对 1  质差修复 2（A1,A2）\n"));
        assertTrue(t, t.contains("钱装维 · 罗渡班组\n未填报\n"));

        // Tapping the header's date opens a picker. Item 1 is taken to be yesterday, and the wait
        // below fails if the order differs.
        find(root, LocalDate.now().toString()).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, 1, 1);
        // Waiting on the header's start confirms that the whole view was rebuilt for the new date.
        waitFor(() -> text(root).startsWith("←\n今日填报汇总\n" + yesterday));
        t = text(root);
        assertTrue(t, t.contains("宽带新装 3  未发起原因：客户不在家\n"));
        assertTrue(t, t.contains("赵装维 · 九龙班组\n未填报\n"));
        assertTrue(t, t.contains("罗渡班组\n农村\n1 人次\n宽带新装 3\n"));
    }
}
