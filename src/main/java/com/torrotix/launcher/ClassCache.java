/*
 * Memoizes class lookups by name in a concurrent map and hands misses to a caller-supplied
 * LoadHook. A successful load is stored. A failed load is stored as a sentinel class, so later
 * lookups throw without calling the hook again, except for names under one package prefix. Names
 * holding a GUID-shaped substring are rejected before the hook runs. Each outcome is reported to
 * an optional debugger, which the constructor links back to this cache.
 */
package com.torrotix.launcher;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class ClassCache {
	private static final float LOAD_FACTOR = 0.75f;
	/**
	 * Marks names the hook failed to find; ConcurrentHashMap rejects null values, so a private
	 * class that can never be instantiated marks the negative entry.
	 */
	private static final Class<?> NOT_FOUND = ClassDoesNotExist.class;
	/**
	 * Matches 8-4-4-4-12 groups of hexadecimal digits, anywhere in the name because get uses find.
	 */
	private static final Pattern GUID = Pattern.compile("XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX".replace("X", "\\p{XDigit}"));
	private final ConcurrentHashMap<String, Class<?>> cache;
	private final ClassCacheDebugger debugger;
	
	public interface LoadHook {
		public Class<?> get(String name) throws ClassNotFoundException;
	}
	
	private static final class ClassDoesNotExist {
		
		private ClassDoesNotExist() {
			throw new UnsupportedOperationException();
		}
	}
	
	/* Capacity needed to hold the given number of entries at the given load factor. */
    static final int computeCapacity(int size, float loadFactor) {
        if (size <= 0)
            throw new IllegalArgumentException("size non-positive");
        if (loadFactor <= 0f)
            throw new IllegalArgumentException("loadFactory non-positive");
        // Example: size 12 at 0.75 gives 1 + 16 = 17, so 12 entries fit before the map resizes.
        return ((int) (1f + size / loadFactor));
    }

    /**
     * Thrown for cached failures and rejected names, where a stack trace would add cost on every
     * repeated miss.
     */
    private static final class FastClassNotFoundException extends ClassNotFoundException {
		private static final long serialVersionUID = 1L;

		FastClassNotFoundException(String name) {
    		super(name);
    	}
    	
		/* Skips capturing the stack trace to keep the exception cheap. */
		@SuppressWarnings("all")
    	@Override
    	public synchronized Throwable fillInStackTrace() {
			return this;
    	}
	}
	
	public ClassCache(int positiveCacheInitialSize, int concurrency, ClassCacheDebugger debugger) {
		cache = new ConcurrentHashMap<>(computeCapacity(positiveCacheInitialSize, LOAD_FACTOR), LOAD_FACTOR, concurrency);
		this.debugger = debugger;
		if (debugger != null) {
			debugger.setCache(this);
		}
	}
	
    public Class<?> get(String className, LoadHook hook) throws ClassNotFoundException {
    	// Calling getClass throws NullPointerException for a null name or hook before the map is
    	// touched.
    	className.getClass();
    	hook.getClass();
		Class<?> klass = cache.get(className);
		// Compared by identity, since the sentinel is a single Class object.
		if (klass == NOT_FOUND) {
			registerCacheHit(className);
			throw new FastClassNotFoundException(className);
		} else
		if (klass != null) {
			registerCacheHit(className);
			return klass;
		} else
		if (!isValidClassName(className)) {
			registerInvalidName(className);
			throw new FastClassNotFoundException(className);
		}
		try {
			klass = hook.get(className);
		} catch (ClassNotFoundException e) {
			// Only the hook's ClassNotFoundException is cached; other exceptions propagate and
			// leave no entry.
			if (isNegativeLookupCacheable(className)) {
				cache.put(className, NOT_FOUND);
				registerCacheNegative(className);
			} else {
				registerUncacheable(className);
			}
			throw e;
		}
		// Two threads missing the same name may both call the hook; the later put overwrites the
		// earlier one.
		cache.put(className, klass);
		registerCachePositive(className);
		return klass;
    }
    
    public ClassCacheDebugger getDebugger() {
		return debugger;
    }
    
    /**
     * The count includes negative sentinel entries as well as loaded classes.
     */
    long getPositiveCacheSize() {
		return cache.size();
    }
    
    private void registerCacheHit(String className) {
    	if (debugger != null) {
    		debugger.registerCacheHit(className);
    	}
    }
    
    private void registerCachePositive(String className) {
    	if (debugger != null) {
    		debugger.registerCacheMiss(className);
    		debugger.registerCachePositive(className);
    	}
    }
    
    private void registerCacheNegative(String className) {
    	if (debugger != null) {
    		debugger.registerCacheMiss(className);
    		debugger.registerCacheNegative(className);
    	}
    }
    
    private void registerUncacheable(String className) {
    	if (debugger != null) {
    		debugger.registerUncacheable(className);
    	}
    }
    
    private void registerInvalidName(String className) {
    	if (debugger != null) {
    		debugger.registerInvalidName(className);
    	}
    }
    
    private boolean isNegativeLookupCacheable(String className) {
    	// Failed lookups in the tasks package are never cached.
    	return !className.startsWith("com.torrotix.ds.web.tasks.");
    }
    
    private boolean isValidClassName(String className) {
    	// The cheap hyphen check skips running the regex for ordinary class names.
    	if (className.indexOf('-') != -1) {
        	return !GUID.matcher(className).find();
    	}
    	return true;
    }
    
}
