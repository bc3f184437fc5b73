/*
 * Tests ConfigActivity against the facepay_config preferences and the INI on the emulated SD card:
 * how the config source is shown and reloaded, which source fills each field, save validation and
 * its effect on AppConfig, the storage-permission-denied path, and cancel.
 */
package com.miletix.app.activity;

import static com.miletix.app.TestSupport.writeIni;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.miletix.app.R;
import com.miletix.app.model.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** 本机配置页：INI 来源、字段回填、保存校验、取消、重新加载 */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The preference store the app reads and writes. cancelWritesNothing relies on it starting
        // empty in each test.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("facepay_config", 0);
    }

    /**
     * The cast also covers EditText fields, since EditText extends TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    @Test
    public void showsIniAndReloads() throws Exception {
        File ini = writeIni("[leshua]\nmer_no=M1\nsign_key=K1\n[java]\nhttp_port=9001\n"
                + "[device]\ndevice_id=INI_DEV\nstore_id=INI_STORE\n");
        // The device_id preference is written before the activity is built. The asserts then show
        // the preference winning over the INI for device id, while store id, merchant number and
        // port come from the INI.
        prefs.edit().putString("device_id", "PREF_DEV").commit();
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();

        assertEquals("✓ INI 已加载：" + ini.getAbsolutePath(), text(a, R.id.tvConfigSource));
        assertEquals("PREF_DEV", text(a, R.id.etDeviceId));
        assertEquals("INI_STORE", text(a, R.id.etStoreId));
        assertEquals("M1", text(a, R.id.etMerNo));
        assertEquals("9001", text(a, R.id.etHttpPort));

        // After the file is deleted, the reload button must switch the source line to the
        // not-found warning.
        assertTrue(ini.delete());
        a.findViewById(R.id.btnReload).performClick();
        assertTrue(text(a, R.id.tvConfigSource).startsWith("⚠ 未找到 facepay.ini"));
    }

    @Test
    public void saveValidatesThenWritesPrefs() {
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        set(a, R.id.etDeviceId, "");
        // The empty device id is rejected before the port is looked at.
        a.findViewById(R.id.btnSave).performClick();
        assertEquals("设备编号不能为空", ShadowToast.getTextOfLatestToast());

        set(a, R.id.etDeviceId, "D1");
        // "80" is below 1024 and "abc" is not a number, and both give the same toast.
        for (String bad : new String[]{"80", "abc"}) {
            set(a, R.id.etHttpPort, bad);
            a.findViewById(R.id.btnSave).performClick();
            assertEquals("HTTP端口格式错误（1024-65535）", ShadowToast.getTextOfLatestToast());
        }
        // Rejected saves write no preference and leave the screen open.
        assertFalse(prefs.contains("http_port"));
        assertFalse(a.isFinishing());

        set(a, R.id.etHttpPort, "8089");
        set(a, R.id.etMerNo, "M2");
        // A valid save writes the preferences, updates the static AppConfig.LS_MER_NO, sets
        // RESULT_OK and finishes.
        a.findViewById(R.id.btnSave).performClick();
        assertEquals(8089, prefs.getInt("http_port", 0));
        assertEquals("D1", prefs.getString("device_id", null));
        assertEquals("M2", prefs.getString("ls_mer_no", null));
        assertEquals("M2", AppConfig.LS_MER_NO);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void storagePermissionDeniedStillFillsFields() {
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        prefs.edit().putString("device_id", "PD").commit();
        // Request code 1001 with a denied result. The device id written to preferences after setup
        // still shows up, so the denial path refills the fields.
        a.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("存储权限被拒绝，无法读取 /sdcard/facepay.ini", ShadowToast.getTextOfLatestToast());
        assertEquals("PD", text(a, R.id.etDeviceId));
    }

    @Test
    public void cancelWritesNothing() {
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        set(a, R.id.etDeviceId, "D2");
        a.findViewById(R.id.btnCancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // The edited field is discarded, and the preference store stays empty.
        assertTrue(prefs.getAll().isEmpty());
    }
}
