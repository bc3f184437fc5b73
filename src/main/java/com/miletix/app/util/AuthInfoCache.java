package com.miletix.app.util;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设备 authinfo 内存缓存
 *
 * 按设备 ID 缓存 authinfo，并带有过期时间。
 * 使用单例模式，应用内全局共享同一份缓存。
 */
public class AuthInfoCache {

    private static final String TAG = "AuthInfoCache";

    // 单例实例
    private static final AuthInfoCache instance = new AuthInfoCache();

    // 缓存存储：Key=设备ID, Value=CacheEntry
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    // 私有构造函数，防止外部实例化
    private AuthInfoCache() {
    }

    /**
     * 获取单例实例
     */
    public static AuthInfoCache getInstance() {
        return instance;
    }

    /**
     * 存入 authinfo 缓存
     *
     * @param deviceId  设备 ID（作为缓存 Key）
     * @param authinfo  要缓存的 authinfo
     * @param ttlSeconds 缓存有效期（秒）
     */
    public void put(String deviceId, String authinfo, int ttlSeconds) {
        // The long cast keeps ttlSeconds times 1000 from overflowing int. For example, a ttl of
        // 300 gives now plus 300000 ms. A zero or negative ttl stores an entry that expires at
        // once.
        long exptime = System.currentTimeMillis() + (long) ttlSeconds * 1000;
        // This replaces any earlier entry for the same device. ConcurrentHashMap throws
        // NullPointerException on a null deviceId or authinfo.
        cache.put(deviceId, new CacheEntry(authinfo, exptime));
        Log.i(TAG, "authinfo 已缓存，设备: " + deviceId + "，过期时间: " + exptime);
    }

    /**
     * 获取缓存的 authinfo
     *
     * @param deviceId 设备 ID
     * @return 缓存的 authinfo，如果不存在或已过期则返回 null
     */
    public String get(String deviceId) {
        CacheEntry entry = cache.get(deviceId);
        if (entry == null) {
            return null;
        }

        // 检查是否过期
        if (System.currentTimeMillis() > entry.expireAt) {
            // Expired entries are removed only when read. Entries that are never read stay in the
            // map. Only this expired entry is removed, not a fresh one put meanwhile.
            cache.remove(deviceId, entry);
            Log.i(TAG, "authinfo 缓存已过期，设备: " + deviceId);
            return null;
        }

        Log.i(TAG, "authinfo 命中缓存，设备: " + deviceId);
        return entry.authinfo;
    }

    /**
     * 主动删除指定设备缓存的 authinfo
     *
     * @param deviceId 设备 ID
     */
    public void evict(String deviceId) {
        cache.remove(deviceId);
        Log.i(TAG, "主动清除缓存，设备: " + deviceId);
    }

    /**
     * 清空全部缓存
     */
    public void clear() {
        cache.clear();
        Log.i(TAG, "全部authinfo缓存已清除");
    }

    /**
     * 获取当前缓存条数
     */
    public int size() {
        // The count includes expired entries that have not been read yet.
        return cache.size();
    }

    // ========== 内部类：缓存条目 ==========

    private static class CacheEntry {
        final String authinfo;
        final long expireAt;

        CacheEntry(String authinfo, long expireAt) {
            this.authinfo = authinfo;
            this.expireAt = expireAt;
        }
    }
}
