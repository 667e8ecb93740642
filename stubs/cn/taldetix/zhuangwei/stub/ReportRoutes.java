package cn.taldetix.zhuangwei.stub;

/* Stand-in for the platform server (the real one can't be had here), part 3. */
class ReportRoutes {
    static void register(StubServer s) {
    }
}
