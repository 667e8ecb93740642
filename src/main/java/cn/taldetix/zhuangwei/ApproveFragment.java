package cn.taldetix.zhuangwei;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/** 工作台「审批」Tab：角色 + 当前区域，下列各审批入口（区域取 ZWData.perfArea）。 */
public class ApproveFragment extends Fragment {

    /**
     * 审批入口，AreaHubActivity 共用。每行 {key, 图标, 名称, 分组}：key 为 ApproveListActivity 的
     * module，或 after_sale / spare；分组 area=区域审批，common=全区共用。
     */
    static final String[][] ENTRIES = {
        {"safety", "!", "隐患审批", "area"},
        {"recovery", "⟳", "回收审批", "area"},
        {"move", "➜", "移机审批", "common"},
        {"material", "▣", "材料审批", "common"},
        {"router", "📶", "路由器领取审批", "common"},
        {"certificate", "📄", "证件审批", "area"},
        {"backpack", "⛑", "安全帽登记审批", "area"},
        {"after_sale", "📤", "售后激活审批", "area"},
        {"spare", "🎒", "备机审批出库", "common"},
    };

    /** 入口对应的页面；读区域的页面带上 area。 */
    static Intent entryIntent(Context c, String key, String area) {
        if ("spare".equals(key)) return new Intent(c, SpareOutActivity.class);
        if ("after_sale".equals(key)) return new Intent(c, AfterSaleActivity.class).putExtra("area", area);
        return new Intent(c, ApproveListActivity.class).putExtra("module", key).putExtra("area", area);
    }

    @Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle s) {
        View v = inf.inflate(R.layout.fragment_approve, container, false);
        JSONObject u = ZWData.user;
        String area = "rural".equals(ZWData.perfArea) ? "岳池农村" : ("city".equals(ZWData.perfArea) ? "岳池城区" : "");
        String role = u == null ? "" : u.optString("role_label", "");
        ((TextView) v.findViewById(R.id.aRole)).setText(role + (area.isEmpty() ? "" : " · " + area));
        LinearLayout box = v.findViewById(R.id.aContent);
        for (String[] e : ENTRIES) {
            box.addView(row(requireContext(), e[1], e[2], x -> startActivity(entryIntent(getActivity(), e[0], ZWData.perfArea))));
        }
        return v;
    }

    /** 入口行：图标 + 名称 + 箭头（AreaHubActivity 共用）。 */
    static LinearLayout row(Context c, String icon, String label, View.OnClickListener click) {
        float d = c.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(R.drawable.card_sched); row.setClickable(true);
        row.setPadding((int) (14 * d), (int) (14 * d), (int) (14 * d), (int) (14 * d));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (10 * d); row.setLayoutParams(lp);
        TextView iconView = new TextView(c); iconView.setText(icon); iconView.setTextSize(18); row.addView(iconView);
        TextView labelView = new TextView(c); labelView.setText(label); labelView.setTextColor(0xFF1A1A1A); labelView.setTextSize(14);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); labelLp.leftMargin = (int) (12 * d); row.addView(labelView, labelLp);
        TextView arrow = new TextView(c); arrow.setText("›"); arrow.setTextColor(0xFF8A94A6); arrow.setTextSize(16); row.addView(arrow);
        row.setOnClickListener(click); return row;
    }
}
