package cn.taldetix.zhuangwei;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A safety photo goes from the staff's form to the admin's approval list through Img. */
public class SafetyPhotoTest extends StubTestBase {
    @Test public void theAdminSeesTheUploadedPhotoAndItsEnlargementComesFromTheCache() throws Exception {
        login("赵装维");
        FormActivity form = Robolectric.buildActivity(FormActivity.class, new Intent().putExtra("type", "safety")).setup().get();
        TextView count = form.findViewById(R.id.fMyCount);
        waitFor(() -> count.getText().toString().startsWith("共"));
        ((EditText) Views.field(form, "隐患地点")).setText("九龙小区3栋");
        ((EditText) Views.field(form, "隐患描述")).setText("楼道光缆垂落");
        FormActivityTest.pickPhoto(form, "整改前照片"); // a 64×48 JPEG
        form.findViewById(R.id.fSubmit).performClick();
        waitFor(() -> count.getText().toString().equals("共 1 条"));

        login("张管理");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ApproveListActivity.class).putExtra("module", "safety");
        View list = Robolectric.buildActivity(ApproveListActivity.class, i).setup().get().findViewById(R.id.apList);
        waitFor(() -> Views.find(list, ImageView.class, null) != null && Views.find(list, ImageView.class, null).getDrawable() != null);
        ImageView thumb = Views.find(list, ImageView.class, null);
        Bitmap bm = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        assertEquals(64, bm.getWidth());
        assertEquals(48, bm.getHeight());

        thumb.performClick();
        View big = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        // setup() loads the list twice, so two downloads of the photo may race for the cache: the
        // enlargement is checked to be set at once, as only a cache hit is.
        assertEquals(64, ((BitmapDrawable) Views.find(big, ImageView.class, null).getDrawable()).getBitmap().getWidth());
    }
}
