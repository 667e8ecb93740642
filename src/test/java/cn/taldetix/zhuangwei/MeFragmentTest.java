/*
 * Tests the 我的 tab's menu rows against the stub backend: changing the password, my records,
 * checking for updates, feedback, and logout. menu() opens the workbench for the current token,
 * switches to tab 4, and returns the menu layout. Its rows are addressed by index: 0 password, 1
 * records, 2 update, 3 feedback, 4 logout. dialog() runs any row whose dialog takes text fields
 * and then waits for the outcome toast, which is how each server reply is observed.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MeFragmentTest extends StubTestBase {
    /** The 我的 tab of the workbench, for the logged-in account. */
    private LinearLayout menu() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainTabsActivity.class).putExtra("token", ZWData.token);
        MainTabsActivity a = Robolectric.buildActivity(MainTabsActivity.class, i).setup().get();
        // The menu is built from the loaded user, so switching tabs before ZWData.user is set
        // could find no menu.
        waitFor(() -> ZWData.user != null);
        a.findViewById(R.id.tab4).performClick();
        // The fragment's view is attached after the tab click is processed, hence the second wait.
        waitFor(() -> a.findViewById(R.id.mMenu) != null);
        return a.findViewById(R.id.mMenu);
    }

    /** Clicks the menu row, types the texts into the dialog's fields, confirms and waits for the toast. */
    private void dialog(LinearLayout menu, int row, String toast, String... texts) {
        // Clearing old toasts stops an earlier identical message from satisfying the wait for this
        // reply.
        ShadowToast.reset();
        menu.getChildAt(row).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = edits(d.getWindow().getDecorView());
        // Texts fill the dialog's EditTexts in layout order; for the password row that is old,
        // new, and confirm.
        for (int k = 0; k < texts.length; k++) fields.get(k).setText(texts[k]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void changedPasswordIsWhatLoginChecks() throws Exception {
        login("赵装维");
        // Old password staff123, then the new one twice, so the confirmation matches.
        dialog(menu(), 0, "密码已修改，下次登录生效", "staff123", "newpass1", "newpass1");

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) m.findViewById(R.id.etName)).setText("赵装维");
        ((EditText) m.findViewById(R.id.etPwd)).setText("newpass1");
        m.findViewById(R.id.btnLogin).performClick();
        TextView msg = m.findViewById(R.id.tvMsg);
        waitFor(() -> msg.getText().toString().contains("装维账号"));   // the password passed; staff are sent to their own app
    }

    @Test public void passwordChangeRefusals() throws Exception {
        login("赵装维");
        LinearLayout menu = menu();
        // A wrong old password and a new one shorter than six characters are both refused. The
        // stored password stays staff123.
        dialog(menu, 0, "原密码错误", "wrong", "newpass1", "newpass1");
        dialog(menu, 0, "新密码至少6位", "staff123", "abc", "abc");
        assertEquals("staff123", stub.account("赵装维").getString("password"));

        login("张管理");
        ShadowToast.reset();
        // For the admin, the row shows a toast directly, with no dialog and no request.
        menu().getChildAt(0).performClick();
        assertEquals("管理员密码请通过后台修改", ShadowToast.getTextOfLatestToast());
    }

    @SuppressWarnings("unchecked")
    @Test public void feedbackIsStored() throws Exception {
        login("赵装维");
        dialog(menu(), 3, "已提交，感谢反馈", "希望增加夜间模式");
        // Submitted feedback is appended to the stub's feedback list; being the only entry, it is
        // at index 0.
        JSONObject f = ((List<JSONObject>) stub.state.get("feedback")).get(0);
        assertTrue(f.getString("name").equals("赵装维") && f.getString("content").equals("希望增加夜间模式"));
    }

    @Test public void myRecordsOpenTheFilledRecords() throws Exception {
        login("赵装维");
        LinearLayout menu = menu();
        menu.getChildAt(1).performClick();
        // The menu's context is the hosting MainTabsActivity, whose started intents Robolectric
        // records.
        Intent i = shadowOf((Activity) menu.getContext()).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("fill", i.getStringExtra("type"));
    }

    @Test public void checkUpdateSaysUpToDateOrOffersTheUpdate() throws Exception {
        login("张管理");
        LinearLayout menu = menu();
        ShadowToast.reset();
        menu.getChildAt(2).performClick();
        // The seeded version equals the installed 1.0.25, so the check only toasts.
        waitFor(() -> "当前已是最新版本 v1.0.25".equals(ShadowToast.getTextOfLatestToast()));

        stub.seed.getJSONObject("app_version").put("code", 27).put("name", "1.0.26");
        menu.getChildAt(2).performClick();
        waitFor(() -> dialogShown("暂不更新"));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt starts with the new version name, followed by the release notes from the
        // seed.
        assertTrue(text(d.getWindow().getDecorView()).startsWith("发现新版本 v1.0.26\n修复已知问题"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf((Activity) menu.getContext()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("auto_update", false));
    }

    @Test public void logoutForgetsTheSessionAndTheSavedLogin() {
        // Logging in through the app, unlike login(), also stores the saved account, so the logout
        // test can check that it is forgotten.
        MainActivity m = loginThroughApp("张管理", "admin123");
        LinearLayout menu = menu();
        Activity tabs = (Activity) menu.getContext();
        menu.getChildAt(4).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Logout finishes the tabs activity, empties the token, and drops the loaded user before
        // returning to the launcher.
        assertTrue(tabs.isFinishing() && ZWData.token.isEmpty() && ZWData.user == null);
        Intent i = shadowOf(tabs).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // The relaunched launcher shows an empty name, so the saved account was removed as well.
        assertEquals("", ((EditText) again.findViewById(R.id.etName)).getText().toString());
    }
}
