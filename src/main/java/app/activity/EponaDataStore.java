/*
 * Holds two thread-safe maps from string keys to arbitrary values, named primary and secondary.
 */
package app.activity;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Custom data store for Epona
 */
public class EponaDataStore implements com.heytap.epona.b_2 {
    private final ConcurrentHashMap<String, Object> primaryStore = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Object> secondaryStore = new ConcurrentHashMap<>();
}
