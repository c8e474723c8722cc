/*
 * Keeps per-package cache entries in a size-bounded LRU map and checks a package name and
 * signature against them. Separately, it compares the hash of the "android" package signature with
 * expected values. store must run for a package before isValid can return true, since it refreshes
 * expiry, records the signature and inserts the entry. The system hash is fetched on first need
 * into the signature field, which hasValidSignature and matchesSignature share.
 */
package app.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.LruCache;

import config.CacheConfig;
import cache.CacheEntry;
import util.SignatureHashes;
import util.SignatureUtils;

/**
 * 签名认证器，认证签名，包名，防重放等
 */
public class SignatureCache {

    /**
     * Capacity comes from CacheConfig.maxSize; once full, LruCache evicts the least recently used
     * entry.
     */
    private final LruCache<String, CacheEntry> cache = new LruCache<String, CacheEntry>(CacheConfig.maxSize);
    private final Context context;
    private String signature;

    public SignatureCache(Context context) {
        this.context = context;
    }

    /**
     * 获取其中一个缓存实体
     */
    public CacheEntry getEntry(String token) {
        return cache.get(token);
    }

    /**
     * 防重放攻击时，简单校验包名和签名
     */
    public boolean isValid(String packageName, String signature2) {
        // The digest is computed before the lookup, so it runs even when the entry is missing or
        // expired.
        String newDigest = SignatureUtils.getSignatureDigest(context, packageName);
        CacheEntry entry = cache.get(packageName);
        // 缓存中没有该包名，或者缓存已过期
        if (entry == null || entry.isExpired()) {
            return false;
        }
        // 重新对比签名和签名摘要
        if (!TextUtils.equals(signature2, entry.getSignature())) {
            return false;
        }
        if (!TextUtils.equals(newDigest, entry.getDigest())) {
            return false;
        }
        return true;
    }

    /**
     * 判断系统签名是否为预置的证书指纹
     */
    public boolean hasValidSignature() {
        if (TextUtils.isEmpty(signature)) {
            signature = SignatureHashes.getHash(context, "android");
        }
        return TextUtils.equals(signature,
                "72:8E:6B:5E:6D:3F:AA:00:E2:DE:12:CC:46:4D:02:7B:FF:E2:DD:87:32:99:67:F7:20:28:F2:FD:13:C1:22:E9");
    }

    /**
     * 判断系统签名是否与给定的值相同
     */
    public boolean matchesSignature(String signature) {
        if (TextUtils.isEmpty(this.signature)) {
            this.signature = SignatureHashes.getHash(context, "android");
        }
        return TextUtils.equals(this.signature, signature);
    }

    /**
     * 储存缓存对象
     */
    public void store(String packageName, CacheEntry entry, String signature) {
        entry.markAccessed();
        entry.refreshExpiry();
        entry.setSignature(signature);
        cache.put(packageName, entry);
    }

}
