/*
 * Lets the operator see where the configuration was loaded from and edit the device ID, store ID,
 * HTTP port and the four LS_ values (org, merchant and terminal numbers and sign key). When the
 * screen opens and when Reload is pressed, it first gets storage read permission where the
 * platform needs it, then calls AppConfig.reload and copies AppConfig's static fields into the
 * views through refreshUI. Save checks the device ID and port, writes every field to the shared
 * preferences file, reloads AppConfig and returns RESULT_OK to the caller before closing.
 */
package com.miletix.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miletix.app.R;
import com.miletix.app.model.AppConfig;

/**
 * 本机配置页
 *
 * - 展示 INI 路径（/sdcard/facepay.ini）和加载状态
 * - 展示微信参数说明（只读）
 * - 可修改：设备编号、门店编号、HTTP端口、乐刷参数
 * - 保存到 SharedPreferences
 * - 【重新加载】按钮：重新读取配置
 */
public class ConfigActivity extends AppCompatActivity {

    /**
     * MainActivity opens the same preferences file and uses the same device_id, store_id and
     * http_port keys, so a save here also changes what that screen shows.
     */
    private static final String PREFS_NAME = "facepay_config";
    /**
     * Request code that onRequestPermissionsResult checks, so results for other requests are
     * ignored.
     */
    private static final int REQ_STORAGE_PERMISSION = 1001;

    // INI 信息区
    private TextView tvConfigSource;
    private TextView tvWxParams;

    // 可编辑区
    private EditText etDeviceId;
    private EditText etStoreId;
    private EditText etHttpPort;
    private EditText etOrgNo;
    private EditText etMerNo;
    private EditText etTermNo;
    private EditText etSignKey;

    private Button btnSave;
    private Button btnCancel;
    private Button btnReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        setTitle("本机配置");

        initViews();
        checkPermissionAndLoad();
    }

    private void initViews() {
        tvConfigSource = findViewById(R.id.tvConfigSource);
        tvWxParams = findViewById(R.id.tvWxParams);

        etDeviceId = findViewById(R.id.etDeviceId);
        etStoreId = findViewById(R.id.etStoreId);
        etHttpPort = findViewById(R.id.etHttpPort);
        etOrgNo = findViewById(R.id.etOrgNo);
        etMerNo = findViewById(R.id.etMerNo);
        etTermNo = findViewById(R.id.etTermNo);
        etSignKey = findViewById(R.id.etSignKey);

        btnSave = findViewById(R.id.btnSave);
        btnCancel = findViewById(R.id.btnCancel);
        btnReload = findViewById(R.id.btnReload);

        btnSave.setOnClickListener(v -> saveConfig());
        btnCancel.setOnClickListener(v -> finish());
        btnReload.setOnClickListener(v -> checkPermissionAndLoad());
    }

    /**
     * From API 33 (TIRAMISU) on, READ_EXTERNAL_STORAGE is no longer granted to apps that target
     * that level, so loading goes ahead without asking. Between API 23 and 32 the permission is
     * requested at runtime if it is missing, and loading waits for the result callback. Below API
     * 23 it is granted at install time.
     */
    private void checkPermissionAndLoad() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            loadConfig();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQ_STORAGE_PERMISSION);
        } else {
            loadConfig();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE_PERMISSION) {
            // grantResults can be empty when the request is interrupted, and that case counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadConfig();
            } else {
                // Even when permission is denied, AppConfig is still reloaded and the fields are
                // filled. The screen then shows whatever source AppConfig falls back to, and the
                // warning branch of refreshUI explains that the INI file was not found.
                AppConfig.reload(this);
                refreshUI();
                Toast.makeText(this, "存储权限被拒绝，无法读取 /sdcard/facepay.ini",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /** 重新加载 AppConfig 并刷新界面 */
    private void loadConfig() {
        AppConfig.reload(this);
        refreshUI();
    }

    private void refreshUI() {
        // Only the exact source value "ini" counts as loaded from file. Any other value, null
        // included, shows the warning text.
        boolean fromIni = "ini".equals(AppConfig.CONFIG_SOURCE);

        if (fromIni) {
            tvConfigSource.setText("✓ INI 已加载：" + AppConfig.INI_FILE_PATH);
            tvConfigSource.setTextColor(Color.parseColor("#4CAF50"));
        } else {
            tvConfigSource.setText("⚠ 未找到 facepay.ini，请在 Hi自助收银 中保存配置后点【重新加载】");
            tvConfigSource.setTextColor(Color.parseColor("#FF9800"));
        }

        // 展示微信参数（只读说明）
        tvWxParams.setText(
                "乐刷官方回复：不需要配置任何微信参数\n" +
                        "微信SDK调用时使用空值（appid/mch_id/sub_appid/sub_mch_id均为空）\n" +
                        "authinfo 通过乐刷封装接口获取"
        );

        // 可编辑字段
        etDeviceId.setText(AppConfig.DEVICE_ID);
        etStoreId.setText(AppConfig.STORE_ID);
        // HTTP_PORT is an int, so it is turned into text for the field. For example, 8088 becomes
        // "8088".
        etHttpPort.setText(String.valueOf(AppConfig.HTTP_PORT));
        etOrgNo.setText(AppConfig.LS_ORG_NO);
        etMerNo.setText(AppConfig.LS_MER_NO);
        etTermNo.setText(AppConfig.LS_TERM_NO);
        etSignKey.setText(AppConfig.LS_SIGN_KEY);
    }

    private void saveConfig() {
        // Values are trimmed before checks and storage, so an input of " 01 " is saved as "01".
        String devId   = etDeviceId.getText().toString().trim();
        String storeId = etStoreId.getText().toString().trim();
        String portStr = etHttpPort.getText().toString().trim();

        // Only the device ID is required. The store ID and the LS_ fields may be saved empty.
        if (devId.isEmpty()) {
            Toast.makeText(this, "设备编号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        int port = AppConfig.HTTP_PORT;
        try {
            port = Integer.parseInt(portStr);
            // Values outside 1024–65535 go through the same catch as text that is not a number.
            // For example, "80" and "abc" are both rejected with the same toast, while "8088"
            // passes.
            if (port < 1024 || port > 65535) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            Toast.makeText(this, "HTTP端口格式错误（1024-65535）", Toast.LENGTH_SHORT).show();
            return;
        }

        // 写入 SharedPrefs
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString("device_id", devId)
                .putString("store_id",  storeId)
                .putInt("http_port",    port)
                .putString("ls_org_no",   etOrgNo.getText().toString().trim())
                .putString("ls_mer_no",   etMerNo.getText().toString().trim())
                .putString("ls_term_no",  etTermNo.getText().toString().trim())
                .putString("ls_sign_key", etSignKey.getText().toString().trim())
                .apply();

        // Reloaded after apply() so AppConfig's fields match what was just saved. The toast says a
        // service restart is needed because a running service keeps its current port.
        AppConfig.reload(this);

        Toast.makeText(this, "保存成功，重启服务后生效", Toast.LENGTH_SHORT).show();
        // MainActivity's onActivityResult acts only on RESULT_OK. Cancel finishes without a
        // result, and the caller then receives RESULT_CANCELED.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Used by MainActivity, which starts this screen for a result with its REQ_CONFIG code.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ConfigActivity.class);
    }
}
