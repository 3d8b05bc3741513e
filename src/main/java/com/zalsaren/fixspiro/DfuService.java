package com.zalsaren.fixspiro;

import android.app.Activity;

import com.zalsaren.fixspiro.ui.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU library's service that sends a DFU package to a device. Its notification opens
 * MainActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
