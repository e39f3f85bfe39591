/*
 * Gives Java callers static access to Kotlin map helpers under one class name.
 */
package collect.base;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Static facade. Every method only forwards to kotlin.collections.MapsKt and returns raw, unchecked
 * Map types.
 */
public final class CollectionsKt {
    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static Map emptyMap() {
        return MapsKt.emptyMap();
    }

    /**
     * On duplicate keys the last pair wins.
     */
    public static Map mapOf(Pair... pairs) {
        return MapsKt.mapOf(pairs);
    }

    /**
     * Expects an Iterable of Pair; later pairs overwrite earlier ones that have the same key.
     */
    public static Map toMap(Iterable iterable) {
        return MapsKt.toMap(iterable);
    }

    /**
     * Builds a new read-only map from the given map's entries.
     */
    public static Map toMapCopy(Map map) {
        return MapsKt.toMap(map);
    }

    public static Map optimizeReadOnlyMap(Map map) {
        return MapsKt.optimizeReadOnlyMap(map);
    }
}
