/*
 * Checks that each entry on the spare-out screen starts SpareListActivity with its list type. It
 * uses AreaHubActivityTest.tap, which clicks the labelled entry and returns the started intent.
 */
package cn.taldetix.zhuangwei;

import static cn.taldetix.zhuangwei.AreaHubActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SpareOutActivityTest extends StubTestBase {
    @Test public void eachEntryOpensItsSpareList() throws Exception {
        login("张管理");
        SpareOutActivity a = Robolectric.buildActivity(SpareOutActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        assertTrue(text(root).startsWith("‹\n备机审批出库\n"));
        // Each pair maps an entry label to the type extra it must send.
        String[][] lists = {{"待出库申请", "pending"}, {"班组库存", "stock"}, {"个人领用库存", "personal"}, {"实物直录", "direct"}};
        for (String[] l : lists) {
            Intent i = tap(a, root, l[0]);
            assertEquals(SpareListActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(l[1], i.getStringExtra("type"));
        }
    }
}
