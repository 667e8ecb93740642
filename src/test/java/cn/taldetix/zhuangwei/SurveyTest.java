/*
 * Drives the survey screens against the stub server under Robolectric. Each test signs in as a
 * seeded account with the base class's login, which only fills ZWData, then works SurveyActivity's
 * widgets by id and checks toasts, shown text or the server's survey status. need() asks the
 * status endpoint through Api and brackets submissions to prove the server recorded them. The
 * admin tests read SurveyAdminActivity's totals, which come from answers submitted earlier in the
 * same test, and the text copied to the clipboard.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SurveyTest extends StubTestBase {

    /**
     * Api answers on a background thread, so the one-slot array carries the reply out of the
     * callback while waitFor runs the main looper. A call that gives o as null never fills the
     * slot, and the test then fails with "timed out".
     */
    private boolean need() {
        JSONObject[] res = new JSONObject[1];
        Api.get("/api/survey/status?token=" + ZWData.token, (o, e) -> res[0] = o);
        waitFor(() -> res[0] != null);
        // Checking ok first keeps a failed call from being read as need being false.
        assertTrue(res[0].optBoolean("ok"));
        return res[0].optBoolean("need");
    }

    /**
     * setup() runs create, start and resume, so anything the screen asks for on start has already
     * been sent when this returns.
     */
    private SurveyActivity open() {
        return Robolectric.buildActivity(SurveyActivity.class).setup().get();
    }

    /**
     * Depth-first in child order; gives the first text field found, or null when there is none.
     */
    private static EditText editIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editIn(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Answers the latest description prompt with text and saves it. */
    private static void describe(String text) {
        // Relies on the description prompt being the latest dialog shown, so call this right after
        // the tap that opens it.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        editIn(d.getWindow().getDecorView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the click, so the tip text has been updated before
        // the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The activity finishes itself only after a successful submit. A validation toast leaves it
     * open, and waitFor then times out after about 10 seconds.
     */
    private void submit(SurveyActivity a) {
        a.findViewById(R.id.svSubmit).performClick();
        waitFor(a::isFinishing);
    }

    @Test public void staffAnswersTheSurveyAndIsNoLongerAsked() throws Exception {
        login("赵装维");
        assertTrue(need());
        SurveyActivity a = open();
        // Four stars should show the label 满意 straight away, before any server call.
        a.findViewById(R.id.svStar4).performClick();
        assertEquals("满意", ((TextView) a.findViewById(R.id.svStarTip)).getText().toString());
        a.findViewById(R.id.svC2).performClick();
        ((CheckBox) a.findViewById(R.id.svM1)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.svM3)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.svP2)).setChecked(true);
        ((EditText) a.findViewById(R.id.svSuggestion)).setText("希望支持离线填报");
        submit(a);
        assertEquals("感谢反馈", ShadowToast.getTextOfLatestToast());
        assertFalse(need());
    }

    /**
     * Checks are made in order: no rating first, then no completeness choice. After that, the
     * lowest choice (svC4) without a description blocks the submit.
     */
    @Test public void submitNeedsRatingCompletenessAndForLowAnswersADescription() throws Exception {
        login("钱装维");
        SurveyActivity a = open();
        View send = a.findViewById(R.id.svSubmit);
        send.performClick();
        assertEquals("请先给 APP 打个星级", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.svStar2).performClick();
        send.performClick();
        assertEquals("请选择功能是否完善", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.svC4).performClick();
        // Picking svC4 opens the description prompt at once. Cancelling it leaves the choice set
        // but the required description empty.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        send.performClick();
        assertEquals("请点击选项下方的「补充描述」，说明具体需要改进的问题", ShadowToast.getTextOfLatestToast());
        TextView tip = a.findViewById(R.id.svDescTip);
        assertEquals("⚠ 选了「很不完善，急需改进」：点击此处补充描述具体问题（必填）", tip.getText().toString());

        // Tapping the tip opens the prompt again; once saved, the tip shows the description in
        // place of the warning.
        tip.performClick();
        describe("审批页打开慢");
        assertEquals("📝 补充描述：审批页打开慢", tip.getText().toString());
        submit(a);
        assertFalse(need());
    }

    /**
     * Two answers, 5 and 2 stars: the average is (5+2)/2 = 3.5, one of the two is 4 or 5 stars
     * (50%), and only 赵装维 left a suggestion, so the count is 1.
     */
    @Test public void adminSeesTheTotalsOfTheAnswersAndCopiesThem() throws Exception {
        login("赵装维");
        SurveyActivity a = open();
        a.findViewById(R.id.svStar5).performClick();
        a.findViewById(R.id.svC1).performClick();
        ((EditText) a.findViewById(R.id.svSuggestion)).setText("希望支持离线填报");
        submit(a);
        // login clears ZWData and stores the new token, so the next survey is submitted as 钱装维.
        login("钱装维");
        a = open();
        a.findViewById(R.id.svStar2).performClick();
        a.findViewById(R.id.svC3).performClick();
        describe("缺少备机查询");
        ((CheckBox) a.findViewById(R.id.svP1)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.svP5)).setChecked(true);
        submit(a);

        login("张管理");
        SurveyAdminActivity s = Robolectric.buildActivity(SurveyAdminActivity.class).setup().get();
        TextView count = s.findViewById(R.id.saCount);
        // The summary loads asynchronously; the count text being non-empty marks that the answer
        // has been drawn.
        waitFor(() -> count.getText().length() > 0);
        assertEquals("共 2 人", count.getText().toString());
        String shown = text(s.findViewById(android.R.id.content));
        // text() writes one view per line, so each substring also checks the order and pairing of
        // labels and values.
        assertTrue(shown, shown.contains("2\n参与人数\n3.5\n平均评分(星)\n50%\n4-5星占比\n1\n文字建议(条)"));
        assertTrue(shown, shown.contains("5 星\n1 人 · 50%\n4 星\n0 人 · 0%"));
        assertTrue(shown, shown.contains("部分功能缺失，影响使用\n1 人 · 50%\n很不完善，急需改进\n0 人 · 0%"));
        assertTrue(shown, shown.contains("💡 优化建议（1 条）\n赵装维 · 九龙班组\n希望支持离线填报"));

        s.findViewById(R.id.saCopy).performClick();
        assertEquals("已复制，可直接粘贴发给机器人", ShadowToast.getTextOfLatestToast());
        String copied = ((ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("参与人数：2 人｜平均评分：3.5 星"));
        // Each respondent appears with their area and team. The description and the problem boxes
        // P1 and P5 are listed only for 钱装维, who gave them.
        assertTrue(copied, copied.contains("1. 赵装维（岳池城区·九龙班组） 评分5星｜很完善，日常够用\n   建议：希望支持离线填报\n"
                + "2. 钱装维（岳池农村·罗渡班组） 评分2星｜部分功能缺失，影响使用\n   具体描述：缺少备机查询\n   遇到问题：打开慢/卡顿、找不到功能\n"));
        assertTrue(copied, copied.contains("- 赵装维（九龙班组）：希望支持离线填报"));
    }

    /**
     * First an admin with no answers on file, then a staff account with no admin rights.
     */
    @Test public void summaryWithNoAnswersHasNothingToCopyAndStaffGetsNone() throws Exception {
        login("张管理");
        SurveyAdminActivity s = Robolectric.buildActivity(SurveyAdminActivity.class).setup().get();
        TextView title = s.findViewById(R.id.saSugTitle);
        waitFor(() -> title.getText().length() > 0);
        assertTrue(text(s.findViewById(R.id.saRatingList)).contains("还没有人提交问卷"));
        s.findViewById(R.id.saCopy).performClick();
        assertEquals("还没有人提交问卷", ShadowToast.getTextOfLatestToast());

        login("赵装维");
        // Reset so that the wait below sees only a toast raised by the new activity, not the
        // earlier one.
        ShadowToast.reset();
        s = Robolectric.buildActivity(SurveyAdminActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("无管理权限", ShadowToast.getTextOfLatestToast());
        // With nothing loaded, copying gives a different toast from the empty summary above.
        s.findViewById(R.id.saCopy).performClick();
        assertEquals("数据尚未加载完成", ShadowToast.getTextOfLatestToast());
    }
}
