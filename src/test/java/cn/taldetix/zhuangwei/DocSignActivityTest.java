/*
 * Signs a pending document as a field worker and checks the counts on screen, the signed list
 * entry and the single signature stored in the stub's state.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class DocSignActivityTest extends StubTestBase {
    @Test public void signsAPendingDocument() throws Exception {
        login("钱装维");
        // The activity is built on its own here, so the test sets the user in ZWData directly.
        ZWData.user = stub.account("钱装维");
        DocSignActivity a = Robolectric.buildActivity(DocSignActivity.class).setup().get();
        TextView count = a.findViewById(R.id.apCount);
        waitFor(() -> count.getText().length() > 0);
        assertEquals("待签 2 / 已签 0", count.getText().toString());

        ViewGroup list = a.findViewById(R.id.apList);
        // Clicks the first sign button in the list; the positive button of the dialog that follows
        // confirms the signing.
        Views.find(list, TextView.class, "✍ 签署").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The counts move from 2 pending and 0 signed to 1 and 1 once the signing has gone
        // through.
        waitFor(() -> count.getText().toString().equals("待签 1 / 已签 1"));
        String shown = text(list);
        assertTrue(shown, shown.contains("已签文件（1）\n2026年冬季登高作业安全规范\n2026-12-01 09:30 · 张管理 · 已签 1/5\n已签阅 20"));

        List<?> signs = (List<?>) stub.state.get("signs");
        // Exactly one signature is kept under the "signs" key.
        assertEquals(1, signs.size());
    }
}
