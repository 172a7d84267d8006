/*
 * Callback interface with two roles, a notice of enable changes and a query. An absent answer to
 * the query means the state is not known.
 */
package com.calravik.retail.android.internal.core;

import com.calravik.retail.android.internal.util.Optional;

/**
 * Hears when the service is enabled or disabled, and answers whether emulator testing is on.
 * onServiceEnabledChanged may run while the database is being upgraded, so it must not write
 * settings.
 */
public interface ServiceStateListener {
    void onServiceEnabledChanged(boolean enabled);

    Optional<Boolean> isEmulatorTestingActive();
}
