/*
 * Listener whose settings reference is bound late: construction needs only the context and
 * setSettings completes it. The enabled callback only logs and never touches settings, which keeps
 * it within the interface's rule against writing settings.
 */
package com.calravik.retail.android.internal.core;

import android.content.Context;

import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Logs each change of the enabled state and reads emulator testing from the settings. The
 * settings store takes this listener in its constructor, so the store is handed over afterwards
 * with setSettings; until then emulator testing reads as absent.
 */
public final class SettingsStateListener implements ServiceStateListener {
    private final Context context;
    /**
     * Volatile, so a store set on one thread is seen by isEmulatorTestingActive on another. It is
     * null until setSettings is called.
     */
    private volatile Settings settings;

    public SettingsStateListener(Context context) {
        this.context = context;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onServiceEnabledChanged(boolean enabled) {
        Logger.log(context, "ServiceState", enabled ? "Service enabled." : "Service disabled.");
    }

    @Override
    public Optional<Boolean> isEmulatorTestingActive() {
        // Read once into a local, so the null check and the call use the same reference even if
        // setSettings runs in between.
        Settings current = settings;
        if (current == null) {
            return Absent.instance();
        }
        return current.isEmulatorTesting();
    }
}
