/*
 * Calls LeShuaApi and WechatFaceApi against a local PayServer whose URLs are loaded into
 * AppConfig. The tests check success and failure answers, and that a successful wechat authinfo is
 * cached by device id while a failed one is not.
 */
package com.miletix.app.network;

import static com.miletix.app.TestSupport.startPayServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.miletix.app.model.AppConfig;
import com.miletix.app.util.AuthInfoCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PayServer;

/** 乐刷与微信客户端：按 facepay.ini 的地址调用，读取成功与失败的答复 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientsTest {

    private PayServer payServer;

    @Before
    public void setUp() throws Exception {
        // An in-pay time of 100 keeps the first facepay answer at INPAY, so cancel has an open
        // order to close.
        payServer = startPayServer("KEY", "KEY", 100, 18094);
        AppConfig.reload(RuntimeEnvironment.getApplication());
        // Clearing the cache keeps entries from earlier tests from satisfying lookups.
        AuthInfoCache.getInstance().clear();
    }

    @After
    public void tearDown() {
        payServer.stop();
    }

    @Test
    public void leShuaQueryAndCancel() throws Exception {
        // INPAY, then cancel closes the order, and a later query reports the CLOSED state.
        assertEquals("INPAY", LeShuaApi.facepay("FC1", "C1", 100, "商品").get("ret_code").getAsString());
        assertEquals("CLOSED", LeShuaApi.cancel("C1").get("ret_code").getAsString());
        assertEquals("CLOSED", LeShuaApi.query("C1").get("ret_code").getAsString());

        // An unknown order gives ret_code FAIL with the server's message.
        JsonObject unknown = LeShuaApi.query("NONE");
        assertEquals("FAIL", unknown.get("ret_code").getAsString());
        assertEquals("订单不存在", unknown.get("ret_msg").getAsString());
    }

    @Test
    public void wechatAuthInfoCachedAndFailure() throws Exception {
        WechatFaceApi.AuthInfoResult ok = WechatFaceApi.getWxpayfaceAuthInfo("raw", "DW", "S1");
        assertTrue(ok.isSuccess());
        assertEquals(7200, ok.getExpiresIn());
        assertEquals(ok.getAuthinfo(), AuthInfoCache.getInstance().get("DW"));

        // Empty rawdata fails with its own message, and nothing is cached for DX.
        WechatFaceApi.AuthInfoResult fail = WechatFaceApi.getWxpayfaceAuthInfo("", "DX", "S1");
        assertFalse(fail.isSuccess());
        assertEquals("rawdata 为空", fail.getErrMsg());
        assertNull(AuthInfoCache.getInstance().get("DX"));
    }
}
