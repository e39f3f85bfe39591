/*
 * One test of CollectionsKt's map builders: mapOf keeps the pairs' order in toString, toMap of the
 * same pairs equals it, toMapCopy is not changed by later puts to its source, optimizeReadOnlyMap
 * refuses a put, and emptyMap has no entries.
 */
package collect.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;

import org.junit.Test;

/** collect.base: map builders on kotlin-stdlib. */
public class CollectionsKtTest {

    @Test
    public void mapBuildersKeepOrderAndReadOnlyMapsRefuseChanges() {
        Map prices = CollectionsKt.mapOf(new Pair("sms", 20), new Pair("lms", 40));   // the README's example
        assertEquals("{sms=20, lms=40}", prices.toString());
        assertEquals(prices, CollectionsKt.toMap(Arrays.asList(new Pair("sms", 20), new Pair("lms", 40))));
        Map one = new HashMap();
        one.put("mms", 100);
        Map copy = CollectionsKt.toMapCopy(one);
        one.put("mms", 0);
        assertEquals(100, copy.get("mms"));
        try {
            // Raw Map types let put compile; the refusal must come at run time as
            // UnsupportedOperationException.
            CollectionsKt.optimizeReadOnlyMap(copy).put("mms", 0);
            fail("a read-only map took a change");
        } catch (UnsupportedOperationException expected) {
        }
        assertEquals(0, CollectionsKt.emptyMap().size());
    }
}
