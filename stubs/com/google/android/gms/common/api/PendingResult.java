// Stand-in for Play services' PendingResult: the stand-in services finish each call at once, so it holds a done result.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;
    private boolean consumed;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        consume();
        return result;
    }

    /**
     * Calls back at once on the calling thread, whereas Play services posts the callback to a
     * looper.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        consume();
        callback.onResult(result);
    }

    /** A result is delivered once, to either await or a callback. */
    private synchronized void consume() {
        if (consumed) {
            throw new IllegalStateException("Result has already been consumed");
        }
        consumed = true;
    }
}
