/*
 * Stand-in for the host: what Android, the Bluetooth stack and the user do around the app under
 * Robolectric (Bluetooth on, permission granted, bound and started services, the scan screen's
 * advertisements and taps, activity results, the clock). Used by the tests and the launcher.
 */
package com.zalsaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.zalsaren.btsmart.BtSmartService;
import com.zalsaren.fixspiro.R;
import com.zalsaren.fixspiro.ui.DeviceScanActivity;
import com.zalsaren.fixspiro.ui.MainActivity;
import com.zalsaren.spirobanksmartsdk.DeviceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

public final class Host {
    /** Fake time that one pass of the main looper advances the clock by. */
    private static final long STEP_MS = 10;

    private Host() {
    }

    /**
     * A fresh app process with Bluetooth on, LE supported, location permission granted and location
     * on, BtSmartService bindable.
     */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        freshProcess();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Intent bind = new Intent(app, BtSmartService.class);
        BtSmartService service = Robolectric.buildService(BtSmartService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BtSmartService.class), service.onBind(bind));
    }

    /**
     * Robolectric keeps one class loader for all tests, so the SDK's singleton outlives each of them;
     * a new process would start it afresh.
     */
    private static void freshProcess() {
        DeviceManager manager = DeviceManager.getInstance(null);
        manager.clearDeviceManagerCallbacks();
        for (String field : new String[]{"bluetoothManager", "mBluetoothAdapter", "mBluetoothGatt", "mirDevice", "discoveredDevices"}) {
            ReflectionHelpers.setField(DeviceManager.class, manager, field, null);
        }
        for (String field : new String[]{"deviceConnected", "tryConnection", "tryReConnection"}) {
            ReflectionHelpers.setField(DeviceManager.class, manager, field, false);
        }
    }

    /** Installs a stand-in in range with this model number and both versions at version. */
    public static StandInSpirometer standIn(String name, String address, String model, String version) {
        StandInSpirometer device = new StandInSpirometer(name, address);
        device.setModelNumber(model);
        device.setBluetoothVersion(version);
        device.setApplicationVersion(version);
        return device.install();
    }

    /** Starts the app as the launcher does. */
    public static ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        pump(100);
        return controller;
    }

    /**
     * Opens the scan screen that MainActivity asked for, shows it the device's advertisement, taps
     * it and hands the scan screen's result back. Returns false when MainActivity asked for no scan
     * screen.
     */
    public static boolean choose(MainActivity main, StandInSpirometer device) {
        ShadowActivity.IntentForResult request = scanRequest(main);
        if (request == null) {
            return false;
        }
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, request.intent).setup().get();
        advertise(device);
        ListView list = scan.findViewById(R.id.scan_list);
        int position = list.getCount() - 1;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        pumpUntil(scan::isFinishing, 30000);
        shadowOf(main).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        return true;
    }

    /**
     * The scan screen that MainActivity asked for since the last call, or null; the other
     * activities it asked for (enable Bluetooth, permissions) are passed over.
     */
    public static ShadowActivity.IntentForResult scanRequest(Activity main) {
        ShadowActivity.IntentForResult request;
        ShadowActivity.IntentForResult scan = null;
        while ((request = shadowOf(main).getNextStartedActivityForResult()) != null) {
            ComponentName component = request.intent.getComponent();
            if (component != null && component.getClassName().equals(DeviceScanActivity.class.getName())) {
                scan = request;
            }
        }
        return scan;
    }

    /** Hands the device's advertisement to every running LE scan. */
    public static void advertise(StandInSpirometer device) {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        for (ScanCallback callback : new ArrayList<>(shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, device.advertisement());
        }
    }

    /** Runs the main looper for ms of fake time while background threads work. */
    public static void pump(long ms) {
        pumpUntil(() -> false, ms);
    }

    /** Runs the main looper until done holds or ms of fake time have passed; returns done's value. */
    public static boolean pumpUntil(BooleanSupplier done, long ms) {
        for (long t = 0; t < ms; t += STEP_MS) {
            if (done.getAsBoolean()) return true;
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return done.getAsBoolean();
    }

    /** Starts each intent service that the app asked Android to start. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    // onStartCommand hands the intent to the service's own worker thread, as on Android
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().get()
                            .onStartCommand(intent, 0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
