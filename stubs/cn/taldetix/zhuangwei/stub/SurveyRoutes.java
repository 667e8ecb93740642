package cn.taldetix.zhuangwei.stub;

/* Stand-in for the platform server (the real one can't be had here), part 1: surveys. */
class SurveyRoutes {
    static void register(StubServer s) {
    }
}
