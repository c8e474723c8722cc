/*
 * Lazily creates one instance per Singleton object with double-checked locking on a volatile
 * field. create runs inside synchronized(this) with the first caller's argument, and later
 * arguments are ignored once an instance exists.
 */
package com.jalrovik.utils;

public abstract class Singleton<T, P> {

    private volatile T mInstance;

    /**
     * 获取单例实例
     *
     * @return 单例实例
     */
    public final T getInstance(P p) {
        if (mInstance == null) {
            synchronized (this) {
                if (mInstance == null) {
                    mInstance = create(p);
                }
                return mInstance;
            }
        }
        return mInstance;
    }

    /**
     * 创建单例实例
     */
    protected abstract T create(P p);

}
