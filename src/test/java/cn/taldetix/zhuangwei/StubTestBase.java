package cn.taldetix.zhuangwei;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.taldetix.zhuangwei.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the stub server on a free loopback port and points Api at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {
    protected StubServer stub;

    @Before public void startStub() throws Exception {
        stub = StubServer.start(0);
        Api.base = stub.base();
        Api.download = stub.base();
        ZWData.clear();
    }

    @After public void stopStub() { stub.stop(); }

    /** Runs the main looper until cond holds: Api's answers arrive from a background thread. */
    protected void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
    }

    /** A session for the account, as a login through MainActivity leaves it in ZWData. */
    protected String login(String name) throws Exception {
        JSONObject a = stub.account(name);
        ZWData.clear();
        ZWData.token = stub.login(a);
        ZWData.admin = a.optBoolean("admin");
        ZWData.restrictedArea = a.optString("restricted_area");
        return ZWData.token;
    }

    /** Whether a dialog with the line (its title, a button) has been shown; it may be closed since. */
    protected static boolean dialogShown(String line) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (text(d.getWindow().getDecorView()).contains(line + "\n")) return true;
        return false;
    }

    /** Waits until no request is in flight and every answer has been handled. */
    protected void settle() {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "api".equals(t.getName()) && t.isAlive())
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Runs ask with Api pointed at a port of its own and takes the one GET it sends; the stub
     * answers that only when the returned Runnable runs: a reply that comes after later ones.
     */
    protected Runnable slowReply(Runnable ask) throws IOException {
        Socket c;
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Api.base = "http://127.0.0.1:" + ss.getLocalPort();
            ask.run();
            ss.setSoTimeout(10000);
            c = ss.accept();
        }
        Api.base = stub.base();
        BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        String path = r.readLine().split(" ")[1];
        while (!r.readLine().isEmpty()) {}
        return () -> {
            try (Socket s = c) {
                byte[] body = new URL(stub.base() + path).openStream().readAllBytes();
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().write(body);
            } catch (IOException e) { throw new UncheckedIOException(e); }
        };
    }

    /** Logs in through the launcher's form; the launcher has finished when this returns. */
    protected MainActivity loginThroughApp(String name, String password) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) m.findViewById(R.id.etName)).setText(name);
        ((EditText) m.findViewById(R.id.etPwd)).setText(password);
        m.findViewById(R.id.btnLogin).performClick();
        waitFor(m::isFinishing);
        return m;
    }

    /** The first view under v whose text contains s. */
    protected static TextView find(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /** The text fields under v, in order. */
    protected static List<EditText> edits(View v) {
        List<EditText> out = new ArrayList<>();
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(edits(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** All text shown under v, one view a line. */
    protected static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
