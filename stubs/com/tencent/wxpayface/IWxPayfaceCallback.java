/*
 * 替身：微信刷脸设备 SDK（com.tencent.wxpayface）的回调类型。
 * 设备 SDK 不在任何仓库中提供，这里只保留应用用到的 response 方法。
 */
package com.tencent.wxpayface;

import android.os.RemoteException;

import java.util.Map;

public interface IWxPayfaceCallback {
    void response(Map info) throws RemoteException;
}
