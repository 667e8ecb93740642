/*
 * Builds the "我的" tab: profile text comes from ZWData.user, and a menu of rows each starts one
 * action. Password change and feedback collect input in dialogs and post it with ZWData.token. The
 * update check compares the server's version code with BuildConfig.VERSION_CODE and hands off to
 * MainActivity. Logout wipes the "login" preferences and ZWData, then returns to MainActivity.
 * Each network callback returns early once the fragment is detached, since getContext would then
 * be null.
 */
package cn.taldetix.zhuangwei;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/** Tab "我的": profile + menu (修改密码 / 我的填报记录 / 检查版本更新 / 意见反馈 / 退出登录). */
public class MeFragment extends Fragment {
    @Override public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle s) {
        View v = inf.inflate(R.layout.fragment_me, c, false);
        JSONObject u = ZWData.user;
        // With no user, the profile views keep their layout defaults, but the menu is still built.
        if (u != null) {
            // The avatar shows the first character of the name, or a dash when the name is empty.
            String name = u.optString("name", "");
            ((TextView) v.findViewById(R.id.mName)).setText(name);
            ((TextView) v.findViewById(R.id.mAvatar)).setText(name.isEmpty() ? "—" : name.substring(0, 1));
            ((TextView) v.findViewById(R.id.mRole)).setText(u.optString("role_label", ""));
            String area = u.optString("area", ""), branch = u.optString("branch", "");
            // Admins always see fixed text; others see area plus " · branch" only when branch is
            // non-empty, e.g. area "A" with branch "" gives "A".
            String meta = ZWData.admin ? "示例团队 · 管理员"
                    : area + (branch.isEmpty() ? "" : " · " + branch);
            ((TextView) v.findViewById(R.id.mMeta)).setText(meta);
        }
        // Rows appear in the order they are added below.
        LinearLayout menu = v.findViewById(R.id.mMenu);
        menu.addView(menuItem("🔑", "修改登录密码", x -> changePwd()));
        // Opens RecordActivity with type "fill" to list this user's fill records.
        menu.addView(menuItem("📋", "我的填报记录", x -> {
            Intent it = new Intent(getActivity(), RecordActivity.class);
            it.putExtra("type", "fill"); startActivity(it);
        }));
        menu.addView(menuItem("🔄", "检查版本更新", x -> checkUpdate()));
        menu.addView(menuItem("💬", "意见反馈", x -> feedback()));
        menu.addView(menuItem("🚪", "退出登录", x -> logout()));
        return v;
    }

    // ---- 修改密码 — POST /api/profile/password (not available to admins) ----
    private void changePwd() {
        // Admins get a toast and no dialog.
        if (ZWData.admin) { Toast.makeText(getContext(), "管理员密码请通过后台修改", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        int p = dp(20); box.setPadding(p, dp(10), p, dp(4));
        // Each input call appends its field to box, so call order is the on-screen field order.
        EditText oldInput = input(box, "原密码");
        EditText newInput = input(box, "新密码（至少6位）");
        EditText confirmInput = input(box, "确认新密码");
        new AlertDialog.Builder(requireContext()).setTitle("修改登录密码").setView(box)
            .setPositiveButton("确认修改", (d, w) -> {
                // Trimming makes whitespace-only entries count as empty and strips surrounding
                // spaces before sending.
                String oldPwd = oldInput.getText().toString().trim(), newPwd = newInput.getText().toString().trim(), confirmPwd = confirmInput.getText().toString().trim();
                // AlertDialog closes after the positive click, so a failed check also closes it
                // and the user must reopen the dialog.
                if (oldPwd.isEmpty() || newPwd.isEmpty() || confirmPwd.isEmpty()) { Toast.makeText(getContext(), "请填写完整", Toast.LENGTH_SHORT).show(); return; }
                // Only emptiness and a match of the two new entries are checked before sending.
                if (!newPwd.equals(confirmPwd)) { Toast.makeText(getContext(), "两次新密码不一致", Toast.LENGTH_SHORT).show(); return; }
                JSONObject b = new JSONObject();
                try { b.put("token", ZWData.token); b.put("old_password", oldPwd); b.put("new_password", newPwd); } catch (Exception ignored) {}
                Api.post("/api/profile/password", b, (res, ex) -> {
                    if (!isAdded()) return;
                    // Three outcomes: success text, the server's msg (or a default) when a reply
                    // exists, or a network error when the reply is null.
                    String msg = (res != null && res.optBoolean("ok")) ? "密码已修改，下次登录生效"
                        : (res != null) ? res.optString("msg", "修改失败") : "网络错误";
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                });
            }).setNegativeButton("取消", null).show();
    }
    /**
     * Creates a password-masked field, appends it to box and returns it so the click handler can
     * read it later.
     */
    private EditText input(LinearLayout box, String hint) {
        EditText e = new EditText(requireContext()); e.setHint(hint);
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6); e.setLayoutParams(lp); box.addView(e); return e;
    }

    // ---- 检查版本更新 — GET /api/app_version, compare code, offer route to MainActivity's update flow ----
    private void checkUpdate() {
        // This request sends no token.
        Api.get("/api/app_version", (o, e) -> {
            if (!isAdded()) return;
            if (e != null || o == null || !o.optBoolean("ok")) { Toast.makeText(getContext(), "检查失败，请检查网络", Toast.LENGTH_SHORT).show(); return; }
            // A missing code reads as 0, which is never larger than a positive build code, so it
            // reports up to date.
            int code = o.optInt("code", 0); String name = o.optString("name", "");
            // A server code equal to or below this build's code counts as up to date. The dialog
            // appears only for a strictly larger code.
            if (code <= BuildConfig.VERSION_CODE) { Toast.makeText(getContext(), "当前已是最新版本 v1.0.25", Toast.LENGTH_SHORT).show(); return; }
            // The title uses the server's version name and the body uses its note text.
            new AlertDialog.Builder(requireContext())
                .setTitle("发现新版本 v" + name).setMessage(o.optString("note", ""))
                .setPositiveButton("立即更新", (d, w) -> {
                    // re-enter MainActivity with the auto_update extra to start the update
                    Intent it = new Intent(getActivity(), MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity
                    // and delivers this intent to that instance instead of creating a new one.
                    it.putExtra("auto_update", true); it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(it);
                }).setNegativeButton("暂不更新", null).show();
        });
    }

    // ---- 意见反馈 — POST /api/feedback ----
    private void feedback() {
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        int p = dp(20); box.setPadding(p, dp(10), p, dp(4));
        // Four minimum lines with top gravity give a multi-line box whose text starts at the top.
        EditText et = new EditText(requireContext()); et.setHint("请填写意见或问题描述");
        et.setMinLines(4); et.setGravity(Gravity.TOP);
        box.addView(et);
        new AlertDialog.Builder(requireContext()).setTitle("意见反馈").setView(box)
            .setPositiveButton("提交", (d, w) -> {
                String content = et.getText().toString().trim();
                // Whitespace-only content is rejected before any request is made.
                if (content.isEmpty()) { Toast.makeText(getContext(), "请填写内容", Toast.LENGTH_SHORT).show(); return; }
                JSONObject b = new JSONObject();
                try { b.put("token", ZWData.token); b.put("content", content); } catch (Exception ignored) {}
                Api.post("/api/feedback", b, (res, ex) -> {
                    if (!isAdded()) return;
                    String msg = (res != null && res.optBoolean("ok")) ? "已提交，感谢反馈"
                        : (res != null) ? res.optString("msg", "提交失败") : "网络错误";
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                });
            }).setNegativeButton("取消", null).show();
    }

    // ---- 退出登录 — clear prefs + ZWData, return to MainActivity ----
    private void logout() {
        new AlertDialog.Builder(requireContext()).setTitle("退出登录").setMessage("确定退出当前账号吗？")
            .setPositiveButton("退出", (d, w) -> {
                // Clears the whole "login" preferences file; apply writes it asynchronously.
                if (getActivity() != null)
                    getActivity().getSharedPreferences("login", android.content.Context.MODE_PRIVATE).edit().clear().apply();
                // Runs before MainActivity starts, so the next screen sees the reset ZWData.
                ZWData.clear();
                Intent it = new Intent(getActivity(), MainActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(it);
                // Finishing the host stops it from staying under MainActivity when that activity
                // was not already in the task.
                if (getActivity() != null) getActivity().finish();
            }).setNegativeButton("取消", null).show();
    }

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Row layout: icon, then a label with weight 1 that takes the spare width, then a
     * right-aligned arrow.
     */
    private View menuItem(String icon, String label, View.OnClickListener click) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(R.drawable.card_sched); row.setClickable(true);
        row.setPadding(dp(14), dp(14), dp(14), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10); row.setLayoutParams(lp);
        TextView iconView = new TextView(requireContext()); iconView.setText(icon); iconView.setTextSize(18); row.addView(iconView);
        TextView labelView = new TextView(requireContext()); labelView.setText(label); labelView.setTextColor(0xFF1A1A1A); labelView.setTextSize(14);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); labelLp.leftMargin = dp(12); row.addView(labelView, labelLp);
        TextView arrow = new TextView(requireContext()); arrow.setText("›"); arrow.setTextColor(0xFF8A94A6); arrow.setTextSize(16); row.addView(arrow);
        row.setOnClickListener(click); return row;
    }
}
