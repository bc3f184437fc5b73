/*
 * Wraps the WxPayFace SDK in a process-wide singleton and adds an in-memory payment status table.
 * init(context) must run first, because the wake-up step in initSDK and the release call both use
 * the stored application context. initSDK wakes the face process, waits 5 s, then calls
 * initWxpayface with a few retries. getAuthInfo checks AuthInfoCache and, on a miss, gets rawdata
 * from the SDK and calls LeShuaApi on a worker thread. The resulting authinfo feeds getFaceCode,
 * and updatePayResult reports the outcome. The async methods answer through the callback
 * interfaces. The blocking overloads wait on a lock until the SDK callback arrives or a timeout
 * passes.
 */
package com.miletix.app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.miletix.app.model.AppConfig;
import com.miletix.app.network.LeShuaApi;
import com.miletix.app.util.AuthInfoCache;
import com.tencent.wxpayface.IWxPayfaceCallback;
import com.tencent.wxpayface.WxPayFace;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 微信刷脸SDK业务封装
 *
 * 支付流程：
 * 1. WxPayFace.getWxpayfaceRawdata() 获取 rawdata
 * 2. LeShuaApi.getAuthInfo() 拿到 authinfo 后缓存（7000秒）
 * 3. WxPayFace.getWxpayfaceCode() 拉起刷脸界面，获取face_code
 * 4. 调用乐刷支付接口完成支付
 * 5. WxPayFace.updateWxpayfacePayResult() 更新支付结果（成功传"Y"，失败传"N"）
 */
public class WechatFaceService {

    private static final String TAG = "WechatFaceService";

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static WechatFaceService instance;
    /**
     * Stays null until init is called.
     */
    private Context appContext;
    /**
     * Set to true only in the SUCCESS branch of the initWxpayface response and cleared in release.
     */
    private boolean sdkInitialized = false;

    // 支付交易状态缓存（orderId → PayStatus），由 setPayStatus() 写入，getPayStatus() 查询
    private final Map<String, PayStatus> payStatusMap = new ConcurrentHashMap<>();

    private WechatFaceService() {}

    /**
     * 写入支付状态
     */
    public void setPayStatus(String orderId, PayStatus status) {
        // 清理超过10分钟的旧记录
        long now = System.currentTimeMillis();
        // Old entries are removed only when a status is written, and age counts from each
        // PayStatus's createdAt. For example, an entry created at t is dropped by any write after
        // t + 600000 ms.
        payStatusMap.entrySet().removeIf(e -> now - e.getValue().createdAt > 10 * 60 * 1000L);
        // A later write for the same orderId replaces the earlier status object.
        payStatusMap.put(orderId, status);
    }

    /**
     * 查询支付状态
     * @param orderId 订单号
     * @return PayStatus，若不存在返回 UNKNOWN
     */
    public PayStatus getPayStatus(String orderId) {
        // Returns the stored object itself, so a caller that changes it also changes the map
        // entry. Reads never check age, so an expired entry stays visible until the next write
        // prunes it.
        PayStatus s = payStatusMap.get(orderId);
        if (s == null) {
            // On a miss a fresh UNKNOWN status is built and returned, but it is not stored.
            s = new PayStatus();
            s.state = PayState.UNKNOWN;
        }
        return s;
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls still produce a
     * single instance.
     */
    public static WechatFaceService getInstance() {
        if (instance == null) {
            synchronized (WechatFaceService.class) {
                if (instance == null) {
                    instance = new WechatFaceService();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化（在Activity/Service的onCreate中调用）
     */
    public void init(Context context) {
        // The application context is kept, not the caller's activity or service context, so the
        // singleton does not hold on to a component that may be destroyed.
        this.appContext = context.getApplicationContext();
    }

    /**
     * 初始化微信刷脸SDK（已初始化则直接回调成功）
     */
    public void initSDK(InitCallback callback) {
        // When already initialized, success is reported at once on the caller's thread and no SDK
        // call is made.
        if (sdkInitialized) {
            Log.i(TAG, "SDK已初始化，跳过");
            callback.onSuccess();
            return;
        }
        wakeUpWxpayfaceAndInit(callback);
    }

    /**
     * 先发送广播并启动服务唤醒微信刷脸进程，再延迟5秒调用initWxpayface
     */
    private void wakeUpWxpayfaceAndInit(InitCallback callback) {
        // 第一步：发送广播唤醒刷脸进程
        try {
            Log.i(TAG, "唤醒微信刷脸进程...");
            Intent wakeIntent = new Intent("com.tencent.faceservice");
            // setPackage limits the broadcast to the face-pay package, and
            // FLAG_INCLUDE_STOPPED_PACKAGES lets it reach that package even when it is in the
            // stopped state.
            wakeIntent.setPackage("com.tencent.wxpayface");
            wakeIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            appContext.sendBroadcast(wakeIntent);
            // 同时尝试启动刷脸服务
            Intent serviceIntent = new Intent();
            // An explicit component, so only that one service class is started.
            serviceIntent.setComponent(new ComponentName(
                    "com.tencent.wxpayface", "com.tencent.wxpayface.connection.FaceConnectService"));
            serviceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            appContext.startService(serviceIntent);
        } catch (Exception e) {
            // Any failure to wake the process is only logged, because the delayed init below still
            // runs either way.
            Log.w(TAG, "唤醒广播发送失败（忽略）: " + e.getMessage());
        }

        // 第二步：延迟5秒后再调用initWxpayface（给刷脸进程启动时间）
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            doInitSDK(callback);
        }, 5000);
    }

    /**
     * 实际调用 initWxpayface 初始化SDK（最多重试3次）
     */
    private void doInitSDK(InitCallback callback) {
        // A budget of 3 retries allows up to 4 initWxpayface calls in total.
        doInitSDKWithRetry(callback, 3);
    }

    private void doInitSDKWithRetry(InitCallback callback, int remainingRetries) {
        Map<String, String> params = new HashMap<>();
        Log.i(TAG, "调用 initWxpayface（剩余重试次数=" + remainingRetries + ")...");

        WxPayFace.getInstance().initWxpayface(appContext, params, new IWxPayfaceCallback() {
            @Override
            public void response(Map info) throws RemoteException {
                String returnCode = (String) info.get("return_code");
                // An absent return_msg becomes "", so the contains checks and the isEmpty fallback
                // below work on a string even when the SDK sends only a code.
                String returnMsg  = info.containsKey("return_msg") ? (String) info.get("return_msg") : "";

                if ("SUCCESS".equals(returnCode)) {
                    sdkInitialized = true;
                    Log.i(TAG, "SDK 初始化成功");
                    callback.onSuccess();
                } else {
                    Log.e(TAG, "SDK 初始化失败: [" + returnCode + "] " + returnMsg);
                    // ERR_INSTALLING = 微信刷脸正在安装初始化，5秒后重试
                    boolean isInstalling = returnMsg.contains("安装")
                            || returnMsg.contains("INSTALLING")
                            || "ERR_INSTALLLING".equalsIgnoreCase(returnCode)
                            || "ERR_INSTALLING".equalsIgnoreCase(returnCode);
                    // Only install-related failures are retried, each after 5000 ms. The budget
                    // runs 3, 2, 1, 0, and a failure at 0 goes to onFail, so the last attempt
                    // starts about 20 s after the first.
                    if (isInstalling && remainingRetries > 0) {
                        Log.w(TAG, "微信刷脸正在安装初始化，5秒后重试...");
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            doInitSDKWithRetry(callback, remainingRetries - 1);
                        }, 5000);
                    } else {
                        // The message is preferred, and the code is used only when the message is
                        // empty.
                        callback.onFail(returnMsg.isEmpty() ? returnCode : returnMsg);
                    }
                }
            }
        });
    }

    /**
     * 获取 rawdata（获取 authinfo 的第一步）
     */
    public void getRawdata(RawdataCallback callback) {
        WxPayFace.getInstance().getWxpayfaceRawdata(new IWxPayfaceCallback() {
            @Override
            public void response(Map info) throws RemoteException {
                String returnCode = (String) info.get("return_code");
                if ("SUCCESS".equals(returnCode)) {
                    // A SUCCESS response with no rawdata still goes to onSuccess, with null.
                    String rawdata = (String) info.get("rawdata");
                    Log.i(TAG, "获取 rawdata 成功，长度: " + (rawdata != null ? rawdata.length() : 0));
                    callback.onSuccess(rawdata);
                } else {
                    // Falls back to a fixed message when the SDK gives no return_msg.
                    String msg = info.containsKey("return_msg") ? (String) info.get("return_msg") : "获取rawdata失败";
                    Log.e(TAG, "获取 rawdata 失败: " + msg);
                    callback.onFail(msg);
                }
            }
        });
    }

    /**
     * 获取 authinfo（完整流程：查缓存 → getRawdata → 乐刷API → 缓存）
     *
     * @param deviceId   设备号（缓存键）
     * @param storeId    门店编号
     * @param storeName  门店名称
     * @param callback   回调
     */
    public void getAuthInfo(String deviceId, String storeId, String storeName, AuthInfoCallback callback) {
        // 1. 先查缓存
        String cached = AuthInfoCache.getInstance().get(deviceId);
        // A cache hit skips both the SDK and the network, and the callback runs on the caller's
        // thread.
        if (cached != null) {
            Log.i(TAG, "authinfo 缓存命中，设备: " + deviceId);
            callback.onSuccess(cached);
            return;
        }

        // 2. 获取 rawdata
        getRawdata(new RawdataCallback() {
            @Override
            public void onSuccess(String rawdata) {
                // 3. 在后台线程中调用 乐刷API 获取 authinfo
                new Thread(() -> {
                    try {
                        // Runs on a new thread because it makes a network request, so both
                        // callback outcomes are delivered on that thread. Only a successful
                        // authinfo is cached, for 7000 s per deviceId; failures are not cached.
                        String authinfo = fetchAuthInfoFromLeShua(rawdata, deviceId, storeId, storeName);
                        // 缓存7000秒
                        AuthInfoCache.getInstance().put(deviceId, authinfo, AppConfig.AUTHINFO_CACHE_TTL);
                        callback.onSuccess(authinfo);
                    } catch (Exception e) {
                        Log.e(TAG, "获取authinfo异常", e);
                        // e.getMessage() may be null, and it is passed through unchanged.
                        callback.onFail(e.getMessage());
                    }
                }).start();
            }

            @Override
            public void onFail(String errMsg) {
                // The prefix lets callers tell a rawdata failure apart from a LeShuaApi failure.
                callback.onFail("获取rawdata失败: " + errMsg);
            }
        });
    }

    /**
     * 从乐刷API获取 authinfo（需配置乐刷商户号和签名密钥）
     */
    private String fetchAuthInfoFromLeShua(String rawdata, String deviceId, String storeId, String storeName) throws Exception {
        Log.i(TAG, "通过乐刷接口获取authinfo: merchant_id=" + AppConfig.LS_MER_NO
                + " device_id=" + deviceId);

        // 调用乐刷API（必须配置有效的商户号和密钥）
        if (AppConfig.LS_MER_NO.isEmpty()) {
            // The config checks run only after rawdata has already been fetched, so a missing
            // merchant number still uses one SDK rawdata call before failing.
            throw new Exception("乐刷商户号(mer_no)未配置，请检查facepay.ini [leshua] mer_no");
        }
        if (AppConfig.LS_SIGN_KEY.isEmpty()) {
            throw new Exception("乐刷签名密钥(sign_key)未配置，请检查facepay.ini [leshua] sign_key");
        }
        // Any exception from LeShuaApi propagates to getAuthInfo's worker thread, which turns it
        // into onFail.
        return LeShuaApi.getAuthInfo(rawdata, storeId, storeName, deviceId);
    }

    /**
     * 开始人脸识别（拉起刷脸界面）
     *
     * @param authinfo   微信授权信息
     * @param outTradeNo 订单号
     * @param totalFee   金额（分）
     * @param storeId    门店编号
     * @param callback   回调
     */
    public void getFaceCode(String authinfo, String outTradeNo, int totalFee,
                            String storeId, FaceCodeCallback callback) {
        Map<String, String> params = new HashMap<>();
        // appid / mch_id 传空字符串
        params.put("appid", "");
        // Account id fields are sent as empty strings on every call; only authinfo, store, order
        // and amount vary.
        params.put("mch_id", "");
        params.put("sub_appid", "");
        params.put("sub_mch_id", "");
        params.put("authinfo", authinfo);
        params.put("store_id", storeId);
        params.put("out_trade_no", outTradeNo);
        // The amount is in fen and sent as a decimal string, for example 1250 becomes "1250" for
        // 12.50.
        params.put("total_fee", String.valueOf(totalFee));
        params.put("face_authtype", "FACEPAY");
        params.put("face_code_type", "1");

        Log.i(TAG, "拉起刷脸界面，订单: " + outTradeNo + "，金额: " + totalFee + "分");

        WxPayFace.getInstance().getWxpayfaceCode(params, new IWxPayfaceCallback() {
            @Override
            public void response(Map info) throws RemoteException {
                String returnCode = (String) info.get("return_code");
                if ("SUCCESS".equals(returnCode)) {
                    String faceCode = (String) info.get("face_code");
                    // openid defaults to "" when the SDK leaves it out, so onSuccess never gets a
                    // missing key, though faceCode itself may still be null.
                    String openId = info.containsKey("openid") ? (String) info.get("openid") : "";
                    // Only the first 6 characters are logged, and Math.min keeps substring from
                    // throwing on a shorter code.
                    Log.i(TAG, "人脸识别成功，face_code 前6位: " +
                            (faceCode != null ? faceCode.substring(0, Math.min(6, faceCode.length())) : "null") + "...");
                    callback.onSuccess(faceCode, openId);
                } else {
                    String errCode = info.containsKey("err_code") ? (String) info.get("err_code") : "";
                    // Error text is chosen in order: return_msg, then err_code_des, then a fixed
                    // default.
                    String errMsg  = info.containsKey("return_msg") ? (String) info.get("return_msg")
                            : info.containsKey("err_code_des") ? (String) info.get("err_code_des") : "人脸识别失败";
                    Log.e(TAG, "人脸识别失败: [" + errCode + "] " + errMsg);
                    callback.onFail(errMsg);
                }
            }
        });
    }

    /**
     * 更新支付结果（异常时仅记录日志）
     *
     * @param success    true=支付成功，false=失败
     * @param outTradeNo 订单号
     */
    public void updatePayResult(boolean success, String outTradeNo) {
        // The try only covers exceptions thrown while the request is built and sent. The response
        // itself is just logged and never reaches the caller.
        try {
            Map<String, String> params = new HashMap<>();
            params.put("appid", "");
            params.put("mch_id", "");
            params.put("sub_appid", "");
            params.put("sub_mch_id", "");
            params.put("out_trade_no", outTradeNo);
            // The SDK receives "Y" for success and "N" for failure.
            params.put("pay_succ", success ? "Y" : "N");
            WxPayFace.getInstance().updateWxpayfacePayResult(params, new IWxPayfaceCallback() {
                @Override
                public void response(Map info) throws RemoteException {
                    Log.i(TAG, "updatePayResult 响应: " + info.get("return_code"));
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "updatePayResult 异常（可忽略）: " + e.getMessage());
        }
    }

    /**
     * 释放SDK资源
     */
    public void release() {
        try {
            // If releaseWxpayface throws, the next line is skipped and sdkInitialized stays true.
            WxPayFace.getInstance().releaseWxpayface(appContext);
            sdkInitialized = false;
            Log.i(TAG, "SDK 资源已释放");
        } catch (Exception e) {
            Log.w(TAG, "释放SDK资源时异常（可忽略）: " + e.getMessage());
        }
    }

    public boolean isSdkInitialized() {
        return sdkInitialized;
    }

    // ===== 支付状态缓存 =====

    /** 支付流程状态 */
    public enum PayState {
        PAYING,     // 支付进行中
        SUCCESS,    // 支付成功
        FAILED,     // 支付失败
        UNKNOWN     // 未知（订单不存在或已过期）
    }

    /** 支付状态信息 */
    public static class PayStatus {
        /**
         * Starts as UNKNOWN, so a status stored without setting state reads the same as a missing
         * order.
         */
        public PayState state     = PayState.UNKNOWN;
        public String   payWay    = "";   // 支付方式
        public String   orderId   = "";   // 订单号
        /**
         * Amount in fen, the same unit used for total_fee.
         */
        public int      amount    = 0;    // 金额（分）
        public String   errMsg    = "";   // 失败原因
        /**
         * Set when the object is constructed, and used as the age for the 10-minute pruning in
         * setPayStatus.
         */
        public long     createdAt = System.currentTimeMillis();
    }

    // ===== 回调接口 =====

    public interface InitCallback {
        /**
         * Each callback interface reports one outcome per request, through either onSuccess or
         * onFail.
         */
        void onSuccess();
        void onFail(String errMsg);
    }

    public interface RawdataCallback {
        void onSuccess(String rawdata);
        void onFail(String errMsg);
    }

    public interface AuthInfoCallback {
        void onSuccess(String authinfo);
        void onFail(String errMsg);
    }

    public interface FaceCodeCallback {
        void onSuccess(String faceCode, String openId);
        void onFail(String errMsg);
    }

    // ===== 同步方法 =====

    /**
     * 同步获取 rawdata（阻塞式，最长等待10秒）
     */
    public String getRawdata() throws Exception {
        // One-element arrays let the anonymous callback write results that the waiting thread then
        // reads.
        final String[] result = {null};
        final String[] error  = {null};
        final Object lock = new Object();

        WxPayFace.getInstance().getWxpayfaceRawdata(new IWxPayfaceCallback() {
            @Override
            public void response(Map info) throws RemoteException {
                // The callback writes and notifies while holding the lock, so the waiting thread
                // sees the values once it wakes.
                synchronized (lock) {
                    if ("SUCCESS".equals(info.get("return_code"))) {
                        result[0] = (String) info.get("rawdata");
                    } else {
                        error[0] = info.containsKey("return_msg") ? (String) info.get("return_msg") : "获取rawdata失败";
                    }
                    lock.notifyAll();
                }
            }
        });

        synchronized (lock) {
            // Checking before waiting covers a callback that finished before this thread took the
            // lock, which would otherwise leave a notify with no waiter.
            if (result[0] == null && error[0] == null) {
                // Waits only once, for at most 10000 ms, and then falls through to check the
                // results.
                lock.wait(10000);
            }
        }

        // A reported error takes priority, and an empty result after the wait is treated as a
        // timeout.
        if (error[0] != null) throw new Exception(error[0]);
        if (result[0] == null) throw new Exception("获取rawdata超时");
        return result[0];
    }

    /**
     * 同步获取 face_code（阻塞式，最长等待30秒）
     */
    public String getFaceCode(Context context, String authinfo, String outTradeNo, int totalFee, String body) throws Exception {
        final String[] result = {null};
        final String[] error  = {null};
        final Object lock = new Object();

        Map<String, String> params = new HashMap<>();
        // appid / mch_id 传空字符串
        params.put("appid", "");
        params.put("mch_id", "");
        params.put("sub_appid", "");
        params.put("sub_mch_id", "");
        params.put("authinfo", authinfo);
        // The store id comes from AppConfig here, unlike the async overload, and this variant also
        // sends a body field.
        params.put("store_id", AppConfig.STORE_ID);
        params.put("out_trade_no", outTradeNo);
        params.put("total_fee", String.valueOf(totalFee));
        params.put("body", body);
        params.put("face_authtype", "FACEPAY");
        params.put("face_code_type", "1");

        WxPayFace.getInstance().getWxpayfaceCode(params, new IWxPayfaceCallback() {
            @Override
            public void response(Map info) throws RemoteException {
                synchronized (lock) {
                    if ("SUCCESS".equals(info.get("return_code"))) {
                        result[0] = (String) info.get("face_code");
                    } else {
                        error[0] = info.containsKey("return_msg") ? (String) info.get("return_msg")
                                : (info.containsKey("err_code_des") ? (String) info.get("err_code_des") : "人脸识别失败");
                    }
                    lock.notifyAll();
                }
            }
        });

        synchronized (lock) {
            if (result[0] == null && error[0] == null) {
                // Waits once, for at most 30000 ms. A callback that arrives after that writes into
                // arrays nobody reads anymore.
                lock.wait(AppConfig.PAY_TIMEOUT_MS); // 人脸识别可能需要较长时间
            }
        }

        if (error[0] != null) throw new Exception(error[0]);
        // Both outcomes and the timeout reach the caller only as exceptions.
        if (result[0] == null) throw new Exception("人脸识别超时");
        return result[0];
    }
}
