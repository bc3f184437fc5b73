/*
 * Drives FacePayActivity end to end. setUp starts a local PayServer, loads its ini into AppConfig,
 * initialises the face SDK and opens the activity with an order. The tests then check the order
 * display, a successful payment with its result intent, a failure that leaves retry possible, and
 * cancel.
 */
package com.miletix.app.activity;

import static com.miletix.app.TestSupport.startPayServer;
import static com.miletix.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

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

import java.time.Duration;

import payserver.PayServer;

/** 刷脸支付页：订单展示、5 步支付（乐刷/微信由支付服务替身扮演）、失败重试、取消 */
@RunWith(RobolectricTestRunner.class)
public class FacePayActivityTest {

    private PayServer payServer;
    private FacePayActivity activity;

    @Before
    public void setUp() throws Exception {
        // Server and ini use the same key and an in-pay time of 0, and the app's HTTP port is
        // 18093.
        payServer = startPayServer("KEY", "KEY", 0, 18093);
        // Reload has to follow startPayServer so that AppConfig picks up the URLs of this run's
        // server.
        AppConfig.reload(RuntimeEnvironment.getApplication());
        WechatFaceService.getInstance().init(RuntimeEnvironment.getApplication());
        // Init callbacks are ignored here, and the idle below lets the delayed init finish on the
        // emulated clock.
        WechatFaceService.getInstance().initSDK(new WechatFaceService.InitCallback() {
            @Override public void onSuccess() {}
            @Override public void onFail(String errMsg) {}
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // The nanoTime suffix gives each setUp a new order number, since the payment server
        // refuses a repeated one. total_fee 1234 is displayed as 12.34 元.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacePayActivity.class)
                .putExtra("out_trade_no", "FP" + System.nanoTime())
                .putExtra("total_fee", 1234)
                .putExtra("body", "测试商品")
                .putExtra("device_id", "DEV_FP")
                .putExtra("store_id", "STORE_FP");
        activity = Robolectric.buildActivity(FacePayActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        payServer.stop();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
    }

    private void payAndWait() throws Exception {
        activity.findViewById(R.id.btnStartFacePay).performClick();
        // Up to 30 s for the status to start with ✓ or ✗, running main-looper work between checks.
        assertTrue(waitFor(() -> status().startsWith("✓") || status().startsWith("✗"), 30000));
    }

    @Test
    public void showsOrderAndPays() throws Exception {
        String outTradeNo = activity.getIntent().getStringExtra("out_trade_no");
        assertEquals("订单号：" + outTradeNo, ((TextView) activity.findViewById(R.id.tvOrderNo)).getText().toString());
        assertEquals("金额：12.34 元", ((TextView) activity.findViewById(R.id.tvAmount)).getText().toString());

        payAndWait();
        // The status ends with the transaction id, which starts with LS, and the result intent
        // must carry the same id.
        assertTrue(status(), status().startsWith("✓ 支付成功！交易号：LS"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(outTradeNo, result.getStringExtra("out_trade_no"));
        assertTrue(status().endsWith(result.getStringExtra("transaction_id")));
        // Advances the emulated clock 2 s so that the delayed finish after success runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failureLetsUserRetry() throws Exception {
        // The app now signs with a key that differs from the server's "KEY", so the pay step
        // fails. The button must come back enabled and the screen stay open.
        AppConfig.LS_SIGN_KEY = "WRONG";
        payAndWait();
        assertEquals("✗ 支付失败：乐刷支付失败：签名错误", status());
        assertTrue(activity.findViewById(R.id.btnStartFacePay).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelReturnsCanceled() {
        // Cancel needs no server call: it sets RESULT_CANCELED and finishes at once.
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
