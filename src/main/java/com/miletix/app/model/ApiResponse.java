/*
 * Builds the uniform response that the HTTP API returns, with a numeric code, a message and an
 * optional data payload. All three success factories fix code at 0, while fail passes any
 * caller-given code through with null data.
 */
package com.miletix.app.model;

/**
 * HTTP 接口统一响应
 *
 * 由 FacePayHttpServer 用 Gson 序列化，格式：
 *   { "code": 0, "msg": "成功", "data": {...} }
 * code = 0 表示成功，其它为错误码（404、405、-1、-2、-10 ... -500）
 */
public class ApiResponse {

    private final int code;
    private final String msg;
    private final Object data;

    private ApiResponse(int code, String msg, Object data) {
        this.code = code;
        this.msg  = msg;
        this.data = data;
    }

    // ===== 成功 =====

    public static ApiResponse success(Object data) {
        return new ApiResponse(0, "成功", data);
    }

    /**
     * Calling success with a String argument picks this overload rather than success(Object), so
     * the text becomes msg and data stays null.
     */
    public static ApiResponse success(String msg) {
        return new ApiResponse(0, msg, null);
    }

    public static ApiResponse success(String msg, Object data) {
        return new ApiResponse(0, msg, data);
    }

    // ===== 失败 =====

    public static ApiResponse fail(int code, String msg) {
        return new ApiResponse(code, msg, null);
    }
}
