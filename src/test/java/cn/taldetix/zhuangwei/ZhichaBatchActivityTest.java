/*
 * Checks ZhichaBatchActivity, which enters the day's zhicha access numbers. A fill is submitted
 * first through FormActivity. The batch screen then saves codes typed with mixed separators and a
 * duplicate, and the test checks that they land in that same daily record. The saved codes show
 * again on reopening, in the fill form and in the history screen.
 */
package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ZhichaBatchActivityTest extends StubTestBase {
    /**
     * The record count text begins with 共 only after the user's records have loaded, so fields are
     * not touched before the form is ready.
     */
    private FormActivity openFill() {
        FormActivity f = Robolectric.buildActivity(FormActivity.class, new Intent().putExtra("type", "fill")).setup().get();
        TextView count = f.findViewById(R.id.fMyCount);
        waitFor(() -> count.getText().toString().startsWith("共"));
        return f;
    }

    @Test public void loadsAndSavesTodaysCodesIntoTheOneDailyRecord() throws Exception {
        login("赵装维");
        FormActivity fill = openFill();
        // Views.cell finds the number input whose sibling label starts with the text.
        Views.cell(fill.findViewById(R.id.fFields), "宽带新装").setText("3");
        fill.findViewById(R.id.fSubmit).performClick();
        waitFor(() -> "共 1 条".equals(((TextView) fill.findViewById(R.id.fMyCount)).getText().toString()));

        ZhichaBatchActivity a = Robolectric.buildActivity(ZhichaBatchActivity.class).setup().get();
        TextView info = a.findViewById(R.id.zbInfo);
        waitFor(() -> info.getText().length() > 0);
        assertEquals("今日已录 0 个接入号", info.getText().toString());
        ((EditText) a.findViewById(R.id.zbInput)).setText("0826-2001\n0826-2002，0826-2001");
        assertEquals("共 2 个", ((TextView) a.findViewById(R.id.zbCount)).getText().toString());
        a.findViewById(R.id.zbSubmit).performClick();
        waitFor(a::isFinishing);
        assertEquals("已提交 2 个接入号", ShadowToast.getTextOfLatestToast());

        // The codes go into the existing fill record instead of a new one, which keeps its
        // broadband count of 3.
        assertEquals(1, stub.records.size());
        JSONObject data = stub.records.get(0).getJSONObject("data");
        assertEquals(3, data.getInt("broadband"));
        assertEquals("0826-2001,0826-2002", data.getString("zhicha_codes"));

        ZhichaBatchActivity again = Robolectric.buildActivity(ZhichaBatchActivity.class).setup().get();
        waitFor(() -> ((TextView) again.findViewById(R.id.zbInfo)).getText().length() > 0);
        // On reopening, the saved codes are loaded back into the input one per line.
        assertEquals("0826-2001\n0826-2002", ((EditText) again.findViewById(R.id.zbInput)).getText().toString());
        assertTrue(text(openFill().findViewById(R.id.fFields)).contains("质差接入号\n已录 2 个"));

        again.findViewById(R.id.zbHistory).performClick();
        // The history button starts RecordActivity; the test builds it from the recorded intent
        // and waits for its list to load.
        RecordActivity history = Robolectric.buildActivity(RecordActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        waitFor(() -> text(history.findViewById(R.id.rList)).contains("质差接入号 2 个\n已提交\n0826-2001、0826-2002"));
    }
}
