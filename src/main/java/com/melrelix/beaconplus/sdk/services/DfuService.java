/*
 * Plugs into the Nordic DFU library's base service, giving it no notification target activity.
 */
package com.melrelix.beaconplus.sdk.services;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
