/*
 * Checks WebActivity as opened from PerfStandaloneActivity's first action: the title shown, the
 * portal URL loaded with the session token and the performance channel, and that back finishes the
 * screen.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebActivityTest extends StubTestBase {
    @Test public void showsTheTitleLoadsThePortalPathAndBackCloses() throws Exception {
        String token = login("张管理");
        PerfStandaloneActivity perf = Robolectric.buildActivity(PerfStandaloneActivity.class).setup().get();
        ((ViewGroup) perf.findViewById(R.id.pActionBox)).getChildAt(0).performClick();
        // Robolectric only records started intents, so WebActivity is built by hand from the
        // intent the click left behind.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(perf).getNextStartedActivity()).setup().get();
        assertEquals("绩效沟通", ((TextView) web.findViewById(R.id.tvWebTitle)).getText().toString());
        assertEquals("https://app-portal.example/app/admin_open?token=" + token + "&channel=performance",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        web.findViewById(R.id.btnBack).performClick();
        assertTrue(web.isFinishing());
    }
}
