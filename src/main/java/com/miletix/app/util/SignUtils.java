/*
 * Produces the random nonce, the second-based timestamp and the MD5 signatures that requests to
 * both payment back ends carry. wxMD5Sign and leshuaMD5Sign both delegate to the same md5Sign, so
 * equal parameters and key give equal signatures. The nonce generator uses one shared
 * SecureRandom.
 */
package com.miletix.app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

/**
 * 签名工具
 *
 * MD5 签名规则（微信、乐刷相同）：
 *   1. 去掉值为空的参数，以及 sign、sign_type
 *   2. 按参数名 ASCII 升序排列，拼成 k1=v1&k2=v2...
 *   3. 末尾拼接 &key=密钥
 *   4. MD5，转大写十六进制
 */
public class SignUtils {

    /**
     * 62 characters, so each of the 32 nonce positions is drawn uniformly from 62 choices.
     */
    private static final String NONCE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /** 32 位随机字符串，每次调用都不同 */
    public static String generateNonceStr() {
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            sb.append(NONCE_CHARS.charAt(random.nextInt(NONCE_CHARS.length())));
        }
        return sb.toString();
    }

    /** 当前 Unix 时间戳（秒） */
    public static String currentTimestamp() {
        // Integer division truncates the milliseconds, so 1700000000999 ms becomes "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** 微信接口 MD5 签名 */
    public static String wxMD5Sign(Map<String, String> params, String key) {
        return md5Sign(params, key);
    }

    /** 乐刷接口 MD5 签名 */
    public static String leshuaMD5Sign(Map<String, String> params, String key) {
        return md5Sign(params, key);
    }

    // ===== 内部实现 =====

    private static String md5Sign(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        // TreeMap 按键的 ASCII 升序排列
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            // Null or empty values, sign and sign_type are dropped, so a response's own sign field
            // can be passed in when verifying it.
            if (v == null || v.isEmpty() || "sign".equals(k) || "sign_type".equals(k)) continue;
            sb.append(k).append('=').append(v).append('&');
        }
        // Each kept pair already ends with '&', so key= follows directly, and with no kept pairs
        // the input is just "key=" plus the key.
        sb.append("key=").append(key);
        return md5(sb.toString());
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02X formats a negative byte as its unsigned value, so every byte gives exactly
                // two uppercase hex digits, 32 characters in all.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Checked exceptions from the digest lookup are wrapped so that callers need no throws
            // clause.
            throw new RuntimeException("MD5 签名失败", e);
        }
    }
}
