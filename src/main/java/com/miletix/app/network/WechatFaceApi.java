/*
 * Fetches WeChat face-payment authinfo for a device, first from the per-device AuthInfoCache and
 * otherwise from the WeChat endpoint. On a cache miss it builds and MD5-signs an XML parameter set
 * from AppConfig and the arguments, posts it, and turns the reply map into an AuthInfoResult,
 * caching successful authinfo for later calls. There are two failure paths: transport or HTTP
 * errors throw, while a reply that reports failure comes back as an unsuccessful result.
 */
package com.miletix.app.network;

import android.util.Log;

import com.miletix.app.model.AppConfig;
import com.miletix.app.util.AuthInfoCache;
import com.miletix.app.util.SignUtils;
import com.miletix.app.util.XmlUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 微信支付 REST API 客户端
 * <p>
 * - authinfo 接口: https://payapp.weixin.qq.com/face/get_wxpayface_authinfo
 * - 认证方式：MD5 签名
 * - 请求/响应格式：XML
 */
public class WechatFaceApi {

    private static final String TAG = "WechatFaceApi";
    private static final MediaType XML_MEDIA = MediaType.parse("application/xml; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(AppConfig.HTTP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(AppConfig.HTTP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(AppConfig.HTTP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

    // ===================== authinfo 接口 =====================

    /**
     * 获取刷脸授权信息 authinfo
     * <p>
     * MD5 签名，XML 格式
     *
     * @param rawdata    刷脸SDK 返回的 rawdata 字段
     * @param deviceId   设备ID
     * @param storeId    门店ID
     * @return AuthInfoResult 包含 authinfo 和过期时间
     */
    public static AuthInfoResult getWxpayfaceAuthInfo(String rawdata,
                                                       String deviceId,
                                                       String storeId) throws Exception {
        // 优先读本地缓存
        String cached = AuthInfoCache.getInstance().get(deviceId);
        // On a cache hit the result carries AUTHINFO_CACHE_TTL as its expiry, not the time
        // actually left in the cache.
        if (cached != null) {
            Log.i(TAG, "authinfo 缓存命中，设备: " + deviceId);
            return new AuthInfoResult(true, cached, null, AppConfig.AUTHINFO_CACHE_TTL);
        }

        // 构造请求参数
        Map<String, String> params = new HashMap<>();
        params.put("appid",     AppConfig.WX_APPID);
        params.put("mch_id",    AppConfig.WX_MCH_ID);
        params.put("store_id",  storeId);
        params.put("store_name", AppConfig.STORE_NAME);
        params.put("device_id", deviceId);
        params.put("rawdata",   rawdata);
        params.put("now",       SignUtils.currentTimestamp());
        params.put("nonce_str", SignUtils.generateNonceStr());

        // 子商户（可选）
        if (!AppConfig.WX_SUB_APP_ID.isEmpty()) {
            params.put("sub_appid",  AppConfig.WX_SUB_APP_ID);
        }
        if (!AppConfig.WX_SUB_MCH_ID.isEmpty()) {
            params.put("sub_mch_id", AppConfig.WX_SUB_MCH_ID);
        }

        // 生成 MD5 签名
        String sign = SignUtils.wxMD5Sign(params, AppConfig.WX_API_KEY);
        // The signature is computed over every field except sign itself, which is added
        // afterwards.
        params.put("sign", sign);

        // 构造 XML 请求体
        String xmlBody = XmlUtils.mapToXml(params);

        // 发起 HTTPS 请求
        String responseXml = postToWechat(xmlBody);

        // 解析响应
        Map<String, String> resp = XmlUtils.xmlToMap(responseXml);

        // A missing return_code or result_code counts as FAIL, so both must be SUCCESS for the
        // success branch.
        String returnCode  = resp.getOrDefault("return_code", "FAIL");
        String resultCode  = resp.getOrDefault("result_code", "FAIL");

        if ("SUCCESS".equals(returnCode) && "SUCCESS".equals(resultCode)) {
            String authinfo    = resp.get("authinfo");
            // expires_in falls back to 7200 when missing; a value that is not numeric throws
            // NumberFormatException out of this method.
            int    expiresIn   = Integer.parseInt(resp.getOrDefault("expires_in", "7200"));

            // 写入缓存
            int ttl = Math.min(expiresIn - 200, AppConfig.AUTHINFO_CACHE_TTL);
            AuthInfoCache.getInstance().put(deviceId, authinfo, ttl);

            Log.i(TAG, "authinfo 获取成功，有效期: " + expiresIn + "s");
            // The caller gets the server's expires_in, not the shorter cache lifetime.
            return new AuthInfoResult(true, authinfo, null, expiresIn);

        } else {
            // The detailed err_code_des is preferred, then return_msg, then a fixed message.
            String errMsg = resp.getOrDefault("err_code_des",
                    resp.getOrDefault("return_msg", "获取authinfo失败"));
            return new AuthInfoResult(false, null, errMsg, 0);
        }
    }

    // ===================== HTTP 工具 =====================

    public static String postToWechat(String xmlBody) throws Exception {
        Log.d(TAG, "请求微信刷脸API: " + AppConfig.WX_AUTHINFO_URL);

        Request request = new Request.Builder()
                .url(AppConfig.WX_AUTHINFO_URL)
                .post(RequestBody.create(xmlBody, XML_MEDIA))
                .addHeader("Content-Type", "application/xml; charset=UTF-8")
                .addHeader("Accept", "application/xml")
                .build();

        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status throws before the body is read, so the caller never parses an error
            // page as XML.
            if (!response.isSuccessful()) {
                throw new Exception("HTTP 请求失败, 状态码: " + response.code());
            }
            String body = response.body() != null ? response.body().string() : "";
            Log.d(TAG, "微信返回: " + body);
            return body;
        }
    }

    // ===================== 结果封装类 =====================

    public static class AuthInfoResult {
        /**
         * Immutable result: on success errMsg is null, and on failure authinfo is null and
         * expiresIn is 0.
         */
        private final boolean success;
        private final String  authinfo;
        private final String  errMsg;
        private final int     expiresIn;

        public AuthInfoResult(boolean success, String authinfo, String errMsg, int expiresIn) {
            this.success   = success;
            this.authinfo  = authinfo;
            this.errMsg    = errMsg;
            this.expiresIn = expiresIn;
        }

        public boolean isSuccess()   { return success; }
        public String  getAuthinfo() { return authinfo; }
        public String  getErrMsg()   { return errMsg; }
        public int     getExpiresIn(){ return expiresIn; }
    }
}
