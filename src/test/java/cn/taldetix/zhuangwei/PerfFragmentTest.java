/*
 * Checks the performance view: first as the standalone admin screen, which lists every worker's
 * monthly figures and pay, and then as a PerfFragment inside a bare host for a field worker.
 * Records are added to the stub with today's date or backdated to last month. The texts are
 * compared as the flattened text of the view tree. The second test also covers a failed load
 * turning into a tappable retry row.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;

public class PerfFragmentTest extends StubTestBase {
    @Test public void standaloneShowsTheMonthsFiguresAndStepsBack() throws Exception {
        String token = login("张管理");
        // Both values are the yyyy-MM prefix of an ISO date: this month and the previous one.
        String month = LocalDate.now().toString().substring(0, 7), prev = LocalDate.now().minusMonths(1).toString().substring(0, 7);
        stub.addRecord(stub.account("赵装维"), "fill", new JSONObject("{fttr:'2', zhicha_codes:'A1'}"));
        stub.addRecord(stub.account("赵装维"), "fill", new JSONObject("{broadband:'1'}")).put("date", prev + "-10");
        PerfStandaloneActivity a = Robolectric.buildActivity(PerfStandaloneActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        // The pay lines end in " 元", so their presence marks the end of loading.
        waitFor(() -> text(root).contains(" 元"));
        TextView m = root.findViewById(R.id.pMonth);
        assertEquals(month, m.getText().toString());
        String t = text(root);
        // Only this month's record counts: one filled day, FTTR 2 and one quality-fix code, with
        // the code string A1 counting as 1. A worker without records still gets a row.
        assertTrue(t, t.contains("赵装维 · 九龙班组\n填报 1 天 · FTTR升级 2 · 质差修复 1\n钱装维 · 罗渡班组\n本月无业务量\n"));
        // This month's pay is 110 for 赵装维 and 0 for 钱装维.
        assertTrue(t, t.contains("赵装维\n110 元\n钱装维\n0 元\n"));

        root.findViewById(R.id.pPrev).performClick();
        // Stepping back a month picks up only the backdated broadband record, worth 30.
        waitFor(() -> text(root).contains("30 元"));
        assertEquals(prev, m.getText().toString());
        assertTrue(text(root), text(root).contains("赵装维 · 九龙班组\n填报 1 天 · 宽带新装 1\n"));

        ((ViewGroup) root.findViewById(R.id.pActionBox)).getChildAt(0).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The first action opens the web admin page for performance, carrying the same session
        // token.
        assertEquals("/app/admin_open?token=" + token + "&channel=performance", web.getStringExtra("url"));
    }

    @Test public void aFieldWorkerGetsTheirOwnRowAfterAFailedLoadIsRetried() throws Exception {
        String token = login("赵装维");
        stub.addRecord(stub.account("赵装维"), "fill", new JSONObject("{cp:'4'}"));
        // An unknown token makes the first load fail, so the retry row appears.
        ZWData.token = "expired";
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment f = new PerfFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        ViewGroup perf = f.getView().findViewById(R.id.pPerfBox);
        // The failure leaves exactly one tappable row in pPerfBox.
        waitFor(() -> text(perf).equals("加载失败，点击重试\n"));
        ZWData.token = token;
        // Restoring the real token before tapping the row lets the retry succeed.
        perf.getChildAt(0).performClick();
        waitFor(() -> text(f.getView()).contains(" 元"));
        String t = text(f.getView());
        assertTrue(t, t.contains("赵装维 · 九龙班组\n填报 1 天 · CP结对 4\n") && t.contains("赵装维\n20 元\n"));
        // A field worker sees only their own row: CP 4 gives 20 元, and 钱装维 is absent.
        assertFalse(t, t.contains("钱装维"));
    }
}
