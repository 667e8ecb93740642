package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends StubTestBase {
    @Test public void launcherChecksTheNetworkAgainstTheServer() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView net = a.findViewById(R.id.tvNet);
        waitFor(() -> net.getText().length() > 0);
        assertEquals("● 网络正常 · 已连接平台服务", net.getText().toString());
        assertEquals("版本 1.0.25", ((TextView) a.findViewById(R.id.tvVersion)).getText().toString());
    }
}
