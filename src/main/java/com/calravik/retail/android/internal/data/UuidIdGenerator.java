/*
 * Supplies ids as random version 4 UUID strings, so each call returns a fresh, independent id.
 */
package com.calravik.retail.android.internal.data;

import java.util.UUID;

/**
 * Random UUIDs as ids.
 */
public final class UuidIdGenerator implements IdGenerator {
    @Override
    public String generate() {
        return UUID.randomUUID().toString();
    }
}
