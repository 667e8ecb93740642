package cn.taldetix.zhuangwei;

public final class R {
    private R() {}
    public static final class string     { public static int app_name = 2131689500; private string() {} }
    public static final class mipmap     { public static int ic_launcher = 2131558400; private mipmap() {} }
    public static final class style      { public static int AppTheme = 2131755019; public static int DialogTheme = 2131755299; private style() {} }
    public static final class color      { public static int primary = 2131034863; public static int primary_dark = 2131034864; public static int accent = 2131034137;
        public static int form_btn=2131034204,login_bg1=2131034207,login_bg2=2131034208,login_bg3=2131034209;
        public static int s_bg=2131034875,s_ink=2131034881,s_line=2131034882,s_text1=2131034886,s_text2=2131034887,s_text3=2131034888,s_text4=2131034889,
        s_blue=2131034876,s_blue_d=2131034878,s_blue_bg=2131034877,s_green=2131034880,s_orange=2131034883,s_red=2131034885,s_cyan=2131034879,s_purple=2131034884,s_yellow=2131034890;
        private color() {} }
    public static final class drawable   { public static int ic_launcher_bg=2131165332,ic_launcher_fg=2131165333,fav_item_bg=2131165327, input_bg=2131165342, tag_round=2131165417,
        card_white=2131165319, card_head=2131165316, card_stat=2131165318, card_sched=2131165317, data_cell=2131165320, divider_bar=2131165326, todo_item=2131165419, mr_card=2131165364,
        mr_pill=2131165365,
        bg_login_gradient=2131165305, btn_login=2131165310, btn_primary=2131165311, topbar_gradient=2131165422, stat_round=2131165416;
        private drawable() {} }
    public static final class layout     { public static int activity_splash=2131427364,activity_main=2131427360,activity_record=2131427363,item_fav=2131427392,
        activity_manage=2131427362,activity_main_tabs=2131427361,
        fragment_home=2131427389,fragment_fill=2131427388,fragment_perf=2131427391,fragment_me=2131427390,fragment_approve=2131427387,
        activity_web=2131427368, activity_form=2131427357, activity_fupan=2131427358, activity_stock_records=2131427365,
        activity_zhicha_batch=2131427370, activity_approve_list=2131427356, activity_work_summary=2131427369, activity_survey=2131427366, activity_survey_admin=2131427367,
        activity_home=2131427359;
        private layout() {} }
    public static final class xml        { public static int file_paths = 2131886080; public static int network_config = 2131886081; private xml() {} }
    public static final class id       { public static int progress=2131231131,etName=2131230897,etPwd=2131230898,btnLogin=2131230828,tvMsg=2131231317,tvVersion=2131231336,spBar=2131231195,
        tvWebTitle=2131231337,webProgress=2131231360,webView=2131231361,aSegTodo=2131230738,aSegDone=2131230736,aSegMine=2131230737,
        btnBack=2131230827, btnSave=2131230829,
        pMonth=2131231111, pPrev=2131231114, pNext=2131231112, pPerfBox=2131231113, pSalaryBox=2131231115, pActionBox=2131231110,
        aRole=2131230735, aContent=2131230734,
        navHome=2131231070, navHomeLabel=2131231071, navZhicha=2131231075, navZhichaLabel=2131231076,
        navProfile=2131231073, navProfileLabel=2131231074, navLogout=2131231072,
        addGrid=2131230793, hDate=2131230960, hAnnounceBar=2131230954, hAnnounce=2131230953,
        mName=2131231007, mRole=2131231008, mMeta=2131231006, mMenu=2131231005,
        myDataGrid=2131231069, hTodoList=2131230972, apTabPending=2131230809, apTabRecords=2131230810,
        wUnsubTitle=2131231357, wUnsubList=2131231356, wZcList=2131231358, wSubList=2131231354,
        mAvatar=2131231004, tvUserName=2131231334, tvUserBranch=2131231333, tvUserRole=2131231335,
        apTitle=2131230812, apTabStock=2131230811, apTabBar=2131230808, saBack=2131231153, saCount=2131231156, saCompList=2131231154,
        saRatingList=2131231157, saStatGrid=2131231158,
        announceBar=2131230800, hAreaBar=2131230955, hAreaCity=2131230956, hAreaRural=2131230957,
        apBack=2131230801,apCount=2131230804,apBatchBar=2131230803,apSelCount=2131230806,apSelectAll=2131230807,apBatchApprove=2131230802,apList=2131230805,
        spVersion=2131231196,
        rBack=2131231134, rTitle=2131231139, rTabs=2131231138, rGoFill=2131231135, rUser=2131231141, rTotal=2131231140, rMonth=2131231137, rList=2131231136,
        todoEmpty=2131231298, todoList=2131231299,
        hAvatar=2131230958,hS1v=2131230964,hQuickGrid=2131230963,hMyDataGrid=2131230961,
        zbBack=2131231367,zbInfo=2131231370,zbInput=2131231371,zbSubmit=2131231372,zbHistory=2131231369,zbCount=2131231368,
        hS2v=2131230965,hS3v=2131230966,hS4v=2131230967,
        stat1Card=2131231212,stat2Card=2131231213,
        manageTitle=2131231009,fpBack=2131230941,fpBox=2131230942,fpCopy=2131230943,
        fBack=2131230903,fTitle=2131230917,fDate=2131230905,fUserInfo=2131230921,fSubmit=2131230915,
        fRecords=2131230914,fGridCard=2131230908,fGrid=2131230907,fRecCard=2131230913,
        fUserName=2131230922,fUserBranch=2131230920,fTip=2131230916,fUser=2131230919,
        fCardTitle=2131230904,fFields=2131230906,fMyRecs=2131230911,fUpdated=2131230918,
        fManage=2131230909,fMyCount=2131230910,
        tvManage=2131231316,favBadge=2131230924,tvLoading=2131231315,
        favIcon=2131230926,favLabel=2131230927,favGrid=2131230925,mineGrid=2131231036,
        saSugTitle=2131231160,saSugList=2131231159,saCopy=2131231155,
        fMyTitle=2131230912,fAdminBox=2131230902,
        hTodoToggle=2131230973,hTodoHead=2131230971,hTodoCount=2131230969,hTodoEmpty=2131230970,
        svBack=2131231220,svSubmit=2131231246,svDescTip=2131231226,
        svStar1=2131231240,svStar2=2131231241,svStar3=2131231242,svStar4=2131231243,svStar5=2131231244,
        svStarTip=2131231245,
        svM1=2131231228,svM2=2131231229,svM3=2131231230,svM4=2131231231,svM5=2131231232,svM6=2131231233,
        svP1=2131231234,svP2=2131231235,svP3=2131231236,svP4=2131231237,svP5=2131231238,svP6=2131231239,
        svC1=2131231221,svC2=2131231222,svC3=2131231223,svC4=2131231224,
        svSuggestion=2131231247,svLater=2131231227,
        hStatToday=2131230968,wBack=2131231350,wDate=2131231351,wTotalGrid=2131231355,
        wStatGrid=2131231353,wZcTotal=2131231359,wRate=2131231352,
        hNotify=2131230962,
        netTip=2131231084,
        svCompleteness=2131231225,
        tvSlogan=2131231320, tvBrand=2131231313, tvDate=2131231314, tvAnnounce=2131231312, tvNet=2131231318, tvNotify=2131231319,
        tvStatSub1=2131231321, tvStatSub2=2131231322, tvStatSub3=2131231323, tvStatSub4=2131231324,
        tvStatTitle1=2131231325, tvStatTitle2=2131231326, tvStatTitle3=2131231327, tvStatTitle4=2131231328,
        tvStatValue1=2131231329, tvStatValue2=2131231330, tvStatValue3=2131231331, tvStatValue4=2131231332,
        hChannelHint=2131230959,
        tab0=2131231248, tab1=2131231249, tab2=2131231250, tab3=2131231251, tab4=2131231252, tabContent=2131231253,
        tabIcon0=2131231254, tabIcon1=2131231255, tabIcon2=2131231256, tabIcon3=2131231257, tabIcon4=2131231258,
        tabLabel0=2131231259, tabLabel1=2131231260, tabLabel2=2131231261, tabLabel3=2131231262, tabLabel4=2131231263;
        private id() {} }
}
