/*
 * Plain Gson data holder for an authinfo request: each field is read from and written to JSON
 * under the snake_case key named in its @SerializedName annotation, and the accessors only pass
 * values through.
 */
package com.miletix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * 微信获取authinfo请求
 */
public class AuthInfoRequest {

    /** rawdata: 刷脸SDK 返回的数据 */
    @SerializedName("rawdata")
    private String rawdata;

    @SerializedName("store_id")
    private String storeId;

    @SerializedName("store_name")
    private String storeName;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("attach")
    private String attach;

    /**
     * Accessors do no trimming or checks; any field never set stays null, and Gson leaves null
     * fields out of its JSON by default.
     */
    public String getRawdata() { return rawdata; }
    public void setRawdata(String rawdata) { this.rawdata = rawdata; }
    public String getStoreId() { return storeId; }
    public void setStoreId(String storeId) { this.storeId = storeId; }
    public String getStoreName() { return storeName; }
    public void setStoreName(String storeName) { this.storeName = storeName; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getAttach() { return attach; }
    public void setAttach(String attach) { this.attach = attach; }
}
