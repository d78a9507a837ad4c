/*
 * Drives a ClassCache with a counting load hook and a proxy debugger, then checks both how often
 * the hook ran and the exact order of debugger events. JUnit builds a new instance for each test,
 * so loads and events start empty every time.
 */
package com.torrotix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ClassCacheTest {
    private int loads;
    /** Finds only String, and counts its calls. */
    private final ClassCache.LoadHook hook = name -> {
        // Every call is counted, whether it finds the class or throws.
        loads++;
        if (name.equals("java.lang.String")) {
            return String.class;
        }
        throw new ClassNotFoundException(name);
    };

    private final List<String> events = new ArrayList<String>();
    /** Records each event as "method className"; setCache as "setCache cache". */
    private final ClassCacheDebugger debugger = (ClassCacheDebugger) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { ClassCacheDebugger.class }, (proxy, method, args) -> {
            // Every debugger method takes one argument, so args[0] is always present; the cache is
            // recorded as "cache" so the expected list does not depend on its string form.
            events.add(method.getName() + " " + (args[0] instanceof ClassCache ? "cache" : args[0]));
            return null;
        });

    private void assertNotFound(ClassCache cache, String name) {
        try {
            cache.get(name, hook);
            fail(name + " found");
        }
        catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void cachesFoundAndMissingClassesButNotTasks() throws Exception {
        // The expected events begin with setCache, so the constructor is expected to hand itself
        // to the debugger.
        final ClassCache cache = new ClassCache(16, 1, debugger);

        assertSame(String.class, cache.get("java.lang.String", hook));
        assertSame(String.class, cache.get("java.lang.String", hook));
        // The second lookup is a hit and does not call the hook, so loads stays at 1.
        assertEquals(1, loads);
        assertNotFound(cache, "com.example.Missing");
        assertNotFound(cache, "com.example.Missing");
        // A missing class is cached as negative: the second lookup throws without a load, giving
        // 2.
        assertEquals(2, loads);
        assertNotFound(cache, "com.torrotix.ds.web.tasks.Task");
        assertNotFound(cache, "com.torrotix.ds.web.tasks.Task");
        // Names under the tasks package reach the hook on every lookup, giving 4, and raise only
        // registerUncacheable, with no miss or hit.
        assertEquals(4, loads);

        assertEquals(Arrays.asList("setCache cache",
            "registerCacheMiss java.lang.String", "registerCachePositive java.lang.String", "registerCacheHit java.lang.String",
            "registerCacheMiss com.example.Missing", "registerCacheNegative com.example.Missing", "registerCacheHit com.example.Missing",
            "registerUncacheable com.torrotix.ds.web.tasks.Task", "registerUncacheable com.torrotix.ds.web.tasks.Task"), events);
    }

    @Test
    public void rejectsGuidNamesWithoutLoading() {
        final ClassCache cache = new ClassCache(16, 1, debugger);

        assertNotFound(cache, "com.example.Proxy$0123abcd-0123-4567-89ab-0123456789AB");
        // A name ending in a GUID-shaped part is refused before the hook runs, so loads stays 0.
        assertEquals(0, loads);
        // A dash alone is not enough to be refused: this name is loaded once and cached as
        // negative.
        assertNotFound(cache, "com.example.not-a-guid");
        assertEquals(1, loads);
        assertEquals(Arrays.asList("setCache cache", "registerInvalidName com.example.Proxy$0123abcd-0123-4567-89ab-0123456789AB",
            "registerCacheMiss com.example.not-a-guid", "registerCacheNegative com.example.not-a-guid"), events);
    }
}
