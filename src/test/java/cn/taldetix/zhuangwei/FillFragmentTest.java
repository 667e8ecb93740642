/*
 * Checks that the admin fill dashboard sums each area's fills and reloads on resume. The fragment
 * is hosted in a bare AppCompatActivity. The test ends by removing the fragment while a reload is
 * still running and letting that work settle.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FillFragmentTest extends StubTestBase {
    @Test public void adminDashboardSumsTheFillsByAreaAndRefreshesOnResume() throws Exception {
        login("张管理");
        // 赵装维's fill counts under 岳池城区: 1 person, FTTR 2, and one quality-fault repair for the
        // single code A1.
        stub.addRecord(stub.account("赵装维"), "fill", new JSONObject("{fttr:'2', zhicha_codes:'A1'}"));
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class).setup();
        Fragment f = new FillFragment();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        waitFor(() -> text(f.getView()).contains("当日数据"));
        String t = text(f.getView());
        assertTrue(t, t.contains("当日数据\n▾\n岳池城区\n填报人次 1\n0\n宽带新装(户)\n2\nFTTR升级(个)\n"));
        assertTrue(t, t.contains("1\n质差修复(单)\n岳池农村\n填报人次 0\n"));
        assertTrue(t, t.contains("本周数据\n") && t.contains("本月数据\n"));

        // 钱装维's fill, added after the first load, should appear only after a resume.
        stub.addRecord(stub.account("钱装维"), "fill", new JSONObject("{zhiping:'4'}"));
        c.pause().resume();
        // After the resume, 岳池农村 shows 1 person and 4 smart screens, while its broadband and FTTR
        // figures stay at 0.
        waitFor(() -> text(f.getView()).contains("岳池农村\n填报人次 1\n0\n宽带新装(户)\n0\nFTTR升级(个)\n4\n天翼智屏(台)\n"));

        c.pause().resume();   // the dashboard's reply comes after the fragment is removed
        c.get().getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        // settle lets the pending reply run after removal, so the test also covers a reply
        // reaching a detached fragment.
        settle();
    }
}
