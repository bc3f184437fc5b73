/*
 * Main control screen for the local HTTP payment service and the face SDK. onCreate fills the
 * device fields from shared preferences, then starts the service and initializes the SDK right
 * away, and the buttons repeat those steps or stop the service. Device and store IDs can be saved
 * here, or the full ConfigActivity can be opened. Both save paths write the same preferences keys
 * and then call AppConfig.reload. Status dots, labels and a timestamped log show each action's
 * outcome.
 */
package com.miletix.app.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.miletix.app.R;
import com.miletix.app.model.AppConfig;
import com.miletix.app.service.FacePayHttpService;
import com.miletix.app.service.WechatFaceService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 主界面 —— 刷脸支付服务管理
 *
 * 功能：
 *   1. 展示 HTTP 服务状态（启动/停止/端口）
 *   2. 展示刷脸SDK初始化状态
 *   3. 设置本机设备编号和门店编号
 *   4. 【本机配置】入口 → 跳转 ConfigActivity
 *   5. 日志展示
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The same file and key names as ConfigActivity, so both screens read and write the same saved
     * values.
     */
    private static final String PREFS_NAME = "facepay_config";
    /**
     * onActivityResult matches this code to recognize a return from ConfigActivity.
     */
    private static final int REQ_CONFIG = 100;

    // UI
    private Button btnStartService;
    private Button btnStopService;
    private Button btnInitSdk;
    private Button btnConfig;
    private Button btnSaveDevice;
    private Button btnClearLog;
    private EditText etDeviceId;
    private EditText etStoreId;
    private TextView tvHttpStatus;
    private TextView tvSdkStatus;
    private TextView tvServerPort;
    private TextView tvLog;
    private View viewHttpStatus;
    private View viewSdkStatus;

    // 状态
    private boolean serviceRunning = false;
    private boolean sdkInited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("刷脸支付服务");

        // The views must be looked up before loadDeviceInfo and the listeners use them. The
        // service start and SDK init then run on every onCreate, including when the activity is
        // recreated.
        initViews();
        loadDeviceInfo();
        setupListeners();

        // 自动启动服务
        doStartService();
        // 自动初始化SDK
        doInitSdk();
    }

    private void initViews() {
        viewHttpStatus = findViewById(R.id.viewHttpStatus);
        viewSdkStatus  = findViewById(R.id.viewSdkStatus);
        tvHttpStatus   = findViewById(R.id.tvHttpStatus);
        tvSdkStatus    = findViewById(R.id.tvSdkStatus);
        tvServerPort   = findViewById(R.id.tvServerPort);
        tvLog          = findViewById(R.id.tvLog);

        btnStartService = findViewById(R.id.btnStartService);
        btnStopService  = findViewById(R.id.btnStopService);
        btnInitSdk      = findViewById(R.id.btnInitSdk);
        btnConfig       = findViewById(R.id.btnConfig);
        btnSaveDevice   = findViewById(R.id.btnSaveDevice);
        btnClearLog     = findViewById(R.id.btnClearLog);

        etDeviceId = findViewById(R.id.etDeviceId);
        etStoreId  = findViewById(R.id.etStoreId);
    }

    private void loadDeviceInfo() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        etDeviceId.setText(prefs.getString("device_id", ""));
        etStoreId.setText(prefs.getString("store_id", ""));
        // 8088 is used only when no port has been saved. doStartService then replaces this label
        // with AppConfig.HTTP_PORT.
        int port = prefs.getInt("http_port", 8088);
        tvServerPort.setText("监听端口：" + port);
    }

    private void setupListeners() {
        btnStartService.setOnClickListener(v -> doStartService());
        btnStopService.setOnClickListener(v -> doStopService());
        btnInitSdk.setOnClickListener(v -> doInitSdk());

        // 【本机配置】→ 跳转配置页
        btnConfig.setOnClickListener(v ->
                startActivityForResult(ConfigActivity.createIntent(this), REQ_CONFIG));

        // Saves only the device and store IDs. The Config button opens the full editor, and its
        // result comes back through onActivityResult.
        btnSaveDevice.setOnClickListener(v -> saveDeviceInfo());
        btnClearLog.setOnClickListener(v -> tvLog.setText(""));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a save in ConfigActivity sends RESULT_OK. A cancel or the back button changes
        // nothing here.
        if (requestCode == REQ_CONFIG && resultCode == Activity.RESULT_OK) {
            // 配置已保存，重新加载参数
            AppConfig.reload(this);
            appendLog("配置已更新，重启服务后生效");
        }
    }

    // ==================== 服务控制 ====================

    private boolean isServiceRunning(Class<?> serviceClass) {
        // getRunningServices is deprecated. From API 26 on it lists only the caller's own
        // services, which is enough to look for this app's own service.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            // Matches on the fully qualified class name of the running service.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the service is already running, only the UI is refreshed and nothing is restarted. A
     * changed port therefore takes effect only after Stop and then Start.
     */
    private void doStartService() {
        // AppConfig is reloaded before starting, and the port shown is the one the server binds.
        AppConfig.reload(this);
        int port = AppConfig.HTTP_PORT;

        // 检查服务是否已在运行
        if (isServiceRunning(FacePayHttpService.class)) {
            serviceRunning = true;
            setHttpStatus(true, "运行中，端口 " + port);
            tvServerPort.setText("监听端口：" + port);
            btnStartService.setEnabled(false);
            btnStopService.setEnabled(true);
            appendLog("HTTP服务已在运行，端口 " + port);
            return;
        }

        Intent serviceIntent = new Intent(this, FacePayHttpService.class);
        // From API 26 (O) on, starting a service from the background needs startForegroundService.
        // A service started this way must then call startForeground soon after, or the system
        // stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        // Set as soon as the start request is sent. Nothing here waits for the service to confirm
        // it is running.
        serviceRunning = true;

        setHttpStatus(true, "运行中，端口 " + port);
        tvServerPort.setText("监听端口：" + port);
        btnStartService.setEnabled(false);
        btnStopService.setEnabled(true);
        appendLog("HTTP服务已启动，端口 " + port);
    }

    private void doStopService() {
        Intent serviceIntent = new Intent(this, FacePayHttpService.class);
        // stopService does nothing if the service is not running, so the UI is still switched to
        // stopped.
        stopService(serviceIntent);
        serviceRunning = false;

        setHttpStatus(false, "已停止");
        btnStartService.setEnabled(true);
        btnStopService.setEnabled(false);
        appendLog("HTTP服务已停止");
    }

    // ==================== SDK 初始化 ====================

    private void doInitSdk() {
        // Disabled while init is in progress. Both callbacks turn it back on, so a failed init can
        // be retried.
        btnInitSdk.setEnabled(false);
        appendLog("正在初始化微信刷脸SDK...");

        // init receives the context before initSDK is called with the callback, and both calls go
        // through the same singleton.
        WechatFaceService.getInstance().init(this);
        WechatFaceService.getInstance().initSDK(new WechatFaceService.InitCallback() {
            @Override
            public void onSuccess() {
                // The callback may arrive on a thread other than the main one, so view updates are
                // moved to the UI thread.
                runOnUiThread(() -> {
                    sdkInited = true;
                    setSdkStatus(true, "已初始化");
                    btnInitSdk.setEnabled(true);
                    appendLog("SDK初始化成功 ✓");
                });
            }

            @Override
            public void onFail(String errMsg) {
                runOnUiThread(() -> {
                    sdkInited = false;
                    setSdkStatus(false, "初始化失败");
                    btnInitSdk.setEnabled(true);
                    appendLog("SDK初始化失败: " + errMsg);
                    Toast.makeText(MainActivity.this, "SDK初始化失败: " + errMsg, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    // ==================== 保存设备信息 ====================

    private void saveDeviceInfo() {
        String deviceId = etDeviceId.getText().toString().trim();
        String storeId  = etStoreId.getText().toString().trim();

        // TextUtils.isEmpty is true for both null and "", so a device ID made only of spaces is
        // rejected after trim.
        if (TextUtils.isEmpty(deviceId)) {
            Toast.makeText(this, "设备编号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only these two keys are written. The port and LS_ values saved from ConfigActivity stay
        // as they are.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString("device_id", deviceId)
                .putString("store_id", storeId)
                .apply();

        AppConfig.reload(this);
        Toast.makeText(this, "设备信息已保存", Toast.LENGTH_SHORT).show();
        appendLog("设备信息已保存：device_id=" + deviceId + "，store_id=" + storeId);
    }

    // ==================== UI 状态更新 ====================

    private void setHttpStatus(boolean on, String label) {
        // setHttpStatus and setSdkStatus share the same layout: a filled status dot, a label, and
        // a highlight text color when on or gray when off.
        viewHttpStatus.setBackgroundResource(on ? R.drawable.circle_green : R.drawable.circle_gray);
        tvHttpStatus.setText(label);
        tvHttpStatus.setTextColor(on ? Color.parseColor("#4CAF50") : Color.GRAY);
    }

    private void setSdkStatus(boolean on, String label) {
        viewSdkStatus.setBackgroundResource(on ? R.drawable.circle_green : R.drawable.circle_gray);
        tvSdkStatus.setText(label);
        tvSdkStatus.setTextColor(on ? Color.parseColor("#4CAF50") : Color.GRAY);
    }

    private void appendLog(String msg) {
        // A new formatter is made on each call, and each line gets a 24-hour time prefix, for
        // example "[09:05:07] HTTP服务已停止".
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        String line = "[" + time + "] " + msg + "\n";
        // Lines build up until the Clear button empties the view.
        tvLog.append(line);
    }
}
