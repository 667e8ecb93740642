package cn.taldetix.zhuangwei.stub;

/* Stand-in for the platform server (the real one can't be had here): surveys. */

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

class SurveyRoutes {
    /** The four answers to "功能是否完善", the keys SurveyAdminActivity counts by. */
    static final String[] COMPLETE = {"很完善，日常够用", "基本满足，还有小问题", "部分功能缺失，影响使用", "很不完善，急需改进"};

    static void register(StubServer s) {
        // account name → {account, answers, time}; a second answer replaces the first
        Map<String, JSONObject> answered = new LinkedHashMap<>();
        s.state.put("survey", answered);

        s.route("GET /api/survey/status", r ->
                StubServer.ok().put("need", !answered.containsKey(r.user().getString("name"))));

        s.route("POST /api/survey", r -> {
            JSONObject a = r.user();
            answered.put(a.getString("name"), new JSONObject().put("account", a)
                    .put("answers", r.body.getJSONObject("answers")).put("time", StubServer.now()));
            return StubServer.ok();
        });

        s.route("GET /api/admin/survey", r -> {
            r.admin();
            JSONObject ratings = new JSONObject(), comp = new JSONObject();
            for (int i = 1; i <= 5; i++) ratings.put(String.valueOf(i), 0);
            for (String c : COMPLETE) comp.put(c, 0);
            JSONArray sugs = new JSONArray(), rows = new JSONArray();
            int sum = 0;
            for (JSONObject e : answered.values()) {
                JSONObject a = e.getJSONObject("account"), ans = e.getJSONObject("answers");
                String rating = ans.optString("q1_rating"), complete = ans.optString("q2_complete");
                String sug = ans.optString("q5_suggestion");
                sum += Integer.parseInt(rating);
                ratings.put(rating, ratings.getInt(rating) + 1);
                comp.put(complete, comp.optInt(complete) + 1);
                if (!sug.isEmpty()) sugs.put(new JSONObject().put("name", a.getString("name"))
                        .put("branch", a.optString("branch")).put("text", sug).put("time", e.getString("time")));
                rows.put(new JSONObject().put("name", a.getString("name")).put("area", a.getString("area"))
                        .put("branch", a.optString("branch")).put("rating", rating).put("complete", complete)
                        .put("modules", ans.optString("q3_modules")).put("problems", ans.optString("q4_problem"))
                        .put("suggestion", sug).put("q2_desc", ans.optString("q2_desc")));
            }
            int total = answered.size();
            return StubServer.ok().put("total", total).put("avg_rating", total > 0 ? (double) sum / total : 0)
                    .put("ratings", ratings).put("completeness", comp).put("suggestions", sugs).put("rows", rows);
        });
    }
}
