/*
 * Gson data holder for a face-payment order: each field maps to the snake_case JSON key in its
 * annotation, and the getters and setters store and return values unchanged.
 */
package com.miletix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * 刷脸支付请求
 */
public class FacePayRequest {

    /** 商户订单号 */
    @SerializedName("out_trade_no")
    private String outTradeNo;

    /** 支付金额（分） */
    @SerializedName("total_fee")
    private int totalFee;

    /** 商品描述 */
    @SerializedName("body")
    private String body;

    /** 门店ID */
    @SerializedName("store_id")
    private String storeId;

    /** 设备ID */
    @SerializedName("device_id")
    private String deviceId;

    /** 操作员ID */
    @SerializedName("operator_id")
    private String operatorId;

    /** 附加信息 */
    @SerializedName("attach")
    private String attach;

    public String getOutTradeNo() { return outTradeNo; }
    public void setOutTradeNo(String outTradeNo) { this.outTradeNo = outTradeNo; }
    /**
     * The amount is a whole number of the smallest currency unit, so 1250 means 12.50; as a
     * primitive int it reads as 0 when the JSON omits total_fee.
     */
    public int getTotalFee() { return totalFee; }
    public void setTotalFee(int totalFee) { this.totalFee = totalFee; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getStoreId() { return storeId; }
    public void setStoreId(String storeId) { this.storeId = storeId; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getOperatorId() { return operatorId; }
    public void setOperatorId(String operatorId) { this.operatorId = operatorId; }
    public String getAttach() { return attach; }
    public void setAttach(String attach) { this.attach = attach; }
}
