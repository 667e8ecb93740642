/*
 * Tests the daily review screen as an admin. It checks today's figures per area and per team, the
 * weekly and daily zero-break lists, and the text copied for pasting. It also checks that an admin
 * limited to one area sees and copies only that area.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FuPanActivityTest extends StubTestBase {
    @Test public void reviewShowsTodaysFiguresAndCopiesTheText() throws Exception {
        login("张管理");
        // 赵装维 of 九龙班组 in 岳池城区 records FTTR 2, smart screen 1, CP 1 and appointments 2. These make
        // the city's figures, and 1 of 1 expected person counts as breaking zero, which gives
        // 100%.
        stub.addRecord(stub.account("赵装维"), "fill", new JSONObject("{fttr:'2', zhiping:'1', cp:'1', next:'2'}"));
        // 钱装维 of 罗渡班组 in 岳池农村 records only CP 3. That rural team then shows 0 people breaking zero
        // and 0%.
        stub.addRecord(stub.account("钱装维"), "fill", new JSONObject("{cp:'3'}"));
        FuPanActivity a = Robolectric.buildActivity(FuPanActivity.class).setup().get();
        View box = a.findViewById(R.id.fpBox);
        waitFor(() -> text(box).contains("岳池农村"));
        String t = text(box);
        assertTrue(t, t.startsWith("岳池城区\n2 个\nFTTR升级\n1 台\n天翼智屏\n1 单\n当日CP结队\n2 单\n次日预约上门\n"));
        assertTrue(t, t.contains("九龙班组\nCP 1 · 预约 2\n1 人\n本周累计破零\n100%\n破零率（应到1人）\n✓ 本周破零人员（1 人）\n赵装维\n"));
        assertTrue(t, t.contains("✓ 今日破零人员（1 人）\n●\n赵装维 · 九龙班组\nFTTR升级 2 · 天翼智屏 1\n岳池农村\n"));
        assertTrue(t, t.contains("罗渡班组\nCP 3 · 预约 0\n0 人\n本周累计破零\n0%\n破零率（应到1人）\n✓ 本周破零人员（0 人）\n"));

        a.findViewById(R.id.fpCopy).performClick();
        // The copy button puts the review text on the clipboard; the test reads it back as the
        // first item of the primary clip.
        String copied = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("岳池城区：FTTR升级 2 个，天翼智屏 1 台，当日CP结队 1 单，次日预约上门 2 单\n本周累计破零 1 人，破零率 100%（应到 1 人）：赵装维\n今日破零 1 人\n· 赵装维（九龙班组）FTTR升级 2 · 天翼智屏 1"));
        assertTrue(copied, copied.contains("岳池农村：FTTR升级 0 个，天翼智屏 0 台，当日CP结队 3 单"));
        assertEquals("复盘文案已复制，可粘贴到微信群", ShadowToast.getTextOfLatestToast());
    }

    @Test public void anAreaRestrictedAdminGetsOnlyTheirArea() throws Exception {
        login("王农管");
        FuPanActivity a = Robolectric.buildActivity(FuPanActivity.class).setup().get();
        View box = a.findViewById(R.id.fpBox);
        waitFor(() -> text(box).contains("岳池农村"));
        // The box holds a single child, the block for 岳池农村.
        assertEquals(1, ((android.view.ViewGroup) box).getChildCount());
        a.findViewById(R.id.fpCopy).performClick();
        String copied = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text never mentions 城区, so the city's figures are left out.
        assertFalse(copied, copied.contains("城区"));
    }
}
