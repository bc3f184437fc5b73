/*
 * Runs FacePayHttpService under Robolectric, with its server on PORT and a local PayServer for the
 * payment back ends. The tests call the endpoints over HTTP with JSON or form bodies and check the
 * returned code, the data and side effects on AppConfig, AuthInfoCache and WechatFaceService. They
 * also cover the service's notification, port release and async payment status polling.
 */
package com.miletix.app.service;

import static com.miletix.app.TestSupport.FORM;
import static com.miletix.app.TestSupport.JSON;
import static com.miletix.app.TestSupport.call;
import static com.miletix.app.TestSupport.startPayServer;
import static com.miletix.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.miletix.app.model.AppConfig;
import com.miletix.app.util.AuthInfoCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import payserver.PayServer;

/** HTTP 接口（POS 调用）：服务按应用的方式运行，乐刷/微信由支付服务替身扮演 */
@RunWith(RobolectricTestRunner.class)
public class FacePayHttpServerTest {

    /**
     * Used both as the app's http_port written to the ini and as the port the tests call.
     */
    private static final int PORT = 18091;
    private PayServer payServer;
    private ServiceController<FacePayHttpService> service;

    @Before
    public void setUp() throws Exception {
        // Order matters: the ini is written, then AppConfig reloads it, and only then is the
        // service built.
        payServer = startPayServer("KEY", "KEY", 0, PORT);
        AppConfig.reload(RuntimeEnvironment.getApplication());
        AuthInfoCache.getInstance().clear();
        service = Robolectric.buildService(FacePayHttpService.class).create().startCommand(0, 1);
        // 500 ms 后初始化SDK，唤醒后再等 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @After
    public void tearDown() {
        // The service is destroyed before the payment server stops, which frees PORT for the next
        // test.
        service.destroy();
        payServer.stop();
    }

    private static JsonObject post(String path, String json) throws IOException {
        return call(PORT, path, JSON, json);
    }

    private static int code(JsonObject r) {
        return r.get("code").getAsInt();
    }

    private static JsonObject data(JsonObject r) {
        return r.getAsJsonObject("data");
    }

    @Test
    public void serviceRunsServerWithNotificationAndFreesPortOnDestroy() throws Exception {
        // The service runs in the foreground with an ongoing notification that has a tap action.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(n.contentIntent);

        JsonObject health = data(call(PORT, "/health", null, null));
        assertEquals("UP", health.get("status").getAsString());
        assertTrue(health.get("sdk_ready").getAsBoolean());
        assertEquals(PORT, health.get("port").getAsInt());
        assertEquals("GET", data(call(PORT, "/test", null, null)).get("method").getAsString());

        // Destroying the service also releases the SDK and closes the listening socket, so the
        // next call must fail to connect.
        service.destroy();
        assertFalse(WechatFaceService.getInstance().isSdkInitialized());
        try {
            call(PORT, "/health", null, null);
            fail("服务销毁后端口仍在监听");
        } catch (IOException expected) {
            // 端口已释放
        }

        // 端口被占用时启动失败，之后的启动命令再建服务器
        try (ServerSocket taken = new ServerSocket(PORT)) {
            // With PORT taken, create and the first start must not throw. Once the socket closes,
            // the next startCommand builds the server.
            service = Robolectric.buildService(FacePayHttpService.class).create().startCommand(0, 1);
        }
        service.startCommand(0, 2);
        assertEquals("UP", data(call(PORT, "/health", null, null)).get("status").getAsString());
    }

    @Test
    public void routingAndBodies() throws Exception {
        // Routing errors: 404 for an unknown path, 405 for GET on a POST endpoint, and -500 for
        // malformed JSON.
        assertEquals(404, code(post("/nope", "{}")));
        assertEquals(405, code(call(PORT, "/getRawdata", null, null)));
        assertEquals(-500, code(post("/clearCache", "{broken")));

        // 表单字段与 JSON 一样读取
        JsonObject init = call(PORT, "/init", FORM, "store_id=S2&store_name=%E9%97%A8%E5%BA%972&device_id=D2");
        assertEquals(0, code(init));
        assertEquals("D2", data(init).get("device_id").getAsString());
        assertEquals("门店2", AppConfig.STORE_NAME);
        assertEquals("S2", AppConfig.STORE_ID);
    }

    @Test
    public void rawdataAuthInfoCacheAndClear() throws Exception {
        // /getRawdata only needs to return a non-empty string.
        assertTrue(data(post("/getRawdata", "{}")).get("rawdata").getAsString().length() > 0);

        JsonObject first = post("/getAuthInfo", "{\"device_id\":\"DA\"}");
        assertEquals(0, code(first));
        String authinfo = data(first).get("authinfo").getAsString();
        // 第二次来自缓存：替身每次发新的 authinfo
        assertEquals(authinfo, data(post("/getAuthInfo", "{\"device_id\":\"DA\"}")).get("authinfo").getAsString());
        // A second device makes two cache entries, as /health's cached_count shows.
        post("/getAuthInfo", "{\"device_id\":\"DB\"}");
        assertEquals(2, data(call(PORT, "/health", null, null)).get("cached_count").getAsInt());

        // clearCache with a device_id removes only that entry, so DA then gets a new authinfo from
        // the server.
        assertEquals(0, code(post("/clearCache", "{\"device_id\":\"DA\"}")));
        assertEquals(1, AuthInfoCache.getInstance().size());
        assertNotEquals(authinfo, data(post("/getAuthInfo", "{\"device_id\":\"DA\"}")).get("authinfo").getAsString());
        // An empty body clears every entry.
        post("/clearCache", "{}");
        assertEquals(0, AuthInfoCache.getInstance().size());
    }

    @Test
    public void authInfoFailures() throws Exception {
        // With a wrong key the server's signature error comes back in msg under code -2.
        AppConfig.LS_SIGN_KEY = "WRONG";
        JsonObject r = post("/getAuthInfo", "{\"device_id\":\"DC\"}");
        assertEquals(-2, code(r));
        assertTrue(r.get("msg").getAsString(), r.get("msg").getAsString().contains("签名错误"));

        // An empty merchant number also gives -2, naming mer_no. Neither failure leaves anything
        // cached.
        AppConfig.LS_MER_NO = "";
        r = post("/getAuthInfo", "{\"device_id\":\"DC\"}");
        assertEquals(-2, code(r));
        assertTrue(r.get("msg").getAsString().contains("mer_no"));
        assertEquals(0, AuthInfoCache.getInstance().size());
    }

    @Test
    public void startFacePay() throws Exception {
        // Checks run in a fixed order: no authinfo gives -11, no out_trade_no -12, no total_fee
        // -13.
        assertEquals(-11, code(post("/startFacePay", "{\"out_trade_no\":\"A\",\"total_fee\":1}")));
        assertEquals(-12, code(post("/startFacePay", "{\"authinfo\":\"x\",\"total_fee\":1}")));
        assertEquals(-13, code(post("/startFacePay", "{\"authinfo\":\"x\",\"out_trade_no\":\"A\"}")));

        JsonObject ok = post("/startFacePay", "{\"authinfo\":\"x\",\"out_trade_no\":\"A\",\"total_fee\":1}");
        assertEquals(0, code(ok));
        assertTrue(data(ok).get("face_code").getAsString().length() > 0);
        // openid must be present in the data, though its value is not checked.
        assertTrue(data(ok).has("openid"));

        // An empty authinfo string passes the -11 check and fails at the face step with -30.
        assertEquals(-30, code(post("/startFacePay", "{\"authinfo\":\"\",\"out_trade_no\":\"A\",\"total_fee\":1}")));
    }

    @Test
    public void facepayModeA() throws Exception {
        // With authinfo given, /facepay uses its own codes: -10 for a missing out_trade_no and -11
        // for a missing total_fee.
        assertEquals(-10, code(post("/facepay", "{\"total_fee\":1}")));
        assertEquals(-11, code(post("/facepay", "{\"out_trade_no\":\"MA\"}")));

        JsonObject ok = post("/facepay", "{\"authinfo\":\"x\",\"out_trade_no\":\"MA\",\"total_fee\":1}");
        assertEquals(0, code(ok));
        assertTrue(data(ok).get("face_code").getAsString().length() > 0);

        // 刷脸失败（SDK 已释放）
        WechatFaceService.getInstance().release();
        // With the SDK released, the face step fails with -30.
        assertEquals(-30, code(post("/facepay", "{\"authinfo\":\"x\",\"out_trade_no\":\"MA\",\"total_fee\":1}")));
    }

    /**
     * Polls /payResult on every waitFor pass for up to 30 s until the status leaves PAYING. The
     * array carries the last answer out of the lambda, and an IOException is rethrown unchecked,
     * which ends the wait.
     */
    private JsonObject payResultWhenDone(String outTradeNo) throws Exception {
        JsonObject[] last = {null};
        assertTrue(waitFor(() -> {
            try {
                last[0] = data(call(PORT, "/payResult?out_trade_no=" + outTradeNo, null, null));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return !"PAYING".equals(last[0].get("status").getAsString());
        }, 30000));
        return last[0];
    }

    @Test
    public void facepayModeBPaysThroughLeShua() throws Exception {
        // Without authinfo, /facepay answers started at once and the payment runs in the
        // background.
        JsonObject started = post("/facepay", "{\"out_trade_no\":\"MB1\",\"total_fee\":1234}");
        assertTrue(data(started).get("started").getAsBoolean());
        JsonObject result = payResultWhenDone("MB1");
        assertEquals("SUCCESS", result.get("status").getAsString());
        assertEquals(1234, result.get("amount").getAsInt());
        // The result carries the paid amount and an order id starting with LS.
        assertTrue(result.get("order_id").getAsString().startsWith("LS"));

        // 同一订单号再次支付：乐刷拒绝
        post("/facepay", "{\"out_trade_no\":\"MB1\",\"total_fee\":1234}");
        // Reusing order MB1 is refused by the payment server, so the status ends FAILED.
        assertEquals("FAILED", payResultWhenDone("MB1").get("status").getAsString());
        // An order the app never saw gives -13.
        assertEquals(-13, code(call(PORT, "/payResult?out_trade_no=NONE", null, null)));
    }

    @Test
    public void facepayModeBFailsWithServerMessage() throws Exception {
        post("/getAuthInfo", "{}");   // authinfo 已缓存，失败发生在支付这一步
        // The key is changed only after authinfo is cached, so the wrong signature hits the pay
        // request.
        AppConfig.LS_SIGN_KEY = "WRONG";
        post("/facepay", "{\"out_trade_no\":\"MB2\",\"total_fee\":5}");
        JsonObject result = payResultWhenDone("MB2");
        assertEquals("FAILED", result.get("status").getAsString());
        // The server's message is passed through as msg.
        assertEquals("签名错误", result.get("msg").getAsString());
    }

    @Test
    public void facepayModeBPollsWhilePaying() throws Exception {
        // A second server with an in-pay time of 1 rewrites the ini, and reload points AppConfig
        // at it. The setUp server keeps running until tearDown.
        PayServer slow = startPayServer("KEY", "KEY", 1, PORT);
        AppConfig.reload(RuntimeEnvironment.getApplication());
        try {
            post("/facepay", "{\"out_trade_no\":\"MB3\",\"total_fee\":7}");
            // The first answer is INPAY, so SUCCESS here means the app kept polling the query URL.
            assertEquals("SUCCESS", payResultWhenDone("MB3").get("status").getAsString());
        } finally {
            slow.stop();
        }
    }

    @Test
    public void payStatusOlderThanTenMinutesIsPruned() {
        WechatFaceService svc = WechatFaceService.getInstance();
        WechatFaceService.PayStatus old = new WechatFaceService.PayStatus();
        old.state = WechatFaceService.PayState.SUCCESS;
        // Ten minutes plus one second in the past, just beyond the cutoff.
        old.createdAt = System.currentTimeMillis() - 10 * 60 * 1000L - 1000;
        svc.setPayStatus("OLD", old);
        // Storing OLD does not drop it, and getPayStatus still returns it.
        assertEquals(WechatFaceService.PayState.SUCCESS, svc.getPayStatus("OLD").state);
        svc.setPayStatus("NEW", new WechatFaceService.PayStatus());
        // The next setPayStatus removes the expired entry, and a missing key then reads as
        // UNKNOWN.
        assertEquals(WechatFaceService.PayState.UNKNOWN, svc.getPayStatus("OLD").state);
    }
}
