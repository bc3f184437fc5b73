/*
 * Runs an embedded NanoHTTPD server on the device that turns JSON or form requests into calls on
 * the face service, blocking the request thread on a CountDownLatch until the service's callback
 * fires or a timeout passes. serve dispatches on the exact URI, and each handler reads its fields
 * through parseBody. Results go back through jsonResponse as ApiResponse JSON with HTTP 200, so
 * success or failure shows only in the code inside the body. /facepay without authinfo runs
 * authinfo, face capture and payment on a background thread, recording progress in the face
 * service's per-order pay status, which /payResult reads. /init overwrites static AppConfig fields
 * that later handlers use as defaults.
 */
package com.miletix.app.service;

import android.util.Log;

import com.miletix.app.model.ApiResponse;
import com.miletix.app.model.AppConfig;
import com.miletix.app.network.LeShuaApi;
import com.miletix.app.util.AuthInfoCache;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * FacePay HTTP 服务
 * 对外提供 HTTP 接口，供 Delphi POS 调用
 *
 * 接口路径：
 *   /health              健康检查
 *   /test                测试接口
 *   POST /init           SDK初始化
 *   POST /getRawdata     获取设备原始数据
 *   POST /getAuthInfo    获取authinfo
 *   POST /startFacePay   拉起刷脸界面
 *   POST /facepay        一键刷脸支付（完整流程）
 *   /payResult           查询支付结果
 *   POST /clearCache     清除authinfo缓存
 */
public class FacePayHttpServer extends NanoHTTPD {

    private static final String TAG = "FacePayHttpServer";
    /**
     * One Gson instance is shared by every request thread; Gson is thread-safe for serialization,
     * so no locking is needed in jsonResponse.
     */
    private static final Gson gson = new Gson();

    /**
     * The singleton service is shared by all concurrent requests and the background payment
     * threads, including its per-order pay status map.
     */
    private final WechatFaceService faceService;

    /**
     * The port comes from AppConfig.HTTP_PORT; requests are served only after the caller starts
     * the server.
     */
    public FacePayHttpServer() throws IOException {
        super(AppConfig.HTTP_PORT);
        this.faceService = WechatFaceService.getInstance();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Method method = session.getMethod();

        Log.i(TAG, "========== 新请求 ==========");
        Log.i(TAG, "Method: " + method);
        Log.i(TAG, "URI: " + uri);
        Log.i(TAG, "Query: " + session.getQueryParameterString());
        // 打印所有 Headers
        Map<String, String> headers = session.getHeaders();
        for (String key : headers.keySet()) {
            Log.i(TAG, "Header [" + key + "]: " + headers.get(key));
        }
        Log.i(TAG, "===========================");

        try {
            // Matching is on the exact URI string, so a trailing slash or different letter case
            // falls through to the 404 branch.
            switch (uri) {
                case "/health":
                    return handleHealth();

                // Accepts any HTTP method and never touches the body, which makes it usable as a
                // bare connectivity probe.
                case "/test":
                    // 最简测试接口，无需读取请求体
                    Map<String, Object> testData = new HashMap<>();
                    testData.put("method", method.toString());
                    testData.put("uri", uri);
                    testData.put("timestamp", System.currentTimeMillis());
                    return jsonResponse(ApiResponse.success(testData));

                case "/init":
                    // Only these body-reading endpoints enforce POST; /health, /test and
                    // /payResult accept any method.
                    if (method != Method.POST) return jsonResponse(ApiResponse.fail(405, "请求方法错误,需要POST"));
                    return handleInit(session);

                case "/getRawdata":
                    if (method != Method.POST) return jsonResponse(ApiResponse.fail(405, "请求方法错误,需要POST"));
                    return handleGetRawdata(session);

                case "/getAuthInfo":
                    if (method != Method.POST) return jsonResponse(ApiResponse.fail(405, "请求方法错误,需要POST"));
                    return handleGetAuthInfo(session);

                case "/startFacePay":
                    if (method != Method.POST) return jsonResponse(ApiResponse.fail(405, "请求方法错误,需要POST"));
                    return handleStartFacePay(session);

                // No method check here because the order number is read from the query string.
                case "/payResult":
                    return handlePayResult(session);

                case "/facepay":
                    if (method != Method.POST) return jsonResponse(ApiResponse.fail(405, "请求方法错误,需要POST"));
                    return handleFacepay(session);

                case "/clearCache":
                    if (method != Method.POST) return jsonResponse(ApiResponse.fail(405, "请求方法错误,需要POST"));
                    return handleClearCache(session);

                default:
                    // The 404 is only the code inside the JSON envelope; jsonResponse still sends
                    // HTTP status 200.
                    return jsonResponse(ApiResponse.fail(404, "接口不存在: " + uri));
            }
        } catch (Exception e) {
            Log.e(TAG, "处理请求异常: " + e.getMessage(), e);
            return jsonResponse(ApiResponse.fail(-500, "服务器内部错误: " + e.getMessage()));
        }
    }

    // =========================================================
    // /health
    // =========================================================
    private Response handleHealth() {
        // Builds a live snapshot: sdk_ready and cached_count are read from the service and cache
        // at the moment of the call.
        Map<String, Object> info = new HashMap<>();
        info.put("status", "UP");
        info.put("service", "FacePay Android HTTP Service");
        info.put("version", "1.0.0");
        info.put("sdk_ready", faceService.isSdkInitialized());
        info.put("cached_count", AuthInfoCache.getInstance().size());
        info.put("port", AppConfig.HTTP_PORT);
        info.put("timestamp", System.currentTimeMillis());
        return jsonResponse(ApiResponse.success(info));
    }

    // =========================================================
    // POST /init
    // =========================================================
    private Response handleInit(IHTTPSession session) throws Exception {
        JsonObject body = parseBody(session);

        // 如果请求中带了商户信息，更新配置
        if (body.has("store_id")) {
            AppConfig.STORE_ID = body.get("store_id").getAsString();
        }
        if (body.has("store_name")) {
            AppConfig.STORE_NAME = body.get("store_name").getAsString();
        }
        if (body.has("device_id")) {
            AppConfig.DEVICE_ID = body.get("device_id").getAsString();
        }

        // The latch plus one-element array pattern lets the callback, which may run on another
        // thread, hand its result back to this blocked request thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final String[] result = {null};

        faceService.initSDK(new WechatFaceService.InitCallback() {
            @Override
            public void onSuccess() {
                result[0] = "SUCCESS";
                latch.countDown();
            }

            @Override
            public void onFail(String errMsg) {
                result[0] = "FAIL:" + errMsg;
                latch.countDown();
            }
        });

        // 等待最多 45 秒
        latch.await(45, TimeUnit.SECONDS);

        if ("SUCCESS".equals(result[0])) {
            Map<String, String> data = new HashMap<>();
            data.put("store_id", AppConfig.STORE_ID);
            data.put("store_name", AppConfig.STORE_NAME);
            data.put("device_id", AppConfig.DEVICE_ID);
            return jsonResponse(ApiResponse.success("SDK初始化成功", data));
        } else {
            // Failure is encoded as a "FAIL:" prefix on the message; for example "FAIL:no network"
            // is reported as "no network" with code -1.
            String errMsg = result[0] != null ? result[0].replace("FAIL:", "") : "初始化超时";
            return jsonResponse(ApiResponse.fail(-1, errMsg));
        }
    }

    // =========================================================
    // POST /startFacePay
    // 请求参数: { authinfo, out_trade_no, total_fee, body?, store_id? }
    // =========================================================
    private Response handleStartFacePay(IHTTPSession session) throws Exception {
        JsonObject body = parseBody(session);

        // Presence is checked before any conversion so a missing field gets a specific code (-11,
        // -12, -13) instead of a generic -500.
        if (!body.has("authinfo")) return jsonResponse(ApiResponse.fail(-11, "缺少 authinfo"));
        if (!body.has("out_trade_no")) return jsonResponse(ApiResponse.fail(-12, "缺少 out_trade_no"));
        if (!body.has("total_fee")) return jsonResponse(ApiResponse.fail(-13, "缺少 total_fee"));

        String authinfo = body.get("authinfo").getAsString();
        String outTradeNo = body.get("out_trade_no").getAsString();
        // Amount is an integer in fen (see the /facepay log), so 1234 means 12.34 yuan; a form
        // value "1234" still converts, while a non-numeric one throws and becomes -500.
        int totalFee = body.get("total_fee").getAsInt();
        String bodyDesc = body.has("body") ? body.get("body").getAsString() : "刷脸支付";
        String storeId = body.has("store_id") ? body.get("store_id").getAsString() : AppConfig.STORE_ID;

        Log.i(TAG, "拉起刷脸界面: 订单=" + outTradeNo);

        // 拉起最前台刷脸界面并等待获取 FaceCode（最多60秒）
        final CountDownLatch latch = new CountDownLatch(1);
        final String[] faceCode = {null};
        final String[] openid = {null};
        final String[] errMsg = {null};

        // Blocks for up to 60 seconds while the face capture screen is shown; storeId falls back
        // to AppConfig.STORE_ID when the request omits it.
        faceService.getFaceCode(authinfo, outTradeNo, totalFee, storeId,
            new WechatFaceService.FaceCodeCallback() {
                @Override
                public void onSuccess(String fc, String oid) {
                    faceCode[0] = fc;
                    openid[0] = oid;
                    latch.countDown();
                }

                @Override
                public void onFail(String msg) {
                    errMsg[0] = msg;
                    latch.countDown();
                }
            });

        latch.await(60, TimeUnit.SECONDS);

        // An empty face code counts as failure, and with no error message from the callback the
        // failure is reported as a timeout.
        if (faceCode[0] != null && !faceCode[0].isEmpty()) {
            Map<String, String> data = new HashMap<>();
            data.put("face_code", faceCode[0]);
            data.put("openid", openid[0] != null ? openid[0] : "");
            return jsonResponse(ApiResponse.success("人脸识别成功", data));
        } else {
            String err = errMsg[0] != null ? errMsg[0] : "人脸识别超时";
            Log.w(TAG, "人脸识别失败: " + err);
            return jsonResponse(ApiResponse.fail(-30, "人脸识别失败: " + err));
        }
    }

    // =========================================================
    // /payResult?out_trade_no=xxx
    // =========================================================
    private Response handlePayResult(IHTTPSession session) {
        // Only parameters NanoHTTPD has already parsed are read, mainly the query string; no
        // request body is parsed here.
        String outTradeNo = "";
        Map<String, String> params = session.getParms();
        if (params != null && params.containsKey("out_trade_no")) {
            outTradeNo = params.get("out_trade_no");
        }

        // The null check also covers a parameter present with no value.
        if (outTradeNo == null || outTradeNo.isEmpty()) {
            return jsonResponse(ApiResponse.fail(-12, "缺少 out_trade_no 参数"));
        }

        Log.i(TAG, "查询支付结果: 订单=" + outTradeNo);

        // The status object is dereferenced directly, so the switch relies on getPayStatus
        // returning a non-null PayStatus for any order number.
        WechatFaceService.PayStatus status = faceService.getPayStatus(outTradeNo);

        Map<String, Object> data = new HashMap<>();
        data.put("out_trade_no", outTradeNo);

        // PAYING, SUCCESS and FAILED all use a success envelope, so a client must look at
        // data.status to know the payment outcome.
        switch (status.state) {
            case PAYING:
                data.put("status", "PAYING");
                data.put("msg", "等待用户支付");
                return jsonResponse(ApiResponse.success(data));
            case SUCCESS:
                data.put("status", "SUCCESS");
                data.put("pay_way", status.payWay);
                data.put("order_id", status.orderId);
                data.put("amount", status.amount);
                data.put("msg", "支付成功");
                return jsonResponse(ApiResponse.success(data));
            case FAILED:
                data.put("status", "FAILED");
                data.put("msg", status.errMsg != null ? status.errMsg : "支付失败");
                return jsonResponse(ApiResponse.success(data)); // 仍以成功响应返回，由 Delphi 解析结果
            // Any other state, including one for an order never started, returns code -13 naming
            // the order number.
            default:
                data.put("status", "UNKNOWN");
                data.put("msg", "订单不存在或已过期");
                return jsonResponse(ApiResponse.fail(-13, "订单不存在: " + outTradeNo));
        }
    }

    // =========================================================
    // POST /getRawdata
    // 获取设备原始数据
    // =========================================================
    private Response handleGetRawdata(IHTTPSession session) throws Exception {
        // The request body is ignored entirely; the raw data comes from the face service with a 10
        // second wait.
        Log.i(TAG, "请求获取 rawdata...");

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] rawdata = {null};
        final String[] errMsg = {null};

        faceService.getRawdata(new WechatFaceService.RawdataCallback() {
            @Override
            public void onSuccess(String rd) {
                rawdata[0] = rd;
                latch.countDown();
            }

            @Override
            public void onFail(String msg) {
                errMsg[0] = msg;
                latch.countDown();
            }
        });

        latch.await(10, TimeUnit.SECONDS);

        // Any non-null rawdata counts as success, even an empty string, unlike the face-code
        // checks which also reject empty values.
        if (rawdata[0] != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("rawdata", rawdata[0]);
            Log.i(TAG, "rawdata 获取成功，长度=" + rawdata[0].length());
            return jsonResponse(ApiResponse.success("获取rawdata成功", data));
        } else {
            String err = errMsg[0] != null ? errMsg[0] : "获取rawdata超时";
            Log.e(TAG, "rawdata 获取失败: " + err);
            return jsonResponse(ApiResponse.fail(-2, err));
        }
    }

    // =========================================================
    // POST /getAuthInfo
    // 获取authinfo
    // =========================================================
    private Response handleGetAuthInfo(IHTTPSession session) throws Exception {
        JsonObject body = parseBody(session);

        // Each of the three fields falls back independently to its AppConfig default, which /init
        // may have changed earlier.
        String deviceId = body.has("device_id") ? body.get("device_id").getAsString() : AppConfig.DEVICE_ID;
        String storeId = body.has("store_id") ? body.get("store_id").getAsString() : AppConfig.STORE_ID;
        String storeName = body.has("store_name") ? body.get("store_name").getAsString() : AppConfig.STORE_NAME;

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] authinfo = {null};
        final String[] errMsg = {null};

        faceService.getAuthInfo(deviceId, storeId, storeName,
            new WechatFaceService.AuthInfoCallback() {
                @Override
                public void onSuccess(String ai) {
                    authinfo[0] = ai;
                    latch.countDown();
                }

                @Override
                public void onFail(String msg) {
                    errMsg[0] = msg;
                    latch.countDown();
                }
            });

        // Waits up to 20 seconds; after a timeout a late callback writes into arrays nobody reads.
        latch.await(20, TimeUnit.SECONDS);

        if (authinfo[0] != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("authinfo", authinfo[0]);
            // expires_in reports the configured cache TTL constant, not a value returned with this
            // particular authinfo.
            data.put("expires_in", AppConfig.AUTHINFO_CACHE_TTL);
            data.put("device_id", deviceId);
            return jsonResponse(ApiResponse.success("获取authinfo成功", data));
        } else {
            return jsonResponse(ApiResponse.fail(-2, errMsg[0] != null ? errMsg[0] : "获取authinfo超时"));
        }
    }

    // =========================================================
    // POST /facepay
    // 一键刷脸支付完整流程
    // 请求参数：{ out_trade_no, total_fee, body?, store_id?, device_id?, authinfo? }
    //
    // 【模式A】含 authinfo → 直接刷脸，返回 face_code
    //
    // 【模式B】不含 authinfo → 异步完整流程（获取authinfo + 刷脸 + 调乐刷支付），
    //   立即返回 started=true，结果通过 /payResult 查询
    // =========================================================
    private Response handleFacepay(IHTTPSession session) throws Exception {
        JsonObject body = parseBody(session);

        // 参数校验
        if (!body.has("out_trade_no")) return jsonResponse(ApiResponse.fail(-10, "缺少 out_trade_no"));
        if (!body.has("total_fee"))    return jsonResponse(ApiResponse.fail(-11, "缺少 total_fee"));

        String outTradeNo = body.get("out_trade_no").getAsString();
        int totalFee      = body.get("total_fee").getAsInt();
        String bodyDesc   = body.has("body")     ? body.get("body").getAsString()     : "刷脸支付";
        String storeId    = body.has("store_id") ? body.get("store_id").getAsString() : AppConfig.STORE_ID;
        String deviceId   = body.has("device_id")? body.get("device_id").getAsString(): AppConfig.DEVICE_ID;

        // =====================================================
        // 【模式A】有 authinfo → 直接走刷脸获取 face_code
        // 只管刷脸，返回 face_code 给 Delphi
        // =====================================================
        if (body.has("authinfo") && !body.get("authinfo").getAsString().isEmpty()) {
            String authinfo = body.get("authinfo").getAsString();
            Log.i(TAG, "【模式A】收到authinfo，直接刷脸获取face_code，订单=" + outTradeNo);

            final CountDownLatch faceLatch = new CountDownLatch(1);
            final String[] faceCodeA = {null};
            final String[] openidA   = {null};
            final String[] faceErrA  = {null};

            // On success only the face code is returned and no pay status is stored, so /payResult
            // does not track a mode A order.
            faceService.getFaceCode(authinfo, outTradeNo, totalFee, storeId,
                new WechatFaceService.FaceCodeCallback() {
                    @Override public void onSuccess(String fc, String oid) {
                        faceCodeA[0] = fc; openidA[0] = oid;
                        faceLatch.countDown();
                    }
                    @Override public void onFail(String msg) {
                        faceErrA[0] = msg; faceLatch.countDown();
                    }
                });

            faceLatch.await(60, TimeUnit.SECONDS);

            if (faceCodeA[0] != null && !faceCodeA[0].isEmpty()) {
                // 刷脸成功，直接返回 face_code
                Map<String, Object> data = new HashMap<>();
                data.put("face_code",   faceCodeA[0]);
                data.put("openid",      openidA[0] != null ? openidA[0] : "");
                data.put("out_trade_no", outTradeNo);
                Log.i(TAG, "【模式A】刷脸成功，face_code已返回给Delphi");
                return jsonResponse(ApiResponse.success("刷脸成功", data));
            } else {
                // 刷脸失败
                String err = faceErrA[0] != null ? faceErrA[0] : "人脸识别超时";
                // On failure the service is told the payment did not succeed for this order before
                // the error is returned.
                faceService.updatePayResult(false, outTradeNo);
                Log.e(TAG, "【模式A】刷脸失败: " + err);
                return jsonResponse(ApiResponse.fail(-30, "人脸识别失败: " + err));
            }
        }

        // =====================================================
        // 【模式B】无 authinfo → 完整流程（获取authinfo → 刷脸 → 调乐刷支付）
        // =====================================================
        Log.i(TAG, "【模式B】完整支付流程，订单=" + outTradeNo + " 金额=" + totalFee + "分");

        // 设置初始状态
        WechatFaceService.PayStatus paying = new WechatFaceService.PayStatus();
        paying.state = WechatFaceService.PayState.PAYING;
        faceService.setPayStatus(outTradeNo, paying);

        // 异步执行完整B流程，立即返回 started=true，支付结果靠 /payResult 轮询
        new Thread(() -> {
            // Step B-1: 获取 authinfo（独立线程不阻塞本请求）
            final CountDownLatch authinfoLatch = new CountDownLatch(1);
            final String[] authinfoBuf = {null};
            final String[] authinfoErr = {null};
            // Store name always comes from AppConfig.STORE_NAME as read when the thread runs; the
            // request offers no override here.
            faceService.getAuthInfo(deviceId, storeId, AppConfig.STORE_NAME,
                new WechatFaceService.AuthInfoCallback() {
                    @Override public void onSuccess(String ai) { authinfoBuf[0] = ai; authinfoLatch.countDown(); }
                    @Override public void onFail(String msg)   { authinfoErr[0] = msg; authinfoLatch.countDown(); }
                });
            // A timeout or interrupt leaves authinfoBuf null, which is recorded as FAILED with
            // "超时" when no callback error exists.
            try { authinfoLatch.await(20, TimeUnit.SECONDS); } catch (Exception ignored) {}

            if (authinfoBuf[0] == null) {
                WechatFaceService.PayStatus ps = new WechatFaceService.PayStatus();
                ps.state  = WechatFaceService.PayState.FAILED;
                ps.errMsg = "获取authinfo失败: " + (authinfoErr[0] != null ? authinfoErr[0] : "超时");
                faceService.setPayStatus(outTradeNo, ps);
                Log.e(TAG, "authinfo失败: " + ps.errMsg); return;
            }

            // Step B-2: 拉起刷脸界面，等待用户扫脸
            final CountDownLatch faceCodeLatch = new CountDownLatch(1);
            final String[] faceCodeBuf = {null};
            final String[] openidBuf   = {null};
            final String[] faceErrBuf  = {null};
            faceService.getFaceCode(authinfoBuf[0], outTradeNo, totalFee, storeId,
                new WechatFaceService.FaceCodeCallback() {
                    @Override public void onSuccess(String fc, String oid) { faceCodeBuf[0] = fc; openidBuf[0] = oid; faceCodeLatch.countDown(); }
                    @Override public void onFail(String msg)               { faceErrBuf[0] = msg; faceCodeLatch.countDown(); }
                });
            try { faceCodeLatch.await(60, TimeUnit.SECONDS); } catch (Exception ignored) {}

            // Only null is treated as failure here, so an empty face code would still be passed on
            // to the payment call.
            if (faceCodeBuf[0] == null) {
                String err = faceErrBuf[0] != null ? faceErrBuf[0] : "人脸识别超时";
                WechatFaceService.PayStatus ps = new WechatFaceService.PayStatus();
                ps.state = WechatFaceService.PayState.FAILED; ps.errMsg = "人脸识别失败: " + err;
                faceService.setPayStatus(outTradeNo, ps);
                faceService.updatePayResult(false, outTradeNo);
                Log.e(TAG, "刷脸失败: " + err); return;
            }

            // Step B-3: 调乐刷支付接口
            try {
                // A missing ret_code defaults to FAIL; "INPAY" means the payment is still in
                // progress and triggers polling for the final state.
                JsonObject payData = LeShuaApi.facepay(faceCodeBuf[0], outTradeNo, totalFee, bodyDesc);
                String retCode = getStr(payData, "ret_code", "FAIL");
                if ("INPAY".equals(retCode)) {
                    Log.i(TAG, "支付中，开始轮询...");
                    payData = pollUntilComplete(outTradeNo);
                    retCode = getStr(payData, "ret_code", "FAIL");
                }
                // Only an exact "SUCCESS" is success; pay_way defaults to "WXZF" and
                // transaction_id to an empty string when absent.
                if ("SUCCESS".equals(retCode)) {
                    String transId = getStr(payData, "transaction_id", "");
                    String payWay   = getStr(payData, "pay_way", "WXZF");
                    WechatFaceService.PayStatus ps = new WechatFaceService.PayStatus();
                    ps.state = WechatFaceService.PayState.SUCCESS;
                    ps.payWay = payWay; ps.orderId = transId; ps.amount = totalFee;
                    faceService.setPayStatus(outTradeNo, ps);
                    faceService.updatePayResult(true, outTradeNo);
                    Log.i(TAG, "支付成功: " + outTradeNo + " transId=" + transId);
                } else {
                    // Message preference is ret_msg, then err_msg, then "支付失败"; for example
                    // {"ret_code":"FAIL","err_msg":"x"} records "x".
                    String errMsg = getStr(payData, "ret_msg", getStr(payData, "err_msg", "支付失败"));
                    WechatFaceService.PayStatus ps = new WechatFaceService.PayStatus();
                    ps.state = WechatFaceService.PayState.FAILED; ps.errMsg = errMsg;
                    faceService.setPayStatus(outTradeNo, ps);
                    faceService.updatePayResult(false, outTradeNo);
                    Log.w(TAG, "支付失败: " + errMsg);
                }
            } catch (Exception e) {
                WechatFaceService.PayStatus ps = new WechatFaceService.PayStatus();
                ps.state = WechatFaceService.PayState.FAILED; ps.errMsg = "支付异常: " + e.getMessage();
                faceService.setPayStatus(outTradeNo, ps);
                faceService.updatePayResult(false, outTradeNo);
                Log.e(TAG, "支付异常", e);
            }
        }, "facepay-" + outTradeNo).start();

        // 立即返回已启动信号，支付结果靠 Delphi 轮询 /payResult
        Map<String, Object> startedData = new HashMap<>();
        startedData.put("out_trade_no", outTradeNo);
        startedData.put("started", true);
        return jsonResponse(ApiResponse.success("刷脸支付已启动", startedData));
    }

    // =========================================================
    // POST /clearCache
    // 清除 authinfo 缓存（强制重新获取）
    // =========================================================
    private Response handleClearCache(IHTTPSession session) throws Exception {
        JsonObject body = parseBody(session);
        // A non-empty device_id evicts just that entry; a missing or empty one clears every cached
        // authinfo.
        if (body.has("device_id") && !body.get("device_id").getAsString().isEmpty()) {
            String deviceId = body.get("device_id").getAsString();
            AuthInfoCache.getInstance().evict(deviceId);
            return jsonResponse(ApiResponse.success("已清除设备缓存: " + deviceId));
        } else {
            AuthInfoCache.getInstance().clear();
            return jsonResponse(ApiResponse.success("已清除全部缓存"));
        }
    }

    // =========================================================
    // 内部工具方法
    // =========================================================

    /**
     * 轮询查询订单直到成功或失败
     * 最多轮询 60 秒（每5秒一次）
     */
    private JsonObject pollUntilComplete(String outTradeNo) {
        // Each of the 12 tries sleeps 5000 ms before querying, so the first query comes after 5 s
        // and sleeping alone totals 60 s.
        int maxTries = 12;
        int interval = 5000;

        for (int i = 0; i < maxTries; i++) {
            try {
                Thread.sleep(interval);
                JsonObject data = LeShuaApi.query(outTradeNo);
                // A reply without ret_code defaults to INPAY and keeps polling, so only an
                // explicit final code ends the loop early.
                String retCode = getStr(data, "ret_code", "INPAY");
                Log.i(TAG, "查询订单[" + (i + 1) + "]: " + outTradeNo + " → " + retCode);
                if (!"INPAY".equals(retCode)) {
                    return data;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                Log.e(TAG, "查询订单异常: " + e.getMessage());
            }
        }

        // 超时，撤单
        JsonObject fail = new JsonObject();
        // The caller sees ret_code FAIL with this message and records the order as FAILED; errors
        // from the cancel call are ignored.
        fail.addProperty("ret_code", "FAIL");
        fail.addProperty("ret_msg", "支付超时，已撤单");
        try {
            LeShuaApi.cancel(outTradeNo);
        } catch (Exception ignored) {}

        return fail;
    }

    /**
     * 解析请求体JSON
     * 兼容两种格式：
     *   1. Content-Type: application/json → 解析请求体
     *   2. 其他 → 解析表单/查询参数
     */
    private JsonObject parseBody(IHTTPSession session) throws Exception {
        Map<String, String> headers = session.getHeaders();
        // NanoHTTPD stores header names in lower case, which is why the lookup uses
        // "content-type".
        String contentType = headers.get("content-type");
        Method method = session.getMethod();

        Log.i(TAG, "[parseBody] Method=" + method + ", Content-Type=" + contentType);

        // 方式1：尝试 JSON body（Content-Type: application/json）
        if (contentType != null && contentType.contains("application/json")) {
            try {
                Map<String, String> files = new HashMap<>();
                // For a POST, NanoHTTPD puts the raw body text into the map under "postData"
                // instead of into the parameters.
                session.parseBody(files);
                String body = files.get("postData");
                Log.i(TAG, "[parseBody] 收到JSON body长度=" + (body != null ? body.length() : 0)
                        + ", 前200字符=" + (body != null && body.length() > 200 ? body.substring(0, 200) + "..." : body));
                // A blank JSON body does not return here; it falls through to the form and query
                // parameter path.
                if (body != null && !body.trim().isEmpty()) {
                    // A body that is valid JSON but not an object, such as "[1]", throws here and
                    // is reported as a parse failure.
                    return JsonParser.parseString(body).getAsJsonObject();
                }
            } catch (Exception e) {
                Log.e(TAG, "[parseBody] 解析JSON body失败: " + e.getMessage(), e);
                // Only the message is kept; serve turns this into a -500 response.
                throw new Exception("解析JSON请求体失败: " + e.getMessage());
            }
        }

        // 方式2：解析表单参数（兼容 Content-Type: application/x-www-form-urlencoded）
        // POST 的表单字段只有在 parseBody 之后才进入 getParms()
        if (method == Method.POST) session.parseBody(new HashMap<>());
        // getParms also holds query string parameters, so fields can arrive in the URL as well as
        // in a form body.
        Map<String, String> params = session.getParms();
        if (params != null && !params.isEmpty()) {
            Log.i(TAG, "[parseBody] 使用表单参数方式读取，参数数量=" + params.size());
            JsonObject json = new JsonObject();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Every value is stored as a JSON string; handlers' getAsInt still parses numeric
                // strings such as "100".
                json.addProperty(entry.getKey(), entry.getValue());
            }
            return json;
        }

        // 无请求体，返回空对象
        Log.w(TAG, "[parseBody] 未读取到请求体，返回空对象");
        // With an empty object every has() check fails, so handlers fall back to defaults or
        // report missing fields.
        return new JsonObject();
    }

    /**
     * 构建 JSON 响应
     */
    private Response jsonResponse(Object obj) {
        String json = gson.toJson(obj);
        // Every response uses HTTP 200 and a UTF-8 JSON body; errors live only in the ApiResponse
        // code and message.
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", json);
    }

    /**
     * 安全获取 JsonObject 字段字符串
     */
    private String getStr(JsonObject obj, String key, String def) {
        // Returns the default for a null object, a missing key or a JSON null; for example
        // getStr({"ret_code":null}, "ret_code", "FAIL") gives "FAIL".
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return def;
        return obj.get(key).getAsString();
    }
}
