/*
 * Single-method source of id strings, each call giving a new unique value.
 */
package com.calravik.retail.android.internal.data;

/**
 * Makes a new unique id, such as a match id.
 */
public interface IdGenerator {
    String generate();
}
