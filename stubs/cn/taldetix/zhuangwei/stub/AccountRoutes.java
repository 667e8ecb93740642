package cn.taldetix.zhuangwei.stub;

/* Stand-in for the platform server (the real one can't be had here), part 1. */
class AccountRoutes {
    static void register(StubServer s) {
        s.route("GET /api/app_version", r -> StubServer.ok()
                .put("code", s.seed.getJSONObject("app_version").getInt("code"))
                .put("name", s.seed.getJSONObject("app_version").getString("name"))
                .put("note", s.seed.getJSONObject("app_version").getString("note")));
    }
}
