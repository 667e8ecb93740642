/*
 * Exercises the launcher's startup checks against the stub: a network and server probe written
 * into tvNet, and the version check. A version code raised in the stub's seed turns the check into
 * a forced update. That update blocks login, downloads the package into the app's external
 * Downloads folder, and then asks for the install-unknown-apps permission.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class MainActivityTest extends StubTestBase {
    @Test public void launcherChecksTheNetworkAgainstTheServer() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView net = a.findViewById(R.id.tvNet);
        // The probe runs off the main thread; an empty tvNet means it has not answered yet.
        waitFor(() -> net.getText().length() > 0);
        assertEquals("● 网络正常 · 已连接平台服务", net.getText().toString());
        assertEquals("版本 1.0.25", ((TextView) a.findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test public void newerVersionBlocksLoginAndDownloadsTheUpdate() throws Exception {
        // Raising the stub's version code makes the server newer than the installed app, which
        // reports 1.0.25.
        stub.seed.getJSONObject("app_version").put("code", 27).put("name", "1.0.26");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> dialogShown("需要更新"));
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(update.getWindow().getDecorView()).contains("检测到新版本 v1.0.26，本次为强制更新"));

        ((EditText) a.findViewById(R.id.etName)).setText("张管理");
        ((EditText) a.findViewById(R.id.etPwd)).setText("admin123");
        a.findViewById(R.id.btnLogin).performClick();
        // Login is refused locally with a toast before any request is made, so the loading
        // indicator never appears.
        assertEquals("请先更新到最新版本后再登录", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.tvLoading).getVisibility());

        // Confirming the update dialog starts the download; idling the main looper lets the
        // progress dialog show.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogShown("下载更新"));
        // Robolectric grants no install permission, so the app asks for it once the package is saved.
        waitFor(() -> dialogShown("允许安装应用"));
        // The download is written under this fixed file name, which the test compares byte for
        // byte with the resource the stub serves.
        File apk = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "zhuangwei_update.apk");
        try (InputStream in = getClass().getResourceAsStream("/download/placeholder.apk")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the permission dialog opens the system page for this package's
        // unknown-sources setting.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
    }
}
