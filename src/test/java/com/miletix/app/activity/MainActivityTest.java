/*
 * Tests MainActivity with AppHost.pumpServices standing in for Android's service handling. Each
 * test opens the activity with an ini that sets only the HTTP port, starts the requested service
 * and lets SDK init run. Tests then use the buttons and check labels, the log, preferences,
 * AppConfig and whether the HTTP server answers on PORT.
 */
package com.miletix.app.activity;

import static com.miletix.app.TestSupport.call;
import static com.miletix.app.TestSupport.writeIni;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.miletix.app.AppHost;
import com.miletix.app.R;
import com.miletix.app.model.AppConfig;
import com.miletix.app.service.WechatFaceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** 主界面：服务与SDK状态、启停、初始化、设备信息、日志、本机配置入口 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Differs from the ports used by the other server tests, 18091, 18093 and 18094.
     */
    private static final int PORT = 18092;
    /**
     * Holds the service controllers created by pumpServices across host() calls. tearDown destroys
     * them so the port is freed.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("facepay_config", 0);
        writeIni("[java]\nhttp_port=" + PORT + "\n");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity asks for its service during setup, and host() starts it and runs SDK init.
        host();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
    }

    /** 宿主的一步：处理应用请求的服务启停，再让主线程跑过 SDK 初始化的等待 */
    private void host() throws Exception {
        AppHost.pumpServices(services);
        // Six emulated seconds covers the delayed SDK init.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * True only when /health answers with data.status "UP". A connection failure gives false,
     * while a non-JSON answer still throws.
     */
    private static boolean serverAnswers() {
        try {
            return "UP".equals(call(PORT, "/health", null, null).getAsJsonObject("data").get("status").getAsString());
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void openStartsServiceAndSdk() {
        assertEquals("运行中，端口 " + PORT, text(R.id.tvHttpStatus));
        assertEquals("监听端口：" + PORT, text(R.id.tvServerPort));
        assertEquals("已初始化", text(R.id.tvSdkStatus));
        assertEquals(R.drawable.circle_green,
                shadowOf(activity.findViewById(R.id.viewSdkStatus).getBackground()).getCreatedFromResId());
        assertTrue(text(R.id.tvLog).contains("SDK初始化成功 ✓"));
        assertTrue(serverAnswers());
    }

    @Test
    public void stopAndStartService() throws Exception {
        click(R.id.btnStopService);
        // The stop click only queues a stop request. host() destroys the service, which is what
        // frees the port.
        host();
        assertEquals("已停止", text(R.id.tvHttpStatus));
        assertFalse(serverAnswers());
        assertTrue(text(R.id.tvLog).contains("HTTP服务已停止"));

        click(R.id.btnStartService);
        host();
        // While the service runs, the start button is disabled.
        assertFalse(activity.findViewById(R.id.btnStartService).isEnabled());
        assertTrue(serverAnswers());
    }

    @Test
    public void initSdkButton() throws Exception {
        // Releasing the SDK first gives the button real work, and clearing the log ensures the
        // success line checked later comes from this click.
        WechatFaceService.getInstance().release();
        click(R.id.btnClearLog);
        assertEquals("", text(R.id.tvLog));

        click(R.id.btnInitSdk);
        // The button stays disabled until init completes in host().
        assertFalse(activity.findViewById(R.id.btnInitSdk).isEnabled());
        host();
        assertTrue(WechatFaceService.getInstance().isSdkInitialized());
        assertTrue(activity.findViewById(R.id.btnInitSdk).isEnabled());
        assertTrue(text(R.id.tvLog).contains("SDK初始化成功 ✓"));
    }

    @Test
    public void saveDeviceInfo() {
        ((EditText) activity.findViewById(R.id.etDeviceId)).setText("  ");
        // A device id of only spaces counts as empty, and nothing is saved.
        click(R.id.btnSaveDevice);
        assertEquals("设备编号不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("device_id", null));

        ((EditText) activity.findViewById(R.id.etDeviceId)).setText("D9");
        ((EditText) activity.findViewById(R.id.etStoreId)).setText("S9");
        click(R.id.btnSaveDevice);
        assertEquals("D9", prefs.getString("device_id", null));
        assertEquals("S9", prefs.getString("store_id", null));
        // Saving also updates the static AppConfig.DEVICE_ID, not just the preferences.
        assertEquals("D9", AppConfig.DEVICE_ID);
    }

    @Test
    public void configScreenResult() {
        click(R.id.btnConfig);
        // The config screen is opened for a result rather than with a plain start.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConfigActivity.class.getName(), started.intent.getComponent().getClassName());

        // A canceled result adds no log line, and only RESULT_OK logs that the config changed.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(text(R.id.tvLog).contains("配置已更新"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertTrue(text(R.id.tvLog).contains("配置已更新，重启服务后生效"));
    }
}
