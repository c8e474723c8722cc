package config;

/**
 * Settings of app.security.SignatureCache.
 */
public final class CacheConfig {
    /** Most entries the signature cache keeps; the least recently used go first. */
    public static final int maxSize = 64;

    private CacheConfig() {
    }
}
