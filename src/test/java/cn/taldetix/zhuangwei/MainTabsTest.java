/*
 * Opens MainTabsActivity with the current session token and checks the workbench tab and the tab
 * bar. The stub's seeded records are filled per test, and login(name) switches the acting account
 * between phases. Fragments are found through the tabContent container, and each tab click is
 * followed by a wait for the matching fragment class. The update test covers the workbench's own
 * version prompt and the hand-off back to the launcher with auto_update set.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class MainTabsTest extends StubTestBase {
    private MainTabsActivity open() {
        // The token must be read after login so the activity is opened for the account just
        // switched to.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainTabsActivity.class).putExtra("token", ZWData.token);
        return Robolectric.buildActivity(MainTabsActivity.class, i).setup().get();
    }

    private Fragment shown(MainTabsActivity a) {
        // Returns whichever fragment the tab bar last placed in tabContent.
        return a.getSupportFragmentManager().findFragmentById(R.id.tabContent);
    }

    @Test public void workbenchLoadsAndTabsSwitch() throws Exception {
        // One pending safety record gives the admin's notification badge a count of 1 and one
        // approval line on the workbench.
        stub.addRecord(stub.account("赵装维"), "safety", new JSONObject());
        login("张管理");
        MainTabsActivity a = open();
        // Waits for both the fragment and its loaded content; the fragment alone would appear
        // before the data arrives.
        waitFor(() -> shown(a) instanceof HomeFragment && text(a.findViewById(R.id.tabContent)).contains("安全生产提醒"));
        View home = a.findViewById(R.id.tabContent);
        assertEquals("1", ((TextView) home.findViewById(R.id.hNotify)).getText().toString());
        assertTrue(text(home).contains("安全隐患 1 条待审批"));

        a.findViewById(R.id.tab4).performClick();
        waitFor(() -> shown(a) instanceof MeFragment);
        assertEquals("张管理", ((TextView) a.findViewById(R.id.mName)).getText().toString());
        a.findViewById(R.id.tab2).performClick();
        waitFor(() -> shown(a) instanceof ApproveFragment);
        a.findViewById(R.id.tab3).performClick();
        waitFor(() -> shown(a) instanceof PerfFragment);
        // The selected tab's label takes the highlight colour, while tab 0 falls back to the plain
        // colour.
        assertEquals(0xFF1677FF, ((TextView) a.findViewById(R.id.tabLabel3)).getCurrentTextColor());
        assertEquals(0xFF54657C, ((TextView) a.findViewById(R.id.tabLabel0)).getCurrentTextColor());
        a.findViewById(R.id.tab0).performClick();
        waitFor(() -> shown(a) instanceof HomeFragment);
    }

    @Test public void workbenchListsWhatWaitsForThisUser() throws Exception {
        // 赵装维 gets one record awaiting his backfill and one rejected record. The other three are
        // left pending approval and are not on his own to-do list.
        stub.addRecord(stub.account("赵装维"), "router", new JSONObject()).put("status", "已出库");
        stub.addRecord(stub.account("赵装维"), "safety", new JSONObject()).put("status", "已驳回");
        stub.addRecord(stub.account("钱装维"), "material", new JSONObject());
        stub.addRecord(stub.account("钱装维"), "move", new JSONObject());
        stub.addRecord(stub.account("赵装维"), "recovery", new JSONObject());

        login("赵装维");
        MainTabsActivity staff = open();
        // The count shows 2: the issued router and the rejected safety report. His pending
        // recovery record is not counted.
        waitFor(() -> "2 项".equals(((TextView) staff.findViewById(R.id.hTodoCount)).getText().toString()));
        String t = text(staff.findViewById(R.id.hTodoList));
        assertTrue(t.contains("路由器已出库，请回填接入号") && t.contains("已被驳回"));

        // 王农管 is restricted to 岳池农村: 钱装维's two pending records, not 赵装维's.
        login("王农管");
        MainTabsActivity rural = open();
        waitFor(() -> "2 项".equals(((TextView) rural.findViewById(R.id.hTodoCount)).getText().toString()));
        t = text(rural.findViewById(R.id.hTodoList));
        assertTrue(t.contains("材料申领 1 条待审批") && t.contains("移机结算 1 条待审批"));
        assertFalse(t.contains("终端回收"));
    }

    @Test public void surveyIsAskedOnceTheWorkbenchLoads() throws Exception {
        login("赵装维");
        MainTabsActivity a = open();
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(SurveyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void newerVersionSendsBackToTheLauncherWhichDownloadsItAtOnce() throws Exception {
        stub.seed.getJSONObject("app_version").put("code", 27).put("name", "1.0.26");
        login("赵装维");
        MainTabsActivity a = open();
        waitFor(() -> dialogShown("发现新版本 v1.0.26") && ZWData.user != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // past checkSurvey's delay
        // Gives work started off the main thread time to post back before the looper is drained
        // again.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).peekNextStartedActivity());   // no survey over the update prompt

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The auto_update extra makes the launcher begin the download at once, without its own
        // update prompt.
        assertTrue(back.getBooleanExtra("auto_update", false));
        Robolectric.buildActivity(MainActivity.class, back).setup();
        waitFor(() -> dialogShown("允许安装应用"));
    }
}
