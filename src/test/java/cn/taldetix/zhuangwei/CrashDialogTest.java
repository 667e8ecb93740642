package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * ZWApp's handler ends the process with System.exit(2), so the crash runs in a JVM of its own
 * (Crash, under JUnitCore) and this test reads that JVM's output and exit status.
 */
public class CrashDialogTest {
    @Test public void anUncaughtExceptionShowsTheRootCauseAndEndsTheProcessWithStatus2() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Drobolectric.usePreinstrumentedJars=" + System.getProperty("robolectric.usePreinstrumentedJars", "true"),
                JUnitCore.class.getName(), Crash.class.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 2, p.waitFor());
        assertTrue(out, out.contains("dialog shown"));
    }

    /** Run only by the test above, in its own JVM. */
    @RunWith(RobolectricTestRunner.class)
    public static class Crash {
        @Test public void crash() throws Exception {
            AppCompatActivity front = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            IllegalStateException root = new IllegalStateException("根因");
            Thread t = new Thread(() -> { throw new RuntimeException("包装", root); });
            t.start();
            long end = System.currentTimeMillis() + 5000;
            // the dialog is built on a thread of the handler's own
            while ((ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) && System.currentTimeMillis() < end) Thread.sleep(20);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("装维平台运行异常", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals("错误位置：" + root.getStackTrace()[0] + "\n\n原因：" + root + "\n\n请截图反馈给管理员修复。",
                    ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            // on the window of the activity in front: the application's context has none
            assertSame(front.getWindow().getAttributes().token, d.getWindow().getAttributes().token);
            System.out.println("dialog shown");
            System.out.flush();
            t.interrupt(); // the handler stops waiting and exits
            t.join();
        }
    }
}
