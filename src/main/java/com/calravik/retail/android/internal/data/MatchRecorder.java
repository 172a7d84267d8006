/*
 * Cooldown bookkeeping. recordMatch stores a timestamp per id and getLastMatch reads it back,
 * absent when none is recorded.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.util.Optional;

/**
 * The time of the last match of each cooldown id.
 */
public interface MatchRecorder {
    void recordMatch(String cooldownId, long timestamp);

    Optional<Long> getLastMatch(String cooldownId);

    void clear();
}
