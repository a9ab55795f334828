/*
 * Exercises ContextCacheService through put, get and the ComponentCallbacks2 memory callbacks. It
 * shows which entries stay after each trim level and after onLowMemory.
 */
package com.evtetec.diteccommon.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentCallbacks2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextCacheServiceTest {

    @Test
    public void growsWhenFullAndTrimsToLowMemorySize() {
        ContextCacheService cache = ContextCacheService.getInstance(RuntimeEnvironment.getApplication(),
                ContextCacheServiceTest.class, 2, 3, 1);

        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        // After three puts, both the first key and the last key can still be read.
        assertEquals(1, cache.get("a"));
        assertEquals(3, cache.get("c"));

        cache.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertEquals(2, cache.get("b"));

        // After RUNNING_LOW only "b" remains. It was read last (at the moderate trim step), while
        // "a" and "c" were read earlier.
        cache.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertNull(cache.get("a"));
        assertNull(cache.get("c"));
        assertEquals(2, cache.get("b"));

        cache.put("d", 4);
        // onLowMemory keeps "d", the most recently put entry, and drops "b".
        cache.onLowMemory();
        assertNull(cache.get("b"));
        assertEquals(4, cache.get("d"));
    }
}
