/*
 * Static factories for Optional, with fromNullable mapping null to Absent.
 */
package com.calravik.retail.android.internal.util;

/**
 * Factories for {@link Optional}.
 */
public final class Optionals {

    private Optionals() {
    }

    /**
     * A present value; like {@code new Present<>(value)}.
     */
    public static <T> Optional<T> of(T value) {
        // A null value still gives a present optional whose get returns null.
        return new Present<>(value);
    }

    /**
     * Absent for null, present otherwise.
     */
    public static <T> Optional<T> fromNullable(T value) {
        // Example: fromNullable(null) is Absent, while fromNullable("x") is Present("x").
        return value == null ? Absent.<T>instance() : new Present<>(value);
    }
}
