/*
 * Checks that an admin's workbench sends each approval entry to the right screen with the right
 * extras. The tab helper logs in, builds MainTabsActivity with the token and area extras, and
 * waits for ZWData.user to be set. It then clicks the given tab and drains the main looper. The
 * tests search the drawn views with tap and assertOpens, which come from AreaHubActivityTest.
 */
package cn.taldetix.zhuangwei;

import static cn.taldetix.zhuangwei.AreaHubActivityTest.assertOpens;
import static cn.taldetix.zhuangwei.AreaHubActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ApproveFragmentTest extends StubTestBase {
    /** The workbench after an admin's login, loaded; then the tab tapped. */
    private MainTabsActivity tab(String area, int tabId) throws Exception {
        String token = login("李管理");
        MainTabsActivity a = Robolectric.buildActivity(MainTabsActivity.class,
                new Intent().putExtra("token", token).putExtra("area", area)).setup().get();
        // The tab is clicked only after ZWData.user is set, so what follows runs with the admin's
        // account in place.
        waitFor(() -> ZWData.user != null);
        a.findViewById(tabId).performClick();
        // Runs the main thread's pending work, so the tab's views exist before the tests search
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test public void approveTabListsTheEntriesAndOpensTheChosenAreasList() throws Exception {
        MainTabsActivity a = tab("rural", R.id.tab2);
        ViewGroup content = a.findViewById(R.id.aContent);
        // There is one child view for each row of ApproveFragment.ENTRIES.
        assertEquals(ApproveFragment.ENTRIES.length, content.getChildCount());
        assertEquals("区域管理员 · 岳池农村", ((TextView) a.findViewById(R.id.aRole)).getText().toString());
        assertOpens(tap(a, content, "移机审批"), ApproveListActivity.class, "move", "rural");
        assertOpens(tap(a, content, "售后激活审批"), AfterSaleActivity.class, null, "rural");
        // Unlike the other two entries, the spare-out screen gets neither a module nor an area.
        assertOpens(tap(a, content, "备机审批出库"), SpareOutActivity.class, null, null);
    }

    @Test public void adminSpareTileOnHomeOpensSpareOut() throws Exception {
        MainTabsActivity a = tab("city", R.id.tab0);
        assertOpens(tap(a, a.findViewById(R.id.hQuickGrid), "备机审批出库"), SpareOutActivity.class, null, null);
    }
}
