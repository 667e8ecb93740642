/*
 * Loads each spare-device list in SpareListActivity by its type extra and reads the flattened text
 * of the whole content view. The rows are built from the stub's seeded stock, applications and
 * pickups. The second test shows that a field worker gets a single refusal row, and that tapping
 * it reloads once the account is an admin.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SpareListActivityTest extends StubTestBase {
    private View open(String type) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SpareListActivity.class).putExtra("type", type);
        View root = Robolectric.buildActivity(SpareListActivity.class, i).setup().get().findViewById(android.R.id.content);
        // The placeholder text is replaced once the list's reply arrives, so its disappearance
        // marks the end of loading.
        waitFor(() -> !text(root).contains("加载中…"));
        return root;
    }

    @Test public void eachListComesFromTheStockApplicationsAndPickups() throws Exception {
        login("张管理");
        String t = text(open("stock"));
        assertTrue(t, t.contains("班组库存\n3 台\n#1 光猫\n2026-11-20\n串码 GM2611002 · 批次 B2611\n"));
        // A device that has already been picked up leaves team stock; the count drops to 3.
        assertFalse(t, t.contains("GM2611001"));   // picked up
        t = text(open("pending"));
        // Each pending application shows the requested and issued counts, along with how many
        // stock devices could match it.
        assertTrue(t, t.contains("2 台\n#1 赵装维 · 九龙班组\n2026-11-28 09:10\n想领 光猫 ×2 · 已出 1/2 · 库存可匹配 1 台\n备注：备机不足\n"));
        assertTrue(t, t.contains("#2 钱装维 · 罗渡班组\n2026-11-29 10:00\n想领 机顶盒 ×1 · 已出 0/1 · 库存可匹配 1 台\n"));
        t = text(open("personal"));
        assertTrue(t, t.contains("2 台\n#1 赵装维 · 九龙班组\n2026-11-28 15:00\n光猫 · 串码 GM2611001\n#2 钱装维 · 罗渡班组\n2026-11-27 11:20\n路由器（直录） · 串码 LY2609088\n"));
        t = text(open("direct"));
        assertTrue(t, t.contains("实物直录\n1 台\n#1 钱装维 · 罗渡班组\n"));
    }

    @Test public void aFieldWorkerIsRefusedAndTheRowRetries() throws Exception {
        login("赵装维");
        View root = open("stock");
        // content → root → scroll view → list
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(1)).getChildAt(0);
        // The refusal replaces the list with one row holding only the message.
        assertTrue(text(list), text(list).equals("无管理权限\n"));
        login("张管理");
        // Tapping that row retries the load with the now-admin account.
        list.getChildAt(0).performClick();
        waitFor(() -> text(root).contains("3 台"));
    }
}
