/*
 * Null-safe emptiness check: true for a null or empty list.
 */
package net.jalvovia;

import java.util.List;

public class CollectionUtils {
    public static <T> boolean isNullOrEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }
}
