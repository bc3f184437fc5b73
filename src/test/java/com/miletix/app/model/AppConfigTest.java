/*
 * Tests IniReader's parsing rules on temporary files in UTF-8 and GBK, and AppConfig.reload's
 * choice between facepay.ini and the facepay_config preferences, including which preference values
 * override the INI.
 */
package com.miletix.app.model;

import static com.miletix.app.TestSupport.writeIni;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** facepay.ini 解析（IniReader）与配置加载顺序（AppConfig.reload） */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * The file is written and read with the same charset, so the GBK case exercises decoding.
     */
    private static IniReader read(String text, String charset) throws Exception {
        File f = File.createTempFile("ini", ".ini");
        Files.write(f.toPath(), text.getBytes(charset));
        return new IniReader(f, charset);
    }

    @Test
    public void iniReaderRules() throws Exception {
        // Covers a leading BOM, case-insensitive section and key names, whole-line ; and #
        // comments, a trailing ; comment, a value containing '=' kept whole, a value starting with
        // '#' kept, and "80a" falling back to the default 8088.
        IniReader ini = read("\uFEFF[LeShua]\n; 注释\n# 注释\nMer_No = M1 ;行尾注释\nsign_key=a=b\n"
                + "note=#1\n[java]\nhttp_port=80a\n", "UTF-8");
        assertEquals("M1", ini.get("LESHUA", "mer_no", ""));
        assertEquals("a=b", ini.get("leshua", "SIGN_KEY", ""));
        assertEquals("#1", ini.get("leshua", "note", ""));
        assertEquals(8088, ini.getInt("java", "http_port", 8088));
        assertEquals("none", ini.get("leshua", "missing", "none"));

        // A key before any section is not found under "", and the Chinese value decodes correctly
        // from GBK.
        IniReader gbk = read("orphan=1\n[device]\nstore_name=测试门店\n", "GBK");
        assertEquals("none", gbk.get("", "orphan", "none"));
        assertEquals("测试门店", gbk.get("device", "store_name", ""));
    }

    @Test
    public void iniFirstWithPrefsDeviceOverIt() throws Exception {
        writeIni("\uFEFF[leshua]\nmer_no=M1\nsign_key=K1\nquery_url=http://127.0.0.1:1/q\n"
                + "[wechat]\nauthinfo_url=http://127.0.0.1:1/w\n[java]\nhttp_port=8090\n"
                + "[device]\ndevice_id=INI_DEV\nstore_id=INI_STORE\nstore_name=门店\n");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("facepay_config", 0);
        // Conflicting preferences: device_id wins over the INI, the empty store_id leaves the INI
        // value, and ls_mer_no and http_port lose to the INI.
        prefs.edit().putString("device_id", "PREF_DEV").putString("store_id", "")
                .putString("ls_mer_no", "PREF_MER").putInt("http_port", 9999).commit();

        AppConfig.reload(RuntimeEnvironment.getApplication());
        assertEquals("ini", AppConfig.CONFIG_SOURCE);
        assertEquals("M1", AppConfig.LS_MER_NO);
        assertEquals(8090, AppConfig.HTTP_PORT);
        assertEquals("PREF_DEV", AppConfig.DEVICE_ID);
        assertEquals("INI_STORE", AppConfig.STORE_ID);
        assertEquals("http://127.0.0.1:1/q", AppConfig.LS_QUERY_URL);
        assertEquals("http://127.0.0.1:1/w", AppConfig.WX_AUTHINFO_URL);
        assertEquals("门店", AppConfig.STORE_NAME);

        // GBK 文件同样读取
        Files.write(new File(AppConfig.INI_FILE_PATH).toPath(),
                "[device]\nstore_name=收银门店\n".getBytes("GBK"));
        // The rewritten file is GBK without a BOM, and reload still reads the store name.
        AppConfig.reload(RuntimeEnvironment.getApplication());
        assertEquals("收银门店", AppConfig.STORE_NAME);
    }

    @Test
    public void prefsWhenNoIni() {
        // Seeded before reload to show that an empty preference keeps the existing value.
        AppConfig.STORE_ID = "KEPT";
        RuntimeEnvironment.getApplication().getSharedPreferences("facepay_config", 0).edit()
                .putString("ls_mer_no", "PREF_MER").putString("store_id", "").putInt("http_port", 9002).commit();

        // With no facepay.ini written in this test, reload reports prefs as the source and takes
        // the merchant number and port from preferences.
        AppConfig.reload(RuntimeEnvironment.getApplication());
        assertEquals("prefs", AppConfig.CONFIG_SOURCE);
        assertEquals("PREF_MER", AppConfig.LS_MER_NO);
        assertEquals(9002, AppConfig.HTTP_PORT);
        // 空字符串不会清掉已有值
        assertEquals("KEPT", AppConfig.STORE_ID);
    }
}
