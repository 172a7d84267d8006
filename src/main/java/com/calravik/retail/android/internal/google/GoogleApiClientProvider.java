/*
 * Supplies a GoogleApiClient wrapped in Optional, so callers must handle its absence.
 */
package com.calravik.retail.android.internal.google;

import com.google.android.gms.common.api.GoogleApiClient;
import com.calravik.retail.android.internal.util.Optional;

public interface GoogleApiClientProvider {
    Optional<GoogleApiClient> getApiClient();
}
