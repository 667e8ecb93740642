/*
 * Records the most recently resumed activity and installs a process-wide handler for uncaught
 * exceptions. On a crash the handler walks to the deepest cause, builds a message from its first
 * stack frame and text, and shows it in a non-cancelable dialog from a new looper thread, themed
 * over the front activity when one exists. The crashing thread waits eight seconds and then exits
 * the process with status 2, unless the dialog's button exits first.
 */
package cn.taldetix.zhuangwei;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/** 全局：捕获未处理的 Java 崩溃，弹窗显示原因与出错位置。 */
public class ZWApp extends Application {
    /** The latest resumed activity until it is destroyed; the crash dialog needs its window. */
    private Activity front;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // front follows the latest resumed activity and is dropped only when that same
            // activity is destroyed, so a destroyed activity is not used as the dialog context.
            @Override public void onActivityResumed(Activity a) { front = a; }
            @Override public void onActivityDestroyed(Activity a) { if (front == a) front = null; }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        });
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            private boolean handling = false;
            @Override
            public void uncaughtException(Thread thread, final Throwable ex) {
                // handling is never reset, so only the first uncaught exception gets a dialog;
                // later ones return at once.
                if (handling) return;   // 防重复递归
                handling = true;

                // 找最深的引起异常（根因）
                Throwable root = ex;
                while (root.getCause() != null) root = root.getCause();

                StringBuilder msg = new StringBuilder();
                // Falls back to the throwable's own text when it has no stack frames.
                msg.append("错误位置：").append(root.getStackTrace().length > 0
                        ? root.getStackTrace()[0].toString() : root.toString()).append("\n\n");
                msg.append("原因：").append(root.toString()).append("\n\n");
                msg.append("请截图反馈给管理员修复。");
                final String msgText = msg.toString();
                final Throwable finalRoot = root;

                new Thread(new Runnable() {
                    @Override public void run() {
                        // The dialog or toast is built on a fresh thread with its own looper
                        // because the crashed thread is about to block; Looper.loop keeps this
                        // thread serving it.
                        Looper.prepare();
                        try {
                            new AlertDialog.Builder(new ContextThemeWrapper(front != null ? front : ZWApp.this, R.style.DialogTheme))
                                    .setTitle("装维平台运行异常")
                                    .setMessage(msgText)
                                    .setCancelable(false)
                                    .setPositiveButton("关闭应用", new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface d, int w) {
                                            System.exit(2);
                                        }
                                    }).show();
                        } catch (Exception e) {
                            // Without an activity's window (none in front) the dialog cannot be
                            // shown, and a toast with the root cause is tried instead.
                            Toast.makeText(ZWApp.this, "运行异常：" + finalRoot.toString(), Toast.LENGTH_LONG).show();
                        }
                        Looper.loop();
                    }
                }).start();
                // The sleep leaves time to read the message before the process ends regardless of
                // user action.
                try { Thread.sleep(8000); } catch (InterruptedException ignored) {}
                System.exit(2);
            }
        });
    }
}
