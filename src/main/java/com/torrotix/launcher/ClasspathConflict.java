package com.torrotix.launcher;

/**
 * Thrown when a classpath configuration line marked !fail-on-conflict adds jars that share a
 * resource. Unchecked, since ClassPathConfig's callers do not declare it.
 */
public class ClasspathConflict extends RuntimeException {
    /**
     * Fixed, since this class adds no fields to its serialized form.
     */
    private static final long serialVersionUID = 1L;

    public ClasspathConflict(String message) {
        super(message);
    }
}
