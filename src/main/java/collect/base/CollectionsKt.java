package collect.base;

import java.util.Map;

import core.Pair;

/**
 * Static facade. Every method only forwards to MapBuilders or MapUtils and returns raw, unchecked
 * Map types.
 */
public final class CollectionsKt extends MapsKtBase {
    public static int mapCapacity(int expectedSize) {
        return MapUtils.mapCapacity(expectedSize);
    }

    public static Map emptyMap() {
        return MapBuilders.emptyMap();
    }

    public static Map mapOf(Pair... pairs) {
        return MapBuilders.mapOf(pairs);
    }

    public static Map toMap(Iterable iterable) {
        return MapBuilders.toMap(iterable);
    }

    public static Map toMapCopy(Map map) {
        return MapBuilders.toMapCopy(map);
    }

    public static Map optimizeReadOnlyMap(Map map) {
        return MapBuilders.optimizeReadOnlyMap(map);
    }
}
