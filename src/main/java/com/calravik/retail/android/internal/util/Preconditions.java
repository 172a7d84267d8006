/*
 * Argument checks that fail fast; checkNotNull returns its argument so the check can sit inside an
 * assignment.
 */
package com.calravik.retail.android.internal.util;

/**
 * Argument checks.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Throws NullPointerException when reference is null, and returns it otherwise.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            // Thrown without a message, so only the stack trace points to the failing argument.
            throw new NullPointerException();
        }
        return reference;
    }
}
