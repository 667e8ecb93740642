/*
 * Tests managing favourites from the workbench's home tab and from HomeActivity. The manage helper
 * opens ManageFavsActivity from a captured intent and clicks the first tile of the given grid;
 * mineGrid removes a favourite and addGrid adds one. It then saves and waits for the screen to
 * finish. saved reads the account's array from the stub's home_favs state. The tests compare that
 * array with ZWData.favs and with what each home grid redraws.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

public class FavsTest extends StubTestBase {
    /** Opens the manage screen the intent names, applies the tile clicks, saves and waits until it closes. */
    private ManageFavsActivity manage(Intent i, int grid) {
        ManageFavsActivity m = Robolectric.buildActivity(ManageFavsActivity.class, i).setup().get();
        GridLayout g = m.findViewById(grid);
        // The tiles are filled in later, so the helper waits for at least one before clicking.
        waitFor(() -> g.getChildCount() > 0);
        ((ViewGroup) g.getChildAt(0)).getChildAt(0).performClick();
        m.findViewById(R.id.btnSave).performClick();
        waitFor(m::isFinishing);
        return m;
    }

    @SuppressWarnings("unchecked")
    private JSONArray saved(String name) { return ((Map<String, JSONArray>) stub.state.get("home_favs")).get(name); }

    @Test public void favouritesSavedFromTheHomeTabShowOnItsGrid() throws Exception {
        login("张管理");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainTabsActivity.class).putExtra("token", ZWData.token);
        ActivityController<MainTabsActivity> c = Robolectric.buildActivity(MainTabsActivity.class, i).setup();
        MainTabsActivity a = c.get();
        // The home tab's grid is ready once its last tile, 更多, has been drawn.
        waitFor(() -> a.findViewById(R.id.hQuickGrid) != null && text(a.findViewById(R.id.hQuickGrid)).contains("更多"));
        GridLayout quick = a.findViewById(R.id.hQuickGrid);
        // The last tile of the quick grid is 更多, which opens the manage screen.
        quick.getChildAt(quick.getChildCount() - 1).performClick();

        manage(shadowOf(a).getNextStartedActivity(), R.id.mineGrid);   // drops the first favourite, 今日填报汇总
        assertFalse(saved("张管理").toString().contains("\"work\""));
        assertEquals(saved("张管理").toString(), ZWData.favs.toString());

        // Pausing and resuming the workbench makes the home tab redraw its grid from the saved
        // favourites.
        c.pause().resume();
        waitFor(() -> !text(a.findViewById(R.id.hQuickGrid)).contains("今日填报汇总"));
        assertTrue(text(a.findViewById(R.id.hQuickGrid)).startsWith("🔥\n每日复盘"));
    }

    @Test public void homeActivityRedrawsItsGridAfterManaging() throws Exception {
        login("赵装维");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("token", ZWData.token);
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class, i).setup().get();
        GridLayout grid = h.findViewById(R.id.favGrid);
        waitFor(() -> text(grid).contains("暂无常用通道"));
        ViewGroup myData = h.findViewById(R.id.myDataGrid);
        shadowOf(Looper.getMainLooper()).idle();
        // The three counts start at zero for this account.
        assertEquals("0\n待审批\n0\n已驳回\n0\n已处理\n", text(myData));
        // A width above zero shows the cells were laid out, not only added to the grid.
        assertTrue(myData.getChildAt(0).getWidth() > 0);

        h.findViewById(R.id.tvManage).performClick();
        // HomeActivity opens the manage screen for a result, so the request is kept to answer it
        // later.
        Intent req = shadowOf(h).getNextStartedActivityForResult().intent;
        ManageFavsActivity m = manage(req, R.id.addGrid);   // adds 填报清单明细 after the six defaults
        // Robolectric does not pass the result back by itself, so the manage screen's result code
        // is handed to HomeActivity here.
        shadowOf(h).receiveResult(req, shadowOf(m).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        waitFor(() -> text(grid).contains("填报清单明细"));
        // The six default favourites plus the one added make 7 tiles.
        assertEquals(7, grid.getChildCount());
    }
}
