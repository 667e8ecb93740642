/*
 * Tests the area hub an admin reaches after login: picking an area, the extras each hub entry
 * passes on, switching between the rural and city hubs, and logging out. The static tap helper
 * searches the view tree depth-first for the deepest clickable view whose text holds a label. It
 * clicks that view and returns the intent Robolectric recorded. assertOpens then checks the target
 * class and the module and area extras. ApproveFragmentTest reuses both helpers.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AreaHubActivityTest extends StubTestBase {
    /** Clicks the innermost clickable view showing label; returns the activity it started. */
    static Intent tap(Activity a, View root, String label) {
        // The failure message carries the text of the whole tree, so a missing label can be
        // compared with what was actually drawn.
        View hit = clickable(root, label);
        if (hit == null) throw new AssertionError("no " + label + " in\n" + text(root));
        hit.performClick();
        // If the click started nothing, Robolectric returns null here, and the later getComponent
        // call in assertOpens fails on it.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Children are searched before the view itself, so a clickable label inside a clickable card
     * wins over the card. The match is by substring, and the first match in child order is taken.
     * Returns null when nothing under v both has a click listener and shows the label.
     */
    private static View clickable(View v, String label) {
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = clickable(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return v.hasOnClickListeners() && text(v).contains(label) ? v : null;
    }

    /**
     * Passing null for module or area asserts that the extra is absent, because getStringExtra
     * returns null for a missing key.
     */
    static void assertOpens(Intent i, Class<?> screen, String module, String area) {
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(module, i.getStringExtra("module"));
        assertEquals(area, i.getStringExtra("area"));
    }

    @Test public void pickingRuralOpensItsHubWhoseEntriesCarryTheArea() throws Exception {
        String token = login("张管理");
        AreaPickActivity pick = Robolectric.buildActivity(AreaPickActivity.class,
                new Intent().putExtra("login_name", "张管理")).setup().get();
        View pickRoot = pick.findViewById(android.R.id.content);
        Intent i = tap(pick, pickRoot, "岳池农村");
        assertOpens(i, AreaHubActivity.class, null, "rural");

        AreaHubActivity hub = Robolectric.buildActivity(AreaHubActivity.class, i).setup().get();
        View root = hub.findViewById(android.R.id.content);
        // The hub's text opens with the area's title and then the link to switch to the other
        // area.
        assertTrue(text(root).startsWith("🌾 岳池农村\n⇄ 切换城区\n"));
        Intent bench = tap(hub, root, "进入工作台");
        assertOpens(bench, MainTabsActivity.class, null, "rural");
        assertEquals(token, bench.getStringExtra("token"));
        // Each row pairs an entry's label with the module extra that ApproveListActivity should
        // receive for it.
        String[][] approvals = {{"隐患审批", "safety"}, {"回收审批", "recovery"}, {"证件审批", "certificate"},
                {"安全帽登记审批", "backpack"}, {"路由器领取审批", "router"}, {"材料审批", "material"}, {"移机审批", "move"}};
        for (String[] e : approvals) assertOpens(tap(hub, root, e[0]), ApproveListActivity.class, e[1], "rural");
        assertOpens(tap(hub, root, "售后激活审批"), AfterSaleActivity.class, null, "rural");
        assertOpens(tap(hub, root, "汇总看板"), WorkSummaryActivity.class, null, "rural");
        assertOpens(tap(hub, root, "每日复盘"), FuPanActivity.class, null, "rural");
        assertOpens(tap(hub, root, "备机审批出库"), SpareOutActivity.class, null, null);
        assertOpens(tap(hub, root, "绩效"), PerfStandaloneActivity.class, null, null);
        // The performance entry passes no area extra; the area is held in ZWData.perfArea instead.
        assertEquals("rural", ZWData.perfArea);

        // Switching finishes this hub and starts the hub of the other area, here going from rural
        // to city.
        Intent other = tap(hub, root, "切换城区");
        assertTrue(hub.isFinishing());
        assertOpens(other, AreaHubActivity.class, null, "city");
        AreaHubActivity city = Robolectric.buildActivity(AreaHubActivity.class, other).setup().get();
        View cityRoot = city.findViewById(android.R.id.content);
        assertTrue(text(cityRoot).startsWith("🏙️ 岳池城区\n⇄ 切换农村\n"));
        assertOpens(tap(city, cityRoot, "隐患审批"), ApproveListActivity.class, "safety", "city");

        Intent out = tap(city, cityRoot, "退出登录");   // the area pick under the hub goes with the old task
        // Logging out finishes the hub and empties ZWData.token.
        assertTrue(city.isFinishing() && ZWData.token.isEmpty());
        assertEquals(MainActivity.class.getName(), out.getComponent().getClassName());
        // Both flags must be present in the intent: the login screen starts in a new task that
        // replaces the old one.
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(cleared, out.getFlags() & cleared);
    }

    @Test public void restrictedAccountLandsOnItsOwnHubWithNoSwitch() {
        // A restricted account goes from the login screen straight to its own hub, without the
        // area pick.
        MainActivity main = loginThroughApp("王农管", "admin123");
        Intent i = shadowOf(main).getNextStartedActivity();
        assertOpens(i, AreaHubActivity.class, null, "rural");
        AreaHubActivity hub = Robolectric.buildActivity(AreaHubActivity.class, i).setup().get();
        View root = hub.findViewById(android.R.id.content);
        assertTrue(text(root).startsWith("🌾 岳池农村\n进入工作台"));
        // No switch link is shown, because this account has only its own area.
        assertFalse(text(root).contains("切换"));
        assertEquals(ZWData.token, tap(hub, root, "进入工作台").getStringExtra("token"));
    }

    @Test public void logoutFromTheAreaPickForgetsTheSavedLogin() {
        MainActivity main = loginThroughApp("张管理", "admin123");
        AreaPickActivity pick = Robolectric.buildActivity(AreaPickActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        Intent back = tap(pick, pick.findViewById(android.R.id.content), "退出登录");
        assertTrue(pick.isFinishing() && ZWData.token.isEmpty());
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        // The name field is empty after logout, which shows the saved login was dropped.
        assertEquals("", ((EditText) again.findViewById(R.id.etName)).getText().toString());
    }
}
