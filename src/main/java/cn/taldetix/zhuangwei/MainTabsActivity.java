/*
 * Hosts the main screen for a signed-in user as five bottom tabs. A token extra is required; an
 * optional area extra sets the performance area, and the tab extra picks the starting tab. The
 * workbench request fills the shared ZWData fields, then shows the first tab and schedules a
 * single survey check, while a version check runs in parallel. A newer version opens a dialog that
 * cannot be dismissed and sends the user back to the login screen to download it, and a pending
 * update also suppresses the survey.
 */
package cn.taldetix.zhuangwei;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class MainTabsActivity extends AppCompatActivity {
    /**
     * Fragments are created on first use and cached per index, so each tab is reused on later
     * switches.
     */
    private Fragment[] fragments = new Fragment[5];
    private LinearLayout[] tabs = new LinearLayout[5];
    private TextView[] tabLabels = new TextView[5];
    private int cur = 0;
    /**
     * surveyChecked makes the survey check run once per instance; updateShown stops it once the
     * update dialog has appeared.
     */
    private boolean surveyChecked = false, updateShown = false;
    private int initialTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabs);
        ZWData.token = getIntent().getStringExtra("token");
        // Without a token the screen closes right away and nothing else is set up.
        if(ZWData.token == null || ZWData.token.isEmpty()) { finish(); return; }

        initialTab = getIntent().getIntExtra("tab", 0);
        // 区域选择
        String area = getIntent().getStringExtra("area");
        // A missing extra leaves perfArea unchanged, and any value other than "rural" or "city",
        // for example "town", becomes "".
        if(area != null) ZWData.perfArea = "rural".equals(area) ? "rural" : ("city".equals(area) ? "city" : "");

        tabs[0] = findViewById(R.id.tab0); tabs[1] = findViewById(R.id.tab1);
        tabs[2] = findViewById(R.id.tab2); tabs[3] = findViewById(R.id.tab3); tabs[4] = findViewById(R.id.tab4);
        tabLabels[0] = findViewById(R.id.tabLabel0); tabLabels[1] = findViewById(R.id.tabLabel1);
        tabLabels[2] = findViewById(R.id.tabLabel2); tabLabels[3] = findViewById(R.id.tabLabel3);
        tabLabels[4] = findViewById(R.id.tabLabel4);
        for(int i = 0; i < 5; i++) {
            final int tabIndex = i;
            tabs[i].setOnClickListener(v -> switchTab(tabIndex));
        }
        // No tab is shown until the workbench loads, so after a failed load the content area stays
        // empty.
        loadWorkbench();
        checkUpdate();
    }

    private void checkUpdate() {
        Api.get("/api/app_version?app=admin", new Api.Callback() {
            public void onResult(JSONObject res, Exception e) {
                if(e != null || res == null || !res.optBoolean("ok")) return;
                // An equal or lower server code means the build is current, and no dialog is
                // shown.
                if(res.optInt("code", 0) <= BuildConfig.VERSION_CODE) return;
                String name = res.optString("name", ""), note = res.optString("note", "");
                updateShown = true;
                // auto_update tells the login screen to start the download itself instead of
                // showing its own forced dialog.
                new AlertDialog.Builder(MainTabsActivity.this).setTitle("发现新版本 v" + name)
                    .setMessage((note != null && !note.isEmpty() ? note + "\n\n" : "") + "请更新到最新版本后使用。")
                    .setPositiveButton("立即更新", (dialog, which) ->
                        startActivity(new Intent(MainTabsActivity.this, MainActivity.class)
                            .putExtra("auto_update", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)))
                    .setCancelable(false).show();
            }
        });
    }

    private void checkSurvey() {
        if (surveyChecked) return;
        surveyChecked = true;
        // The survey is checked 1200 ms later; if the update dialog came up in that time, or the
        // screen is finishing, it is skipped.
        new Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (updateShown || isFinishing()) return;
            Api.get("/api/survey/status?token=" + ZWData.token, new Api.Callback() {
                public void onResult(JSONObject res, Exception e) {
                    if (e != null || res == null || !res.optBoolean("ok")) return;
                    // The survey opens only when the server reports need=true and the screen is
                    // still active.
                    if (!res.optBoolean("need") || isFinishing()) return;
                    startActivity(new Intent(MainTabsActivity.this, SurveyActivity.class));
                }
            });
        }, 1200);
    }

    private void loadWorkbench() {
        Api.get("/api/workbench?token=" + ZWData.token, new Api.Callback() {
            public void onResult(JSONObject res, Exception e) {
                if(e != null || res == null || !res.optBoolean("ok")) {
                    Toast.makeText(MainTabsActivity.this, "数据加载失败，请检查网络后重进", Toast.LENGTH_LONG).show();
                    return;
                }
                // ZWData is filled before switchTab, so the first tab is created with the data
                // already in place.
                ZWData.admin = res.optBoolean("admin", false);
                ZWData.user = res.optJSONObject("user");
                ZWData.todos = res.optJSONArray("todos");
                ZWData.announcement = res.optJSONObject("announcement");
                ZWData.stat = res.optJSONArray("stat");
                ZWData.notify = res.optInt("notify", 0);
                ZWData.favs = res.optJSONArray("favs");
                ZWData.myData = res.optJSONArray("my_data");
                // initialTab is reset to 0 once used, so a later successful load does not reapply
                // the original extra.
                switchTab(initialTab); initialTab = 0;
                checkSurvey();
            }
        });
    }

    public void switchTab(int i) {
        // The first call with index 0 still goes ahead, because fragments[0] is null until then.
        if(i == cur && fragments[cur] != null && fragments[cur].isAdded()) return;
        if(fragments[i] == null) {
            switch(i) {
                case 0: fragments[i] = new HomeFragment(); break;
                case 1: fragments[i] = new FillFragment(); break;
                case 2: fragments[i] = new ApproveFragment(); break;
                case 3: fragments[i] = new PerfFragment(); break;
                default: fragments[i] = new MeFragment(); break;
            }
        }
        // The state-loss variant is used because this can run from a network callback after the
        // activity has saved its state.
        getSupportFragmentManager().beginTransaction().replace(R.id.tabContent, fragments[i]).commitAllowingStateLoss();
        cur = i;
        // Only the selected tab's label gets the highlight colour; all the others are reset.
        for(int k = 0; k < 5; k++) tabLabels[k].setTextColor(k == i ? 0xFF1677FF : 0xFF54657C);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the tabs; the whole task goes to the background, keeping the session
        // and the loaded tabs.
        moveTaskToBack(true);
    }
}
