package cn.taldetix.zhuangwei.stub;

/*
 * The start command (README): the stand-in platform server on a loopback port and, under
 * Robolectric (the app's host here), the launcher activity with Api pointed at it; prints the
 * texts the login screen shows. Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.taldetix.zhuangwei.Api;
import cn.taldetix.zhuangwei.MainActivity;
import cn.taldetix.zhuangwei.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        StubServer stub = StubServer.start(Integer.getInteger("port", 0));
        Api.base = stub.base();
        Api.download = stub.base();
        System.out.println("stub server: " + stub.base());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView net = a.findViewById(R.id.tvNet);
        for (int i = 0; i < 100 && net.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        print(a.getWindow().getDecorView());
        stub.stop();
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
