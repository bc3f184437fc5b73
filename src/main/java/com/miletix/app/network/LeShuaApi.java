/*
 * Client for the LeShua payment endpoints: every call builds a parameter map from the merchant
 * settings in AppConfig plus its own arguments and a fresh nonce and timestamp, signs it with the
 * configured key, then adds sign and sign_type. The authinfo call sends the map as a form and
 * reads an XML reply, while facepay, query and cancel send it as JSON and return the parsed JSON
 * object. All requests go through one shared OkHttpClient and run synchronously on the calling
 * thread. AppConfig must already be loaded, because each call reads the merchant numbers, key and
 * URLs at the moment it runs.
 */
package com.miletix.app.network;

import android.util.Log;

import com.miletix.app.model.AppConfig;
import com.miletix.app.util.SignUtils;
import com.miletix.app.util.XmlUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 乐刷支付 REST API 客户端
 *
 * 认证方式：MD5 签名
 * 请求格式：JSON POST
 * 返回格式：JSON
 *
 * 刷脸 authinfo 接口（特殊，使用 form-urlencoded 格式，XML 响应）：
 *   POST https://paymeans.leshuazf.com/open_api/get_wxpayface_authinfo.cgi
 *   merchant_id + raw_data + store_id + store_name + device_id + timestamp + nonce_str + sign(MD5)
 *   响应字段：resp_code="0" 成功，auth_info=授权信息字符串
 */
public class LeShuaApi {

    private static final String TAG = "LeShuaApi";

    /**
     * Media type used for the body of JSON posts.
     */
    private static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");

    private static final Gson gson = new Gson();

    /**
     * One client is built when the class loads and is shared by every call, so all requests use
     * the same connection pool and the same timeouts.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(AppConfig.HTTP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(AppConfig.HTTP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(AppConfig.HTTP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

    // ===================== 获取刷脸授权信息 =====================

    /**
     * 获取乐刷刷脸 authinfo（授权信息）
     *
     * 接口：POST https://paymeans.leshuazf.com/open_api/get_wxpayface_authinfo.cgi
     * 格式：application/x-www-form-urlencoded
     * 响应：XML，resp_code="0"为成功，auth_info 字段为授权信息
     *
     * @param rawdata    刷脸SDK 返回的 rawdata 字段
     * @param storeId    门店ID
     * @param storeName  门店名称
     * @param deviceId   设备ID
     * @return authinfo 字符串
     */
    public static String getAuthInfo(String rawdata, String storeId, String storeName, String deviceId)
            throws Exception {

        // The map is signed before sign and sign_type are added, so those two keys are never part
        // of the signed content.
        Map<String, String> params = new HashMap<>();
        params.put("merchant_id", AppConfig.LS_MER_NO);
        params.put("raw_data",    rawdata);
        params.put("store_id",    storeId);
        params.put("store_name",  storeName);
        params.put("device_id",   deviceId);
        params.put("nonce_str",   SignUtils.generateNonceStr());
        params.put("timestamp",   SignUtils.currentTimestamp());

        // 生成 MD5 签名
        String sign = SignUtils.leshuaMD5Sign(params, AppConfig.LS_SIGN_KEY);
        params.put("sign",      sign);
        params.put("sign_type", "MD5");

        Log.i(TAG, "请求乐刷authinfo接口: merchant_id=" + AppConfig.LS_MER_NO + " device_id=" + deviceId);

        // postForm throws on a non-2xx status, so only a successful HTTP reply reaches the XML
        // parse.
        String responseXml = postForm(AppConfig.LS_AUTHINFO_URL, params);
        return parseLeshuaAuthInfoXml(responseXml);
    }

    /** 解析乐刷 authinfo 接口返回的 XML，提取 auth_info 字段 */
    private static String parseLeshuaAuthInfoXml(String xml) throws Exception {
        try {
            Document doc = XmlUtils.parse(xml);

            // getXmlText returns "" for a missing tag, so a reply without resp_code fails the "0"
            // check and is reported as an error.
            String respCode = getXmlText(doc, "resp_code");
            if (!"0".equals(respCode)) {
                String respMsg = getXmlText(doc, "resp_msg");
                throw new Exception("乐刷authinfo返回错误 [" + respCode + "]: " + respMsg);
            }

            String authInfo = getXmlText(doc, "auth_info");
            if (authInfo == null || authInfo.isEmpty()) {
                throw new Exception("乐刷authinfo响应中auth_info为空");
            }
            Log.i(TAG, "乐刷authinfo获取成功，长度=" + authInfo.length());
            return authInfo;

        } catch (Exception e) {
            // The catch logs the raw reply and rethrows the same exception, so callers see the
            // original error, such as a parse failure or the resp_code message.
            Log.e(TAG, "解析乐刷authinfo响应失败，原始XML: " + xml, e);
            throw e;
        }
    }

    /** 从 XML Document 中提取指定标签的文本内容 */
    private static String getXmlText(Document doc, String tagName) {
        // The tag is searched across the whole document and the first match wins, however deeply
        // it is nested.
        NodeList list = doc.getElementsByTagName(tagName);
        if (list != null && list.getLength() > 0) {
            return list.item(0).getTextContent();
        }
        return "";
    }

    // ===================== 刷脸支付 =====================

    /**
     * 刷脸支付：用 faceCode 发起付款
     *
     * 乐刷公有云 POST /v2/pay/facepay
     *
     * @param faceCode   刷脸付款码
     * @param outTradeNo 商户订单号
     * @param totalFee   金额（分）
     * @param body       商品描述
     */
    public static JsonObject facepay(String faceCode,
                                    String outTradeNo,
                                    int    totalFee,
                                    String body) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("org_no",       AppConfig.LS_ORG_NO);
        params.put("mer_no",       AppConfig.LS_MER_NO);
        params.put("term_no",      AppConfig.LS_TERM_NO);
        params.put("out_trade_no", outTradeNo);
        // The amount goes out as a decimal string, so 100 becomes "100".
        params.put("total_fee",    String.valueOf(totalFee));
        params.put("body",         body);
        params.put("face_code",    faceCode);
        params.put("nonce_str",    SignUtils.generateNonceStr());
        params.put("timestamp",    SignUtils.currentTimestamp());

        String sign = SignUtils.leshuaMD5Sign(params, AppConfig.LS_SIGN_KEY);
        params.put("sign",      sign);
        params.put("sign_type", "MD5");

        return postJson(AppConfig.LS_PAY_URL, params);
    }

    // ===================== 订单查询 =====================

    /**
     * 查询订单状态
     *
     * 乐刷公有云 POST /v2/pay/query
     *
     * @param outTradeNo 商户订单号
     */
    public static JsonObject query(String outTradeNo) throws Exception {
        // The query and cancel calls send the same field set and differ only in the target URL.
        Map<String, String> params = new HashMap<>();
        params.put("org_no",       AppConfig.LS_ORG_NO);
        params.put("mer_no",       AppConfig.LS_MER_NO);
        params.put("term_no",      AppConfig.LS_TERM_NO);
        params.put("out_trade_no", outTradeNo);
        params.put("nonce_str",    SignUtils.generateNonceStr());
        params.put("timestamp",    SignUtils.currentTimestamp());

        String sign = SignUtils.leshuaMD5Sign(params, AppConfig.LS_SIGN_KEY);
        params.put("sign",      sign);
        params.put("sign_type", "MD5");

        return postJson(AppConfig.LS_QUERY_URL, params);
    }

    // ===================== 订单撤销 =====================

    /**
     * 撤销订单
     *
     * 乐刷公有云 POST /v2/pay/cancel
     *
     * @param outTradeNo 商户订单号
     */
    public static JsonObject cancel(String outTradeNo) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("org_no",       AppConfig.LS_ORG_NO);
        params.put("mer_no",       AppConfig.LS_MER_NO);
        params.put("term_no",      AppConfig.LS_TERM_NO);
        params.put("out_trade_no", outTradeNo);
        params.put("nonce_str",    SignUtils.generateNonceStr());
        params.put("timestamp",    SignUtils.currentTimestamp());

        String sign = SignUtils.leshuaMD5Sign(params, AppConfig.LS_SIGN_KEY);
        params.put("sign",      sign);
        params.put("sign_type", "MD5");

        return postJson(AppConfig.LS_CANCEL_URL, params);
    }

    // ===================== HTTP 工具 =====================

    private static JsonObject postJson(String url, Map<String, String> params) throws Exception {
        // Gson writes the map as a flat JSON object of string values and by default leaves out
        // entries whose value is null.
        String jsonBody = gson.toJson(params);
        Log.d(TAG, "POST(JSON) " + url + " body=" + jsonBody);

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(jsonBody, JSON))
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("Accept", "application/json")
                .build();

        try (Response response = client.newCall(request).execute()) {
            // The HTTP status is not checked here; an empty body becomes "{}" and so an empty
            // JsonObject, and a body that is not a JSON object makes the parse throw.
            String respBody = response.body() != null ? response.body().string() : "{}";
            Log.d(TAG, "乐刷响应[" + response.code() + "]: " + respBody);
            return JsonParser.parseString(respBody).getAsJsonObject();
        }
    }

    /**
     * 发送 application/x-www-form-urlencoded POST 请求（供乐刷 authinfo 接口使用）
     */
    private static String postForm(String url, Map<String, String> params) throws Exception {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Entries with a null value are left out of the form body.
            if (e.getValue() != null) {
                builder.add(e.getKey(), e.getValue());
            }
        }
        FormBody body = builder.build();

        // Only the parameter names are logged here, not their values.
        Log.d(TAG, "POST(Form) " + url + " params=" + params.keySet());

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Accept", "text/plain; charset=utf-8")
                .build();

        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check, so it is still logged when the server
            // returns an error code.
            String respBody = response.body() != null ? response.body().string() : "";
            Log.d(TAG, "乐刷authinfo响应[" + response.code() + "]: " + respBody);
            if (!response.isSuccessful()) {
                throw new Exception("乐刷authinfo HTTP错误: " + response.code());
            }
            return respBody;
        }
    }
}
