/*
 * 替身：微信刷脸设备 SDK（com.tencent.wxpayface.WxPayFace）。
 * 真实 SDK 驱动刷脸设备上的摄像头进程，这里不重建设备，只让应用代码能运行：
 * 初始化后可取 rawdata、以 authinfo 换取 face_code，未初始化或释放后返回错误，和设备一致。
 * 所有结果通过回调同步返回，键名与应用读取的一致（return_code / return_msg / rawdata / face_code / openid）。
 */
package com.tencent.wxpayface;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WxPayFace {

    private static final String TAG = "WxPayFace(替身)";
    private static final WxPayFace instance = new WxPayFace();

    private volatile boolean initialized = false;
    // 替身设备前的"用户"，每次刷脸都是同一个人
    private final String openid = "stub_openid_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    public static WxPayFace getInstance() {
        return instance;
    }

    /**
     * In this stub, context and params are ignored and init succeeds at once, whereas the device
     * SDK must reach the face service on the device.
     */
    public void initWxpayface(Context context, Map params, IWxPayfaceCallback callback) {
        initialized = true;
        Log.i(TAG, "initWxpayface 成功");
        answer(callback, success());
    }

    public void getWxpayfaceRawdata(IWxPayfaceCallback callback) {
        if (!initialized) { answer(callback, notInitialized()); return; }
        Map<String, String> info = success();
        info.put("rawdata", "rawdata_" + UUID.randomUUID().toString().replace("-", ""));
        answer(callback, info);
    }

    /**
     * Any non-empty authinfo gets a random face_code and the same openid at once, whereas the
     * device SDK first shows its face-recognition screen and answers only after the user is
     * recognized or cancels.
     */
    public void getWxpayfaceCode(Map params, IWxPayfaceCallback callback) {
        if (!initialized) { answer(callback, notInitialized()); return; }
        Object authinfo = params.get("authinfo");
        if (authinfo == null || authinfo.toString().isEmpty()) {
            answer(callback, fail("ERR_PARAMS", "authinfo 为空"));
            return;
        }
        Map<String, String> info = success();
        info.put("face_code", "FC" + UUID.randomUUID().toString().replace("-", ""));
        info.put("openid", openid);
        answer(callback, info);
    }

    public void updateWxpayfacePayResult(Map params, IWxPayfaceCallback callback) {
        if (!initialized) { answer(callback, notInitialized()); return; }
        Log.i(TAG, "支付结果: out_trade_no=" + params.get("out_trade_no") + " pay_succ=" + params.get("pay_succ"));
        answer(callback, success());
    }

    public void releaseWxpayface(Context context) {
        initialized = false;
        Log.i(TAG, "releaseWxpayface");
    }

    // ===== 内部工具 =====

    private static Map<String, String> success() {
        Map<String, String> info = new HashMap<>();
        info.put("return_code", "SUCCESS");
        info.put("return_msg", "");
        return info;
    }

    private static Map<String, String> notInitialized() {
        return fail("ERR_NOT_INIT", "SDK未初始化");
    }

    private static Map<String, String> fail(String code, String msg) {
        Map<String, String> info = new HashMap<>();
        info.put("return_code", code);
        info.put("return_msg", msg);
        return info;
    }

    private static void answer(IWxPayfaceCallback callback, Map<String, String> info) {
        try {
            callback.response(info);
        } catch (RemoteException e) {
            Log.w(TAG, "回调异常: " + e.getMessage());
        }
    }
}
