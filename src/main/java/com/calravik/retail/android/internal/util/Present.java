/*
 * The value-holding Optional keeps whatever it was given, null included, and compares by that
 * value.
 */
package com.calravik.retail.android.internal.util;

/**
 * A present value. The value may be null: a stored NULL read back is still present.
 */
public final class Present<T> extends Optional<T> {
    private final T value;

    public Present(T value) {
        this.value = value;
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // An Absent never equals a Present, even one holding null.
        if (!(o instanceof Present)) {
            return false;
        }
        Object other = ((Present<?>) o).value;
        // The comparison is null-safe, so two Present(null) values are equal.
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal values give equal hashes, and Present(null) hashes to 0,
        // as Absent does.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return "Present(" + value + ")";
    }
}
