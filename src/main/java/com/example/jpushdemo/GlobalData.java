/*
 * Keeps process-wide mutable state in static fields that screens read and write directly: the
 * login result, device and room ids, the app version and every server endpoint. Each endpoint
 * string is built once, when the class initialises, by appending a path to server or url_mobile.
 * Reassigning server afterwards leaves the endpoints unchanged. compareVersion orders dotted
 * version strings numerically and uses part to turn each segment into a number.
 */
package com.example.jpushdemo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局数据：登录信息、当前日期、版本号和服务器地址。
 * 服务器地址取自 JVM 属性 manxiang.server（默认 http://203.0.113.10/）。
 */
public class GlobalData {

    /**
     * Read from the system property once, when the class loads; the property only has an effect if
     * it is set before anything first touches GlobalData.
     */
    public static String server = System.getProperty("manxiang.server", "http://203.0.113.10/");

    public static String registerid = "YOUR_REGISTRATION_ID";
    public static String deviceid = "";
    public static String token = "";
    public static String user_name = "";
    public static String user_password = "";
    public static String isauto = "1";
    public static String home_msg = "";
    public static String monthincome = "";
    /**
     * Formatted once at class load, so it keeps the day the class was first used rather than
     * following the calendar past midnight.
     */
    public static String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    public static String version = "1.0.0";
    public static String version_newest = "";
    public static String register_username = "";
    public static String register_password = "";
    public static String fanxin_roomid = "";
    public static String qiniu_roomname = "";
    public static String lianmai_roomid = "";
    public static String lianmai_password = "";

    /**
     * Each URL must stay below the field it concatenates, because Java rejects a simple-name
     * forward reference inside a static initialiser.
     */
    public static String url_mobile = server + "kugou/public/index.php/mobile/";
    public static String url_login = url_mobile + "login/login";
    public static String url_checkRegisterid = url_mobile + "login/checkRegisterid";
    public static String url_update_password = url_mobile + "login/updatePassword";
    public static String url_loginout = url_mobile + "login/loginout";
    public static String url_douyinVideoUrl = url_mobile + "login/douyinVideoUrl";
    public static String url_getMaxApk = url_mobile + "login/getMaxApk";
    public static String url_home_message = url_mobile + "star/homemessage";
    public static String url_changePushState = url_mobile + "star/changePushState";
    public static String url_appmain = url_mobile + "app/appmain";
    public static String url_appvisitor = url_mobile + "app/appvisitor";
    public static String url_appshowtime = url_mobile + "app/appshowtime";
    public static String url_appincome = url_mobile + "app/appincome";
    public static String url_senderlist = url_mobile + "app/senderlist";
    public static String url_apprealsong = url_mobile + "app/apprealsong";
    public static String url_appprogress = url_mobile + "app/appprogress";
    public static String url_appmeslist = url_mobile + "app/appmeslist";
    public static String url_authenlication = url_mobile + "app/authenlication";
    public static String url_checkRoomExist = url_mobile + "room/checkRoomExist";
    public static String url_roomToken = url_mobile + "room/roomToken";
    public static String url_roomUsers = url_mobile + "room/roomUsers";
    public static String url_huizhang = server + "kugou/public/index.php/clanapp/login/applogin";
    public static String url_version_update = server + "manxiangs/";
    public static String download_url_base = server + "manxiangs/";

    //按数字逐段比较版本号（1.0.9 < 1.0.10），a 较旧时返回负数
    public static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing segment counts as 0, so "1.2" equals "1.2.0"; "" splits into one empty
            // segment, which also reads as 0.
            long d = (i < x.length ? part(x[i]) : 0) - (i < y.length ? part(y[i]) : 0);
            // Returns only the sign of the long difference, so a large gap is never truncated by a
            // cast to int.
            if (d != 0) return d < 0 ? -1 : 1;
        }
        return 0;
    }

    private static long part(String s) {
        // Drops every non-digit before parsing, so "2b" gives 2 and "beta" gives 0; a digit run
        // too long for a long throws NumberFormatException.
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
