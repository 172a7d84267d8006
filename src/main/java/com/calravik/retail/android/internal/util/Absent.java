/*
 * Absent is the empty Optional. One shared instance, cast to whatever type the caller needs,
 * answers false to isPresent and throws from get. Since there is only one, equality and hashing
 * are constant and all absent values are equal.
 */
package com.calravik.retail.android.internal.util;

/**
 * The absent value. One instance is shared by every type; instance() and absent() both return it.
 */
public final class Absent<T> extends Optional<T> {
    private static final Absent<Object> INSTANCE = new Absent<>();

    private Absent() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> instance() {
        // The unchecked cast holds because Absent never stores a T, so no caller can receive a
        // value of the wrong type.
        return (Optional<T>) INSTANCE;
    }

    public static <T> Optional<T> absent() {
        return instance();
    }

    @Override
    public boolean isPresent() {
        return false;
    }

    @Override
    public T get() {
        // orElse checks isPresent first, so only direct callers of get can reach this throw.
        throw new IllegalStateException("get() called on Absent");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Absent;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "Absent";
    }
}
