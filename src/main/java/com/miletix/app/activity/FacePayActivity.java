/*
 * Runs one face-payment attempt for the order passed in the Intent extras and reports the outcome
 * to the caller through the activity result. Start Face Pay disables the button and hands five
 * blocking steps to a single worker thread. Each step's output feeds the next one: getRawdata,
 * then getWxpayfaceAuthInfo, then getFaceCode, then LeShuaApi.facepay, and updatePayResult runs
 * whenever facepay returns, success or failure. Every UI change is posted to mainHandler because
 * the steps run off the main thread. Any step that fails throws, and the single catch shows the
 * message and re-enables the button so the user can retry.
 */
package com.miletix.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.miletix.app.R;
import com.miletix.app.network.LeShuaApi;
import com.miletix.app.network.WechatFaceApi;
import com.miletix.app.service.WechatFaceService;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 刷脸支付页
 *
 * 完整刷脸支付流程（5步）：
 *   Step 1. WechatFaceService.getRawdata() → rawdata
 *   Step 2. WechatFaceApi.getWxpayfaceAuthInfo(rawdata, deviceId, storeId) → authinfo
 *   Step 3. WechatFaceService.getFaceCode(authinfo) → 摄像头识别人脸 → faceCode
 *   Step 4. LeShuaApi.facepay(faceCode, ...) → 乐刷刷脸支付
 *   Step 5. WechatFaceService.updatePayResult(success, out_trade_no) → 通知SDK结果
 *
 * Extras:
 *   out_trade_no : 商户订单号
 *   total_fee    : 金额（分）
 *   body         : 商品描述
 *   device_id    : 设备编号
 *   store_id     : 门店编号
 *
 * 结果回传（Activity RESULT）:
 *   RESULT_OK     → 支付成功
 *   RESULT_CANCELED → 取消
 */
public class FacePayActivity extends AppCompatActivity {

    /**
     * Keys the caller must use when building the Intent. A missing string extra stays null, and a
     * missing total_fee becomes 0.
     */
    public static final String EXTRA_ORDER_NO = "out_trade_no";
    public static final String EXTRA_TOTAL_FEE = "total_fee";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_STORE_ID = "store_id";

    // ==================== UI ====================
    private TextView tvOrderNo;
    private TextView tvAmount;
    private TextView tvStatus;
    private Button btnStartFacePay;
    private Button btnCancel;

    // ==================== 状态 ====================
    private String outTradeNo;
    private int totalFee;
    private String body;
    private String deviceId;
    private String storeId;

    /**
     * The single-thread executor runs one payment flow at a time. mainHandler is the only route
     * from that worker thread back to the views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created on first use in showProgress and reused for every later message.
     */
    private ProgressDialog progressDialog;

    // ==================== 生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_pay);
        setTitle("刷脸支付");

        // 从 Intent 读取参数
        Intent intent = getIntent();
        outTradeNo  = intent.getStringExtra(EXTRA_ORDER_NO);
        // Amount in fen (hundredths of a yuan). displayOrderInfo divides it by 100 for display.
        totalFee    = intent.getIntExtra(EXTRA_TOTAL_FEE, 0);
        body        = intent.getStringExtra(EXTRA_BODY);
        deviceId    = intent.getStringExtra(EXTRA_DEVICE_ID);
        storeId     = intent.getStringExtra(EXTRA_STORE_ID);

        initViews();
        displayOrderInfo();
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a flow that is still running. Closing the dialog here keeps it
        // from outliving the activity window.
        executor.shutdownNow();
        dismissProgress();
    }

    // ==================== UI 初始化 ====================

    private void initViews() {
        tvOrderNo      = findViewById(R.id.tvOrderNo);
        tvAmount       = findViewById(R.id.tvAmount);
        tvStatus       = findViewById(R.id.tvStatus);
        btnStartFacePay = findViewById(R.id.btnStartFacePay);
        btnCancel      = findViewById(R.id.btnCancel);
    }

    private void displayOrderInfo() {
        tvOrderNo.setText("订单号：" + outTradeNo);
        // Floating-point division gives two decimals, so 1234 shows as "金额：12.34 元".
        tvAmount.setText(String.format("金额：%.2f 元", totalFee / 100.0));
        tvStatus.setText("等待刷脸...");
    }

    private void setupListeners() {
        btnStartFacePay.setOnClickListener(v -> startFacePay());
        btnCancel.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    // ==================== 刷脸支付流程 ====================

    private void startFacePay() {
        // Disabled at once so a second tap cannot queue another flow. Only the failure path turns
        // it back on.
        btnStartFacePay.setEnabled(false);
        showProgress("正在准备刷脸...");

        // All SDK and network calls below block, so they run on the worker thread.
        executor.execute(() -> {
            try {
                // ===== Step 1: 获取 rawdata =====
                updateStatus("Step 1/5：获取rawdata...");
                String rawdata = WechatFaceService.getInstance().getRawdata();
                // A null or empty result from a step is turned into an exception, so every failure
                // reaches the same catch block.
                if (rawdata == null || rawdata.isEmpty()) {
                    throw new RuntimeException("获取rawdata失败，请检查SDK是否已初始化");
                }

                // ===== Step 2: 获取 authinfo =====
                updateStatus("Step 2/5：获取刷脸凭证(authinfo)...");
                WechatFaceApi.AuthInfoResult authResult =
                        WechatFaceApi.getWxpayfaceAuthInfo(rawdata, deviceId, storeId);
                if (!authResult.isSuccess()) {
                    throw new RuntimeException("获取authinfo失败：" + authResult.getErrMsg());
                }
                String authinfo = authResult.getAuthinfo();

                // ===== Step 3: 调用微信SDK，摄像头识别人脸 =====
                updateStatus("Step 3/5：摄像头识别人脸...");
                // Inside the lambda, this is the activity, so the SDK gets the activity context
                // along with the order number, amount and description.
                String faceCode = WechatFaceService.getInstance()
                        .getFaceCode(this, authinfo, outTradeNo, totalFee, body);
                if (faceCode == null || faceCode.isEmpty()) {
                    throw new RuntimeException("人脸识别失败或用户取消");
                }

                // ===== Step 4: 乐刷刷脸支付 =====
                updateStatus("Step 4/5：提交乐刷刷脸支付...");
                // A null response counts as a failed payment and gets the default error text. A
                // response missing a field does the same for that field.
                JsonObject lsResp = LeShuaApi.facepay(faceCode, outTradeNo, totalFee, body);

                // 解析乐刷响应（return_code 与 result_code 均为 SUCCESS 才算成功）
                boolean paySuccess = lsResp != null && lsResp.has("return_code")
                        && "SUCCESS".equals(lsResp.get("return_code").getAsString())
                        && lsResp.has("result_code")
                        && "SUCCESS".equals(lsResp.get("result_code").getAsString());
                // The transaction ID falls back to an empty string and the error text falls back
                // to "支付失败", so the messages below always have text.
                String transactionId = lsResp != null && lsResp.has("transaction_id")
                        ? lsResp.get("transaction_id").getAsString() : "";
                String lsErrMsg = lsResp != null && lsResp.has("err_code_des")
                        ? lsResp.get("err_code_des").getAsString() : "支付失败";

                // ===== Step 5: 通知SDK支付结果 =====
                updateStatus("Step 5/5：通知SDK支付结果...");
                // Runs before the failure check, so the SDK hears the outcome whether the payment
                // succeeded or failed.
                WechatFaceService.getInstance().updatePayResult(paySuccess, outTradeNo);

                // Turning a failed payment into an exception sends it down the same retry path as
                // the earlier steps.
                if (!paySuccess) {
                    throw new RuntimeException("乐刷支付失败：" + lsErrMsg);
                }

                // The button stays disabled after success so the order cannot be paid twice from
                // this screen.
                mainHandler.post(() -> {
                    dismissProgress();
                    tvStatus.setText("✓ 支付成功！交易号：" + transactionId);
                    btnStartFacePay.setEnabled(false);

                    Intent result = new Intent();
                    result.putExtra("transaction_id", transactionId);
                    result.putExtra("out_trade_no", outTradeNo);
                    setResult(Activity.RESULT_OK, result);
                    // Finishing 2000 ms later leaves the success message and transaction ID on
                    // screen for two seconds before the caller gets the result.
                    mainHandler.postDelayed(this::finish, 2000);
                });

            } catch (Exception e) {
                // Every step failure ends here. The exception message is shown in both the status
                // line and a toast, and no activity result is set, so the user can retry or
                // cancel.
                mainHandler.post(() -> {
                    dismissProgress();
                    tvStatus.setText("✗ 支付失败：" + e.getMessage());
                    btnStartFacePay.setEnabled(true);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    // ==================== UI 工具方法 ====================

    private void updateStatus(String msg) {
        // Called from the worker thread, so the text change is posted to the main thread.
        mainHandler.post(() -> tvStatus.setText(msg));
    }

    private void showProgress(String msg) {
        // Posted for the same reason. A repeat call only changes the message, and calling show()
        // again on a visible dialog is skipped.
        mainHandler.post(() -> {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(msg);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        });
    }

    private void dismissProgress() {
        // Called only on the main thread (from onDestroy and from posted callbacks), so it touches
        // the dialog directly.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
