/*
 * Lets code obtain a named CompletionCallback without knowing how callbacks are built.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.CompletionCallback;

/**
 * Creates an open completion callback; the caller completes it.
 */
public interface CallbackFactory {
    CompletionCallback create(String name);
}
