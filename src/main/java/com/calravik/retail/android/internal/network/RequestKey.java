/*
 * Identifies one running request by object identity, since equals and hashCode are inherited from
 * Object; toString prints the url.
 */
package com.calravik.retail.android.internal.network;

/**
 * Names one HTTP request while it runs, e.g. to find its metric when it completes. Keys are equal
 * only to themselves, so two requests to the same URL never share one.
 */
public final class RequestKey {
    public final String url;

    public RequestKey(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
