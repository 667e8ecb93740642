/*
 * Drives the launcher's login form through Robolectric against the stub backend. Each login builds
 * a fresh MainActivity, types the account and password, and clicks the button. A test then waits
 * for the reply's effect: the activity finishing and starting AreaPickActivity, or a message
 * appearing in tvMsg. The last test relaunches the activity to read which fields were saved after
 * a successful and after a failed login.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends StubTestBase {
    private MainActivity login(String name, String pwd) {
        // A new activity per call, so no field text or message carries over between logins in one
        // test.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etName)).setText(name);
        ((EditText) a.findViewById(R.id.etPwd)).setText(pwd);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    @Test public void adminLoginOpensAreaPick() {
        MainActivity a = login("张管理", "admin123");
        // The reply arrives asynchronously; isFinishing turning true marks the successful branch.
        waitFor(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AreaPickActivity.class.getName(), next.getComponent().getClassName());
        // The token passed to the next screen must be a live session key in the stub, and it must
        // belong to the account that logged in.
        assertEquals("张管理", stub.sessions.get(next.getStringExtra("token")).optString("name"));
    }

    @Test public void staffUnknownAndWrongPasswordAreTurnedAway() {
        // Each row holds account, password, and a fragment of the refusal text: a staff account, a
        // known phone number with a bad password, and an unknown name.
        String[][] cases = {{"赵装维", "staff123", "装维账号"}, {"13800000001", "bad", "密码"}, {"无此人", "x", "账号不存在"}};
        for (String[] c : cases) {
            MainActivity a = login(c[0], c[1]);
            TextView msg = a.findViewById(R.id.tvMsg);
            waitFor(() -> msg.getText().toString().contains(c[2]));
            // A refused login keeps the launcher open and starts nothing.
            assertTrue(!a.isFinishing() && shadowOf(a).getNextStartedActivity() == null);
        }
    }

    @Test public void accountIsRememberedAndAWrongPasswordForgetsThePassword() {
        waitFor(login("张管理", "admin123")::isFinishing);
        // A second launch reads back what the successful login stored, so both fields come
        // prefilled.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("张管理", ((EditText) again.findViewById(R.id.etName)).getText().toString());
        assertEquals("admin123", ((EditText) again.findViewById(R.id.etPwd)).getText().toString());

        TextView msg = login("张管理", "wrong").findViewById(R.id.tvMsg);
        waitFor(() -> msg.getText().toString().equals("密码错误"));
        // After a failed attempt the account name survives but the saved password is cleared.
        MainActivity after = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("张管理", ((EditText) after.findViewById(R.id.etName)).getText().toString());
        assertEquals("", ((EditText) after.findViewById(R.id.etPwd)).getText().toString());
    }
}
