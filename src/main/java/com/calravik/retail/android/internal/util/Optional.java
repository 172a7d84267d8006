/*
 * Base of the two-case optional, where Present carries a value and Absent is the single empty
 * instance. The defaulting methods are built here on isPresent and get, so subclasses only supply
 * those two.
 */
package com.calravik.retail.android.internal.util;

/**
 * A value that may be absent. Built as {@link Present} or through {@link Absent}; two optionals
 * are equal when both are absent, or both are present with equal values (null included).
 */
public abstract class Optional<T> {

    /**
     * Package-private, so only classes in this package, such as Present and Absent, can extend it.
     */
    Optional() {
    }

    public abstract boolean isPresent();

    /**
     * Returns the value. Throws IllegalStateException when absent, so callers check first.
     */
    public abstract T get();

    public final boolean isAbsent() {
        // isAbsent and isEmpty are the same test under two names.
        return !isPresent();
    }

    public final boolean isEmpty() {
        return !isPresent();
    }

    /**
     * The value, or defaultValue when absent. getOrElse and or are the same operation.
     */
    public final T orElse(T defaultValue) {
        // For a Present holding null this returns null, not the default.
        return isPresent() ? get() : defaultValue;
    }

    public final T getOrElse(T defaultValue) {
        return orElse(defaultValue);
    }

    public final T or(T defaultValue) {
        return orElse(defaultValue);
    }
}
