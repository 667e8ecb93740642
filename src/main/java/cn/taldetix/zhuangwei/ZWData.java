/*
 * Static holder for the session token, admin flag and home-screen data, shared across the app
 * until clear() resets it.
 */
package cn.taldetix.zhuangwei;

import org.json.JSONArray;
import org.json.JSONObject;

/** 全局：保存 token 与首页数据（todos/公告/常用等） */
public class ZWData {
    public static String token = "";
    public static boolean admin = false;
    public static JSONObject user;
    public static JSONArray todos;
    public static JSONObject announcement;
    public static JSONArray stat;
    public static int notify = 0;
    public static JSONArray favs;
    public static JSONArray myData;

    /** 待办卡片是否收起（默认收起） */
    public static boolean todoCollapsed = true;

    public static String perfArea = "";

    public static String restrictedArea = "";

    /**
     * Restores each field to its declared initial value, so a newly added field needs a matching
     * reset here.
     */
    public static void clear() {
        token = ""; admin = false; user = null; todos = null;
        announcement = null; stat = null; notify = 0; favs = null;
        myData = null;
        todoCollapsed = true;
        perfArea = "";
        restrictedArea = "";
    }
}
