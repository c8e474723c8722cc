package cache;

import android.os.SystemClock;

/**
 * One caller checked by app.security.SignatureCache: the digest of its signing certificate, the
 * signature it presented, and when the entry stops counting.
 */
public class CacheEntry {
    /** How long an entry counts after it was last stored. */
    public static final long TIME_TO_LIVE_MS = 5 * 60 * 1000L;

    private final String digest;
    private String signature;
    private long lastAccess;
    private long expiresAt;

    public CacheEntry(String digest) {
        this.digest = digest;
    }

    public String getDigest() {
        return digest;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void markAccessed() {
        lastAccess = SystemClock.elapsedRealtime();
    }

    public void refreshExpiry() {
        expiresAt = SystemClock.elapsedRealtime() + TIME_TO_LIVE_MS;
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() >= expiresAt;
    }
}
