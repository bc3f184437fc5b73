package com.miletix.app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * 应用配置
 *
 * 配置来源优先级（由高到低）：
 *   1. INI 配置文件:  SD卡根目录/facepay.ini
 *   2. SharedPreferences
 *
 * INI 文件搜索路径（按顺序查找，找到第一个可读文件即停止）：
 *   ① 外部存储根目录/facepay.ini
 *   ② /sdcard/facepay.ini
 *   ③ /storage/emulated/0/facepay.ini
 */
public class AppConfig {

    private static final String TAG       = "AppConfig";
    private static final String INI_NAME  = "facepay.ini";   // INI 文件名

    // ===== 微信支付配置（商户申请后填入）=====
    public static final String WX_APPID         = "";
    public static final String WX_MCH_ID        = "";
    public static final String WX_API_KEY       = "";
    public static final String WX_SUB_APP_ID    = "";
    public static final String WX_SUB_MCH_ID    = "";

    // ===== 乐刷支付配置（从 INI 或 SharedPreferences 读取）=====
    /**
     * These four fields are overwritten on every reload. The INI path resets any key it lacks to
     * "", while the prefs path keeps the current value for any key it lacks.
     */
    public static String LS_ORG_NO    = "";
    public static String LS_MER_NO    = "";
    public static String LS_TERM_NO   = "";
    public static String LS_SIGN_KEY  = "";

    // ===== 微信接口地址（INI [wechat] authinfo_url 可覆盖）=====
    public static String WX_AUTHINFO_URL  = "https://payapp.weixin.qq.com/face/get_wxpayface_authinfo";

    // ===== 乐刷接口地址（INI [leshua] authinfo_url / pay_url / query_url / cancel_url 可覆盖）=====
    // authinfo：获取微信刷脸设备授权信息
    public static String LS_AUTHINFO_URL  = "https://paymeans.leshuazf.com/open_api/get_wxpayface_authinfo.cgi";
    // 刷脸支付
    public static String LS_PAY_URL       = "https://api.leshua.com/v2/pay/facepay";
    // 订单状态查询
    public static String LS_QUERY_URL     = "https://api.leshua.com/v2/pay/query";
    // 订单撤销
    public static String LS_CANCEL_URL    = "https://api.leshua.com/v2/pay/cancel";

    // ===== 本地服务配置（INI 或 SharedPreferences 读取）=====
    /**
     * HTTP_PORT keeps 8088 unless the INI or prefs supply a value. The INI path also falls back to
     * 8088 when its value is not an integer.
     */
    public static int    HTTP_PORT    = 8088;
    public static String HTTP_BIND_IP = "0.0.0.0";

    // ===== 设备/门店 =====
    public static String DEVICE_ID    = "DEVICE_001";
    public static String STORE_ID     = "STORE_001";
    public static String STORE_NAME   = "测试门店";

    // ===== authinfo 缓存 =====
    public static final int AUTHINFO_CACHE_TTL = 7000;

    // ===== 超时 =====
    public static final int HTTP_TIMEOUT_MS  = 15000;
    public static final int PAY_TIMEOUT_MS   = 30000;

    // ===== 配置来源标记 =====
    public static String CONFIG_SOURCE  = "default";
    /**
     * This is set only when the INI path wins. The prefs branch leaves any earlier value as it
     * was.
     */
    public static String INI_FILE_PATH  = "";

    private static final String PREFS_NAME = "facepay_config";

    /**
     * 应用启动时调用一次。
     * 加载顺序：
     *   1. 从 SD 卡搜索 INI 并加载
     *   2. 未找到或读取失败时回退到 SharedPreferences
     */
    public static void reload(Context ctx) {
        // ---- 1. 查找 INI 文件 ----
        File iniFile = findIniFile(ctx);

        // ---- 2. 有 INI 文件则使用 INI ----
        if (iniFile != null && loadFromIni(iniFile)) {
            // 同步合并 App 端可能更新的设备信息
            mergePrefsDeviceInfo(ctx);
            // The merge runs after the INI load so that non-empty prefs device_id and store_id
            // override the INI values. STORE_NAME is never merged.
            CONFIG_SOURCE = "ini";
            INI_FILE_PATH = iniFile.getAbsolutePath();
            Log.i(TAG, "INI 加载成功: " + iniFile.getAbsolutePath()
                    + "  mer_no=" + LS_MER_NO + "  term_no=" + LS_TERM_NO);
        } else {
            // loadFromIni assigns nothing when it returns false, so the prefs values are layered
            // over the current statics.
            loadFromPrefs(ctx);
            CONFIG_SOURCE = "prefs";
            Log.w(TAG, "INI 未找到或读取失败，回退到 SharedPreferences");
        }
    }

    // ------------------------------------------------------------------ //
    //  私有：INI 文件查找                                                    //
    // ------------------------------------------------------------------ //

    private static File findIniFile(Context ctx) {
        // 候选路径（按优先级排列）
        File sdcard = Environment.getExternalStorageDirectory();
        // Order is priority. The first file that exists and is readable wins, so entries pointing
        // at the same file do no harm.
        File[] candidates = {
            new File(sdcard, INI_NAME),                                    // 外部存储根目录
            new File("/sdcard/" + INI_NAME),                               // 直接路径兜底
            new File("/storage/emulated/0/" + INI_NAME),                   // 显式多用户路径
        };

        for (File f : candidates) {
            Log.d(TAG, "检查 INI: " + f.getAbsolutePath()
                    + "  exists=" + f.exists() + "  canRead=" + f.canRead());
            // A file that exists but cannot be read is skipped, and the next candidate is tried.
            if (f.exists() && f.canRead()) {
                return f;
            }
        }
        Log.w(TAG, "所有候选路径均未找到 " + INI_NAME);
        return null;
    }

    // ------------------------------------------------------------------ //
    //  私有：从 INI 加载配置                                                 //
    // ------------------------------------------------------------------ //

    private static boolean loadFromIni(File iniFile) {
        // 先按 UTF-8 解码（可带 BOM），失败回退 GBK
        String[] encodings = {"UTF-8", "GBK"};
        // IniReader decodes strictly, so a GBK file throws in the UTF-8 pass and GBK is tried next.
        // Valid UTF-8 is also often valid GBK, which is why UTF-8 goes first.
        for (String enc : encodings) {
            try {
                IniReader ini = new IniReader(iniFile, enc);

                // 乐刷支付参数（均存于 [leshua] 节）
                LS_ORG_NO   = ini.get("leshua", "org_no",   "");
                LS_MER_NO   = ini.get("leshua", "mer_no",   "");
                LS_TERM_NO  = ini.get("leshua", "term_no",  "");
                LS_SIGN_KEY = ini.get("leshua", "sign_key", "");

                // 接口地址（未配置时保持当前地址）
                LS_AUTHINFO_URL = ini.get("leshua", "authinfo_url", LS_AUTHINFO_URL);
                LS_PAY_URL      = ini.get("leshua", "pay_url",      LS_PAY_URL);
                LS_QUERY_URL    = ini.get("leshua", "query_url",    LS_QUERY_URL);
                LS_CANCEL_URL   = ini.get("leshua", "cancel_url",   LS_CANCEL_URL);
                WX_AUTHINFO_URL = ini.get("wechat", "authinfo_url", WX_AUTHINFO_URL);

                // 本地服务
                HTTP_PORT = ini.getInt("java",  "http_port", HTTP_PORT);

                // 设备信息（INI 作为初始值）
                DEVICE_ID  = ini.get("device", "device_id",  DEVICE_ID);
                // Device values default to their current values, so the INI only overrides them
                // with non-empty entries.
                STORE_ID   = ini.get("device", "store_id",   STORE_ID);
                STORE_NAME = ini.get("device", "store_name", STORE_NAME);

                // Only a placeholder is logged in place of the sign key.
                Log.d(TAG, enc + " 解码成功: mer_no=[" + LS_MER_NO + "] sign_key=[已配置]");
                // Stops at the first charset whose parse succeeds, so GBK is not tried after UTF-8
                // succeeds.
                return true;

            } catch (Exception e) {
                Log.w(TAG, enc + " 解码失败: " + e.getMessage());
            }
        }
        // Returning false sends reload() to the SharedPreferences fallback.
        return false;
    }

    // ------------------------------------------------------------------ //
    //  私有：从 SharedPreferences 加载配置                                   //
    // ------------------------------------------------------------------ //

    private static void loadFromPrefs(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // 乐刷支付（保留 prefs 作为备用，INI 优先级更高）
        LS_ORG_NO   = getStr(prefs, "ls_org_no",   LS_ORG_NO);
        LS_MER_NO   = getStr(prefs, "ls_mer_no",   LS_MER_NO);
        LS_TERM_NO  = getStr(prefs, "ls_term_no",  LS_TERM_NO);
        LS_SIGN_KEY = getStr(prefs, "ls_sign_key", LS_SIGN_KEY);

        // 本地服务
        HTTP_PORT = prefs.getInt("http_port", HTTP_PORT);

        // 设备信息（App 端设置优先）
        DEVICE_ID = getStr(prefs, "device_id", DEVICE_ID);
        // STORE_NAME is not read from prefs, so it keeps its default or its value from an earlier
        // INI load.
        STORE_ID  = getStr(prefs, "store_id",  STORE_ID);
    }

    /** 合并 App 端保存的设备信息（设备/门店 ID 仍允许 App 端覆盖 INI） */
    private static void mergePrefsDeviceInfo(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The empty default means an absent key leaves the INI value in place.
        String did = getStr(prefs, "device_id", "");
        String sid = getStr(prefs, "store_id",  "");
        if (!did.isEmpty()) DEVICE_ID = did;
        if (!sid.isEmpty()) STORE_ID  = sid;
    }

    /** 读取 prefs 字符串，空值回退 defaultVal */
    private static String getStr(SharedPreferences prefs, String key, String defaultVal) {
        // A stored empty string counts as absent, so prefs can never clear a value to "".
        String v = prefs.getString(key, "");
        return (v != null && !v.isEmpty()) ? v : defaultVal;
    }
}
