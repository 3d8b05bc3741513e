/*
 * Manages one Bluetooth LE device link through a process-wide singleton. Scanning filters
 * advertised names and reports matches, and connect opens a GATT link under a timeout; a chain of
 * GATT callbacks then discovers services, reads version characteristics one after another, enables
 * notifications and only then marks the device connected. Commands are fixed hex templates with
 * argument bytes patched in and an additive checksum in the last byte; each is sent by writing the
 * out characteristic and then reading the status characteristic, which gives readiness and whether
 * the command was accepted. Incoming notifications go to Parser, or during a firmware update to a
 * handler that answers each ACK or NAK with the next header, data, end or abort frame.
 * Characteristics, flags and the firmware cursor are fields shared by caller threads, the GATT
 * callback and the handlers, and many steps block the calling thread with short waits to pace the
 * device.
 */
package com.zalsaren.spirobanksmartsdk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.zalsaren.HexUtility;
import com.zalsaren.LocationUtility;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeviceManager {

    /**
     * Request code passed to startActivityForResult with the enable-Bluetooth intent; the host
     * activity gets it back in its result callback.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    static boolean isTestMode = false;

    // BLUETOOTH
    private static final String UUID_Service = "7f04f3f0-b665-11e3-a5e2-0800200c9a66";
    /**
     * Characteristic UUIDs are compared as lowercase strings against UUID.toString() in the GATT
     * callback, so they must stay in that lowercase hyphenated form.
     */
    private static final String UUID_Out = "92b403f0-b665-11e3-a5e2-0800200c9a66";
    private static final String UUID_In = "7d32c0f0-bef5-11e3-b1b6-0800200c9a66";
    private static final String UUID_VolumeStep = "f9f84152-b667-11e3-a5e2-0800200c9a66";
    private static final String UUID_DeviceStatus = "2d417c80-b667-11e3-a5e2-0800200c9a66";
    /**
     * This UUID and the ones below use the standard Bluetooth base UUID, and the GATT callback
     * matches them the same way as the custom ones above.
     */
    private static final String UUID_Battery = "00002a19-0000-1000-8000-00805f9b34fb";

    private static final String UUID_ModelNumber = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String UUID_FwVersion = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String UUID_SwVersion = "00002a28-0000-1000-8000-00805f9b34fb";

    private static final String UUID_ServiceInfo = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String UUID_ServiceBattery = "0000180f-0000-1000-8000-00805f9b34fb";

    /**
     * MAX_CHUNK_RETRY limits resends after chunk or page-header NAKs and also bounds every GATT
     * read and write retry loop; MAX_PAGE_RETRY limits restarts after page NAKs.
     */
    static final int MAX_CHUNK_RETRY = 5;
    static final int MAX_PAGE_RETRY = 5;
    static final int UPDATE_ACK_TIMEOUT = 7000; // 7 sec.
    static final int UPDATE_START_TIMEOUT = 10000; // 10 sec.
    /**
     * A firmware page is 128 bytes, sent as eight 16-byte chunks, each in an 18-byte frame of one
     * frame-number byte, sixteen data bytes and one XOR checksum byte.
     */
    static final int FIRMWARE_PAGE_SIZE = 128;
    static final int FRAME_LENGTH = 18;
    static final int FIRMWARE_CHUNK_SIZE = FRAME_LENGTH - 2;

    /**
     * Created at class initialisation, so every Handler field built with new Handler() binds to
     * the Looper of whichever thread first loads this class.
     */
    private static final DeviceManager ourInstance = new DeviceManager();

    /**
     * Preferences file where the last completed connection's device details are saved and later
     * read back by getLastConnectedDeviceInfo.
     */
    private static final String SHARED_PREFS = "com.zalsaren.smartonesdk";
    /**
     * These characteristics are static and reassigned on each service discovery; they stay null
     * until the first successful discovery and keep the previous link's objects after a
     * disconnect.
     */
    private static BluetoothGattCharacteristic outData;
    private static BluetoothGattCharacteristic inData;
    private static BluetoothGattCharacteristic stepVolumeCharacteristic;
    private static BluetoothGattCharacteristic fwVersionCharacteristic;
    private static BluetoothGattCharacteristic modelNumberCharacteristic;
    private static BluetoothGattCharacteristic batteryLevelCharacteristic;
    private static BluetoothGattCharacteristic swVersionCharacteristic;
    /**
     * Set by the first getInstance call that has a non-null context.
     */
    private static BluetoothManager bluetoothManager;
    private static BluetoothGattCharacteristic deviceStatusCharacteristic;
    private static BluetoothAdapter mBluetoothAdapter;
    private static BluetoothGatt mBluetoothGatt;
    /**
     * Filled in by the characteristic read chain and used to build the Device once the firmware
     * version read completes.
     */
    private static String swVersion;
    private static String modelNumber;
    private static int stepVolume;

    /**
     * Listeners notified on the main thread; there is no duplicate check, so each entry is called
     * once per event.
     */
    private final List<DeviceManagerCallback> deviceManagerCallbacks = new ArrayList<DeviceManagerCallback>();

    /**
     * Command last sent; every device-status read callback sets it back to null.
     */
    static Command currentCommand;
    /**
     * Set after a command write so the following status read checks the accepted bit and calls
     * commandNotSupported when it is clear.
     */
    private boolean verifyCommand;
    /**
     * Written by the status read callback from bit 0x80 of status byte 1 and polled by
     * isDeviceReady.
     */
    private boolean deviceReady;
    /**
     * Set true only at the end of the connect chain and false on the next disconnect event;
     * getDeviceConnected, connect and the notification path test it.
     */
    private Boolean deviceConnected = false;

    private Device mirDevice;
    private DeviceInfo deviceInfo;
    /**
     * Devices already reported in the current scan; it is null whenever no scan is running, which
     * makes parseDevice drop results.
     */
    private ArrayList<BluetoothDevice> discoveredDevices;

    private BluetoothAdapter.LeScanCallback myListener;
    private ScanCallback mLeScanCallback;
    private Context currContext;
    /**
     * tryConnection marks the first GATT attempt and tryReConnection the single retry through
     * BluetoothGatt.connect; while either is set, connect refuses new attempts.
     */
    private Boolean tryConnection = false;
    private Boolean tryReConnection = false;
    /**
     * Background looper for characteristic value sets and writes on SDK levels above the handler
     * constant; it stays null below that level.
     */
    private Handler handler = null;


    // Update Firmware stuff
    byte[] firmwareUpdateData;
    /**
     * Byte offset of the chunk being sent. It starts at minus one chunk so the first getNextFrame
     * lands on offset 0, and it is nulled when the device cancels.
     */
    Integer firmwareUpdateDataCursor;
    /**
     * Consecutive NAK counters, reset by the matching ACK and compared against the retry limits.
     */
    Integer chunkRetries;
    Integer pageRetries;
    /**
     * Chooses where notifications go and whether the ack timer is re-armed; while it is
     * UpdateInProgress, incoming data goes to handleInDATA instead of the parser.
     */
    Device.UpdateStatus _firmwareUpdateStatus;


    /**
     * Connection timeout. connect and the retry path post it, and success or a disconnect event
     * removes it; if it fires before deviceConnected is set, it runs connectionFailed.
     */
    private final Handler hTimeoutConnection = new Handler();
    private final Runnable runTimeoutConnection = new Runnable() {
        @Override
        public void run() {
            if (!deviceConnected) {
                connectionFailed();
            }
        }
    };

    /**
     * Returns the one shared instance. The first call with a non-null context fetches the
     * Bluetooth manager and adapter, and later calls ignore their context.
     */
    public static DeviceManager getInstance(Context context) {
        if (bluetoothManager == null && context != null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return ourInstance;
    }

    /**
     * Only usable while connected, because getDeviceConnected returns null otherwise.
     */
    static Device.TestType getCurrentTestType() {
        Device device = ourInstance.getDeviceConnected();
        return device.currentTestType();
    }

    // DeviceScan operations
    void parseDevice(final BluetoothDevice device) {

        // Called from either scan callback for every advertisement; a device passes only with a
        // non-empty name matching one of the patterns, and each device is reported once per scan.
        if (device.getName() == null) {
            Logger.logDeviceManager("Device scan: discarded device with null name");
            return;
        }

        if (device.getName().isEmpty()) {
            Logger.logDeviceManager("Device scan: discarded device with empty name");
            return;
        }

        // Each entry is a regex that must match the whole name; [*] matches a literal asterisk, so
        // SM*005 and SM-005 both pass, and .* accepts any suffix.
        List<String> zalsarenDevicesNames = Arrays.asList(
                "SM-001.*",
                "SM-002.*",
                "SM-005.*",
                "SM[*]005.*",
                "SM-009.*",
                "SO-004.*",
                "SO[*]004.*",
                "SO-008.*",
                "SC-004.*",
                "SX-006.*",
                "SX[*]006.*",
                "SX-010.*",
                "SE[*]007.*",
                "SE-007.*",
                "SE-011.*",
                "MC-100.*"
        );

        boolean doesMatch = false;

        for (String deviceNameRegex : zalsarenDevicesNames) {
            if (device.getName().matches(deviceNameRegex)) {
                doesMatch = true;
                break;
            }
        }

        if (!doesMatch) {
            Logger.logDeviceManager("Device scan: discarded device with name " + device.getName());
            return;
        }

        // ArrayList.contains uses BluetoothDevice.equals, which compares addresses, so repeated
        // advertisements from one device are reported once until the next startDiscovery.
        if (discoveredDevices != null && !discoveredDevices.contains(device)) {

            discoveredDevices.add(device);

            // Listeners run later on the main thread, while the scan callback thread returns at
            // once.
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    for (final DeviceManagerCallback deviceManagerCallback : deviceManagerCallbacks) {
                        deviceManagerCallback.deviceDiscovered(new DeviceInfo(device.getAddress(), device.getName()));
                    }
                }
            });
        }
    }

    /**
     * Returns null while not connected, even if a Device from a previous link still exists.
     */
    public Device getDeviceConnected() {
        if (deviceConnected) {
            return mirDevice;
        }
        return null;
    }


    // Public methods and utilities

    @Deprecated
    public void setDeviceManagerCallback(DeviceManagerCallback deviceManagerCallback) {
        // Replaces every registered listener with this single one.
        this.deviceManagerCallbacks.clear();
        this.deviceManagerCallbacks.add(deviceManagerCallback);
    }

    /**
     * Adding the same listener twice makes it receive every event twice.
     */
    public void addDeviceManagerCallback(DeviceManagerCallback deviceManagerCallback) {
        this.deviceManagerCallbacks.add(deviceManagerCallback);
    }

    public void removeDeviceManagerCallback(DeviceManagerCallback deviceManagerCallback) {
        this.deviceManagerCallbacks.remove(deviceManagerCallback);
    }

    public void clearDeviceManagerCallbacks() {
        this.deviceManagerCallbacks.clear();
    }

    /**
     * The context must be an Activity because of the cast. The request is made only when the
     * adapter is missing or off, and the result arrives with request code REQUEST_ENABLE_BT.
     */
    public void turnOnBluetooth(Context context) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * When the system location setting is off, asks listeners to have it turned on and returns
     * false; startDiscovery calls this on API 23 and above.
     */
    private boolean checkLocation(Context context) {
        if (!LocationUtility.isLocationEnabled(context)) {
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    for (final DeviceManagerCallback deviceManagerCallback : deviceManagerCallbacks) {
                        deviceManagerCallback.locationEnabledRequired();
                    }
                }
            });
            return false;
        }
        return true;
    }

    public void openLocationSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * After its guards, tears down any previous link, waits for it to drop, arms a 14 s timeout,
     * makes sure the remote device has a known class, and opens GATT. The outcome arrives later
     * through mGattCallback and the listeners, never as a return value.
     */
    public void connect(Context context, DeviceInfo devInfo) {

        Logger.logDeviceManager("connect");

        // Calls made while an attempt or retry is in flight are ignored, so callers must wait for
        // deviceConnected or deviceConnectionFailed before trying again.
        if (tryConnection || tryReConnection) {
            if (tryConnection)
                Logger.logDeviceManagerWarning("connect: exiting, tryConnection was true");
            if (tryReConnection)
                Logger.logDeviceManagerWarning("connect: exiting, tryReConnection was true");
            return;
        }
        if (!isBluetoothConnected(context)) {
            Logger.logDeviceManagerWarning("connect: Bluetooth disabled");
            return;
        }

        if (devInfo == null) {
            Logger.logDeviceManagerError("connect: deviceInfo was null");
            return;
        }

        // If the same device is already connected, listeners hear deviceConnected again and
        // nothing is torn down.
        if (deviceConnected && mirDevice.getDeviceInfo().equals(devInfo)) {
            notifyDeviceConnected();
            Logger.logDeviceManagerWarning("connect: device was already connected");
            return;
        }
        currContext = context;
        deviceInfo = devInfo;

        // disconnect clears the attempt flags; deviceConnected falls only when the GATT callback
        // reports the disconnect.
        disconnect();

        // Polls every 50 ms for that callback; after more than 100 loops, about 5 s, it logs and
        // continues anyway.
        int loops = 0;
        while (deviceConnected) {
            waitMilliseconds(50);
            loops++;
            if (loops > 100) {
                Logger.logDeviceManagerError("connect: timeout while connecting");
                break;
            }
        }

        // Closing the old GATT object blocks for 1.2 s inside closeBluetoothGatt before the new
        // attempt starts.
        closeBluetoothGatt();

        // A connection attempt has 14 s to complete before connectionFailed runs, unless
        // deviceConnected is set first. It is posted once the old link is down.
        hTimeoutConnection.postDelayed(runTimeoutConnection, 14000);
        BluetoothDevice remoteDevice = getBluetoothRemoteDevice(deviceInfo.getAddress());
        // A class string of 0 means the stack has no class for this address yet; in that case a
        // scan runs until the class changes.
        String devClass = remoteDevice.getBluetoothClass().toString();

        if (devClass.matches("0")) {

            // If discovery cannot start, the method returns with the timeout already posted, and
            // that timeout later reports connectionFailed.
            if (!startDiscovery(context))
                return;

            int loop = 0;
            String bluetoothClass = "";

            // Polls up to 101 times at 100 ms, about 10 s. When the class appears, it stops the
            // scan, re-arms a full 14 s timeout and fetches the device object again.
            do {
                loop++;

                bluetoothClass = remoteDevice.getBluetoothClass().toString();
                if (bluetoothClass.matches("0")) {
                    waitMilliseconds(100);
                } else {
                    stopDiscovery();

                    hTimeoutConnection.removeCallbacks(runTimeoutConnection);
                    hTimeoutConnection.postDelayed(runTimeoutConnection, 14000);
                    remoteDevice = mBluetoothAdapter.getRemoteDevice(deviceInfo.getAddress());

                    break;
                }
            } while (loop <= 100);

            // If the class is still unknown after polling, the scan stops and the method returns,
            // leaving the posted timeout to report the failure.
            if(bluetoothClass.matches("0"))
            {
                stopDiscovery();
                return;
            }
        }

        // Set before connectGatt so that onConnectionStateChange, which may run on another thread,
        // treats the coming state change as part of this attempt.
        tryConnection = true;

        // autoConnect is false in every branch; from API 23 the LE transport is forced, and from
        // API 26 the 1M PHY and the manager's handler are passed too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBluetoothGatt = remoteDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = remoteDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = remoteDevice.connectGatt(context, false, mGattCallback);
        }
    }

    /**
     * Clears the attempt flags, stops any scan and asks GATT to disconnect; with no GATT object
     * the exception is swallowed. The disconnect itself is reported later by
     * onConnectionStateChange.
     */
    public void disconnect() {
        Logger.logDeviceManager("disconnect");

        resetConnectionFlags();

        try {
            mBluetoothGatt.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Used on disconnect and after a successful connect, so a finished or abandoned attempt no
     * longer blocks connect.
     */
    private void resetConnectionFlags() {
        tryConnection = tryReConnection = false;
        stopDiscovery();
    }

    /**
     * Releases the GATT client and blocks 1.2 s; with no client it does nothing, so it may be
     * called again after the link is gone.
     */
    private void closeBluetoothGatt() {
        Logger.logDeviceManager("closeBluetoothGatt");

        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            waitMilliseconds(1200);
        }
    }

    /**
     * Shared failure path for the timeout, discovery errors, failed retries and failed
     * notification setup; it tears the link down and reports deviceInfo, the device being
     * connected, to listeners.
     */
    private void connectionFailed() {
        Logger.logDeviceManager("connectionFailed");

        disconnect();
        closeBluetoothGatt();

        AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
            @Override
            public void execute() {
                for (final DeviceManagerCallback deviceManagerCallback : deviceManagerCallbacks) {
                    deviceManagerCallback.deviceConnectionFailed(deviceInfo);
                }
            }
        });
    }

    /**
     * The context must be an Activity; the outcome arrives in that activity's permission result
     * callback with requestCode.
     */
    public void requestFineLocationPermission(Context context, int requestCode) {
        ActivityCompat.requestPermissions(
                (Activity) context,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                requestCode
        );
    }

    /**
     * Checks run in order: LE support and adapter on, then on API 23+ fine location permission and
     * system location. Each failure notifies listeners and returns false; true means scanning was
     * requested.
     */
    public boolean startDiscovery(Context context) {
        Logger.logDeviceManager("startDiscovery");

        currContext = context;

        if (!isBluetoothConnected(context)) {
            Logger.logDeviceManagerWarning("startDiscovery: exiting, bluetooth not connected");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Logger.logDeviceManagerWarning("startDiscovery: exiting, fine location permission not granted");

                AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                    @Override
                    public void execute() {
                        for (final DeviceManagerCallback deviceManagerCallback : deviceManagerCallbacks) {
                            deviceManagerCallback.accessFineLocationPermissionRequired();
                        }
                    }
                });
                return false;
            }
            if (!checkLocation(context)) {
                Logger.logDeviceManagerWarning("startDiscovery: exiting, location not enabled");
                return false;
            }
        }

        // A fresh list for each scan, so devices seen in an earlier scan are reported again.
        discoveredDevices = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // No scan filters, so every advertisement reaches parseDevice, which does the name
            // filtering.
            mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, mLeScanCallback);
        } else {
            mBluetoothAdapter.startLeScan(myListener);
        }

        return true;
    }

    public void stopDiscovery() {
        Logger.logDeviceManagerWarning("stopDiscovery");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(myListener);
            }
            // Nulling the list makes late scan results ignored; if stopping throws, the exception
            // is logged and the list is left in place.
            discoveredDevices = null;
        } catch (Exception e) {
            Logger.logDeviceManagerError(e.toString());
        }
    }

    /**
     * Reads the record saved when a connection completed. It returns null if no address was
     * stored, and other missing fields come back as empty strings.
     */
    public DeviceInfo getLastConnectedDeviceInfo(Context context) {
        Logger.logDeviceManagerWarning("getLastConnectedDeviceInfo");

        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        String address = settings.getString("address", "");

        if (address.equals("")) {
            Logger.logDeviceManagerWarning("getLastConnectedDeviceInfo: SharedPreference not set");
            return null;
        }

        String name = settings.getString("name", "");
        String protocol = settings.getString("protocol", "");
        String serialNumber = settings.getString("serialNumber", "");
        String advertisementDataName = settings.getString("advertisementDataName", "");

        return new DeviceInfo(address, name, protocol, serialNumber, advertisementDataName);
    }

    /**
     * Checks that the device supports Bluetooth LE and that the adapter exists and is on,
     * notifying listeners about whichever check fails first.
     */
    private boolean isBluetoothConnected(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    for (final DeviceManagerCallback deviceManagerCallback : deviceManagerCallbacks) {
                        deviceManagerCallback.bluetoothLowEnergyNotSupported();
                    }
                }
            });
            return false;
        }

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
                @Override
                public void execute() {
                    for (final DeviceManagerCallback deviceManagerCallback : deviceManagerCallbacks) {
                        deviceManagerCallback.bluetoothIsPoweredOff();
                    }
                }
            });
            return false;
        }

        return true;
    }




    /**
     * Builds an activation frame from a fixed prefix, the old and new password hex text and a
     * fixed tail, then overwrites bytes 12 to 15 with the activation code and adds the checksum.
     * oldPsw must be exactly 6 characters or nothing is sent.
     */
    boolean sendActivation(String oldPsw, String newPsw, byte[] activationCode) {

        Logger.logDeviceManager("sendActivation");

        if (oldPsw.length() != 6) {
            Logger.logDeviceManagerError("sendActivation: wrong password length");
            return false;
        }

        String dataToSendToDevice = "00B711355AF395" + oldPsw + newPsw + "FFFFFFFF0000";
        byte[] packet = HexUtility.hexStringToByteArray(dataToSendToDevice);

        // activationCode must hold at least four bytes.
        packet[12] = activationCode[0];
        packet[13] = activationCode[1];
        packet[14] = activationCode[2];
        packet[15] = activationCode[3];

        packet = appendChecksumToCommand(packet);

        return finalizeCommandAndSend(Command.Cod_SET_PROT2, packet);
    }

    /**
     * Sends the same fixed frame as the Cod_ON_BLE case of sendCommand, going straight to
     * finalizeCommandAndSend.
     */
    boolean askActivation() {
        Logger.logDeviceManager("askActivation");
        String dataToSendToDevice = "00B6000000000000000000000000000000B6";
        byte[] packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
        packet = appendChecksumToCommand(packet);
        return finalizeCommandAndSend(Command.Cod_ON_BLE, packet);
    }


    /**
     * Uses 0x0f, 0x00, 0x00 for the three code bytes and drops the boolean result.
     */
    protected void sendCommand(Command command) {

        sendCommand(command, (byte) 0x0f, (byte) 0x00, (byte) 0x00);
    }

    /**
     * Waits for the device to report ready, records the command, picks its hex template, patches
     * argument bytes, adds the checksum and hands off to finalizeCommandAndSend. Commands without
     * a case here, such as Cod_SET_PROT2 or Cod_SEND_N_RESULT, return false.
     */
    boolean sendCommand(Command command, byte activationCode1, byte activationCode2, byte activationCode3) {

        if (!isDeviceReady()) {
            return false;
        }

        currentCommand = command;
        byte[] packet;
        String dataToSendToDevice;

        switch (command) {
            case Cod_START_PefFev1_0B:
                dataToSendToDevice = "000BFFFF010000000000000000000000000B";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);

                // The three code bytes go in reverse order, code3 at index 14, code2 at 15 and
                // code1 at 16, so the defaults put 0x0f at byte 16.
                packet[14] = activationCode3;
                packet[15] = activationCode2;
                packet[16] = activationCode1;
                packet = appendChecksumToCommand(packet);
                break;
            case Cod_START_PefFev1_09:
            case Cod_START_Fvc:
                dataToSendToDevice = "0009FFFF0100000000000000000000000009";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);

                packet[14] = activationCode3;
                packet[15] = activationCode2;
                packet[16] = activationCode1;
                packet = appendChecksumToCommand(packet);
                break;
            case Cod_START_Oxi: //SpO2
                dataToSendToDevice = "006DFFFF0100000000000000000000000000";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);

                // Only the first code byte is used, at index 16.
                packet[16] = activationCode1;
                packet = appendChecksumToCommand(packet);
                break;
            case Cod_TEST_FLOW_TIME:
                dataToSendToDevice = "000CFFFF010000000000000000000000000C";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);

                packet[14] = activationCode3;
                packet[15] = activationCode2;
                packet[16] = activationCode1;
                packet = appendChecksumToCommand(packet);
                break;
            case Cod_TEST_FVC_PLUS: //FVC+
                dataToSendToDevice = "0018FFFF0100000000000000000000000000";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);

                packet[14] = activationCode3;
                packet[15] = activationCode2;
                packet[16] = activationCode1;
                packet = appendChecksumToCommand(packet);
                break;
            case Cod_TEST_VC: //VC
                dataToSendToDevice = "0002FFFF0100000000000000000000000009";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);

                packet[14] = activationCode3;
                packet[15] = activationCode2;
                packet[16] = activationCode1;
                packet = appendChecksumToCommand(packet);
                break;
            case Cod_TEST_ECG: //ECG
                // The local date and time, formatted ddMMyyHHmm, are split into five two-digit
                // decimal fields, and each is re-encoded as one byte written as two hex digits;
                // for example, minute 45 becomes 2D and day 07 stays 07.
                String DataDMYHM = new SimpleDateFormat("ddMMyyHHmm", Locale.getDefault()).format(new Date());
                dataToSendToDevice = String.format("006F000000%s%s%s%s%s0000000000000000",
                        String.format("%02X", Integer.parseInt(DataDMYHM.substring(0, 2))),
                        String.format("%02X", Integer.parseInt(DataDMYHM.substring(2, 4))) ,
                        String.format("%02X", Integer.parseInt(DataDMYHM.substring(4, 6))),
                        String.format("%02X", Integer.parseInt(DataDMYHM.substring(6, 8))),
                        String.format("%02X", Integer.parseInt(DataDMYHM.substring(8,10))));
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
                packet = appendChecksumToCommand(packet);
                break;
            case Cod_STOP_TEST:
                // This template is sent as written, without appendChecksumToCommand.
                dataToSendToDevice = "001BFFFF010000000000000000000000001A";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
                break;
            case Cod_ON_BLE:
                dataToSendToDevice = "00B6000000000000000000000000000000B6";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
                packet = appendChecksumToCommand(packet);
                break;
            case Cod_READY:
                dataToSendToDevice = "00FF00000000000000000000000000000000";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
                packet = appendChecksumToCommand(packet);
                setOutdataValue(packet);
                break;
            case Cod_SEND_LAST_TEST:
                dataToSendToDevice = "00A200000000000000000000000000000000";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
                packet = appendChecksumToCommand(packet);
                setOutdataValue(packet);
                break;
            case Cod_SEND_LAST_TEST_RAW:
                dataToSendToDevice = "00A100000000000000000000000000000000";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
                packet = appendChecksumToCommand(packet);
                setOutdataValue(packet);
                break;
            case Cod_SEND_LAST_RESULT:
                dataToSendToDevice = "00A300000000000000000000000000000000";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
                packet = appendChecksumToCommand(packet);
                setOutdataValue(packet);
                break;
            case Cod_SEND_ALL_RESULT:
                dataToSendToDevice = "00A500000000000000000000000000000000";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
                packet = appendChecksumToCommand(packet);
                setOutdataValue(packet);
                break;
            case Cod_ERASE:
                dataToSendToDevice = "00CB00000631323233333300000000000000";
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
                packet = appendChecksumToCommand(packet);
                setOutdataValue(packet);
                break;
            case Cod_SETTING:
                // Same date and time encoding as the ECG case, placed in the settings template.
                String DataManual = new SimpleDateFormat("ddMMyyHHmm", Locale.getDefault()).format(new Date());
                dataToSendToDevice = String.format("00B2000000%s%s%s%s%s0000000000000000",
                                                String.format("%02X", Integer.parseInt(DataManual.substring(0, 2))),
                                                String.format("%02X", Integer.parseInt(DataManual.substring(2, 4))),
                                                String.format("%02X", Integer.parseInt(DataManual.substring(4, 6))),
                                                String.format("%02X", Integer.parseInt(DataManual.substring(6, 8))),
                                                String.format("%02X", Integer.parseInt(DataManual.substring(8,10))));
                packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
                packet = appendChecksumToCommand(packet);
                setOutdataValue(packet);
                break;
            default:
                return false;
        }

        return finalizeCommandAndSend(command, packet);
    }

    /**
     * Bytes 5 and 6 carry the low 16 bits of index, high byte first; for example, index 300 gives
     * 0x01 and 0x2C, and higher bits are dropped.
     */
    boolean sendCommandResultN(int index) {
        if (!isDeviceReady()) {
            return false;
        }

        currentCommand = Command.Cod_SEND_N_RESULT;
        byte[] packet;
        String dataToSendToDevice;

        dataToSendToDevice = "00A400000000000000000000000000000000";
        packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
        packet[5] = (byte) ((0xFF00 & index) >> 8);
        packet[6] = (byte) (0x00FF & index);
        packet = appendChecksumToCommand(packet);

        setOutdataValue(packet);
        return finalizeCommandAndSend(currentCommand, packet);
    }

    /**
     * Same index encoding as sendCommandResultN, in its own template.
     */
    boolean sendCommandTestN(int index) {
        if (!isDeviceReady()) {
            return false;
        }

        currentCommand = Command.Cod_SEND_N_TEST;
        byte[] packet;
        String dataToSendToDevice;

        dataToSendToDevice = "00C100000000000000000000000000000000";
        packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
        packet[5] = (byte) ((0xFF00 & index) >> 8);
        packet[6] = (byte) (0x00FF & index);
        packet = appendChecksumToCommand(packet);

        setOutdataValue(packet);
        return finalizeCommandAndSend(currentCommand, packet);
    }

    /**
     * Byte 5 is 1 when raw data is requested and 0 otherwise.
     */
    boolean sendCommandAllResults(boolean sendRaw) {
        if (!isDeviceReady()) {
            return false;
        }

        currentCommand = Command.Cod_SEND_ALL_RESULT;
        byte[] packet;
        String dataToSendToDevice;

        dataToSendToDevice = "00A500000000000000000000000000000000";
        packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
        packet[5] = (byte) (sendRaw ? 0x01 : 0x00);
        packet = appendChecksumToCommand(packet);

        setOutdataValue(packet);
        return finalizeCommandAndSend(currentCommand, packet);
    }

    /**
     * Same index encoding as sendCommandResultN, in its own template.
     */
    boolean sendCommandRecuperaRaw(int index) {
        if (!isDeviceReady()) {
            return false;
        }

        currentCommand = Command.Cod_RECUPERA_RAW;
        byte[] packet;
        String dataToSendToDevice;

        dataToSendToDevice = "00C700000000000000000000000000000000";
        packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
        packet[5] = (byte) ((0xFF00 & index) >> 8);
        packet[6] = (byte) (0x00FF & index);
        packet = appendChecksumToCommand(packet);

        setOutdataValue(packet);
        return finalizeCommandAndSend(currentCommand, packet);
    }

    /**
     * Start and end indexes go high byte first into bytes 5-6 and 7-8; for example, 1 to 258 gives
     * 00 01 01 02.
     */
    boolean sendCommandRecuperaArc(int startIndex, int endIndex) {
        if (!isDeviceReady()) {
            return false;
        }

        currentCommand = Command.Cod_RECUPERA_ARC;
        byte[] packet;
        String dataToSendToDevice;

        dataToSendToDevice = "00C800000000000000000000000000000000";
        packet = HexUtility.hexStringToByteArray(dataToSendToDevice);
        packet[5] = (byte) ((0xFF00 & startIndex) >> 8);
        packet[6] = (byte) (0x00FF & startIndex);
        packet[7] = (byte) ((0xFF00 & endIndex) >> 8);
        packet[8] = (byte) (0x00FF & endIndex);
        packet = appendChecksumToCommand(packet);

        setOutdataValue(packet);
        return finalizeCommandAndSend(currentCommand, packet);
    }

    /**
     * Writes the frame and, after 150 ms, reads the status characteristic, whose callback checks
     * whether the device accepted the command. The return value only tells whether that read was
     * issued, not whether the device accepted the command.
     */
    private boolean finalizeCommandAndSend(Command command, byte[] buffer) {
        Logger.logDeviceManager("finalizeCommandAndSend with command " + command + " and buffer " + HexUtility.bytesToHex(buffer));

        if (!isDeviceReady()) {
            Logger.logDeviceManagerError("finalizeCommandAndSend: returning false, device wasn't ready");
            return false;
        }

        currentCommand = command;
        setOutdataValue(buffer);
        writeCharacteristic(outData);

        // Set after the write is requested and before the status read, so only the read that
        // follows this command runs the acceptance check.
        verifyCommand = true;
        waitMilliseconds(150);

        Logger.logDeviceManager("finalizeCommandAndSend: reading characteristic device status");
        return readCharacteristic(deviceStatusCharacteristic);
    }

    /**
     * Sums every byte except the last, wrapping modulo 256 in the byte variable, and stores the
     * sum in the last byte, changing the array in place; for example, bytes 0x80 and 0x90 sum to
     * 0x110, stored as 0x10.
     */
    byte[] appendChecksumToCommand(byte[] command) {
        byte cs = 0;

        for (int i = 0; i < command.length - 1; i++) {
            cs += command[i];
        }
        command[command.length - 1] = cs;
        return command;
    }

    /**
     * Blocks about 150 ms, then issues a status read every 50 ms until a read callback sets
     * deviceReady, giving up after 21 reads, about 1 s plus any read retries. It returns false at
     * once with no GATT link.
     */
    private boolean isDeviceReady() {
        waitMilliseconds(150);

        int loops = 0;
        // Cleared first so that only a status read issued after this point can make the result
        // true.
        deviceReady = false;

        if (mBluetoothGatt == null)
            return false;

        while (!deviceReady) {
            readCharacteristic(deviceStatusCharacteristic);

            loops++;
            waitMilliseconds(50);
            if (loops > 20) {
                break;
            }
        }

        return deviceReady;
    }

    /**
     * The level arrives later through onCharacteristicRead, which passes it to the Device.
     */
    protected void readBatteryCharacteristic() {
        if (isDeviceReady()) {
            readCharacteristic(batteryLevelCharacteristic);
        }
    }

    protected void readDeviceStatusCharacteristic() {
        readCharacteristic(deviceStatusCharacteristic);
    }

    /**
     * Needs a connected device and non-null data. It clears leftover timers, pads the image and
     * resets the cursor, writes the start frame, then arms the 10 s start timeout, which the first
     * ChunkACK cancels.
     */
    protected void startSoftwareUpdateProcedure(byte[] firmwareData) {

        if (!deviceConnected) {
            return;
        }

        if (firmwareData == null) {
            return;
        }

        hStartUpdateTimeOut.removeCallbacks(rStartUpdateTimeOut);
        hAckTimeOut.removeCallbacks(rAckTimeOut);

        waitMilliseconds(150);
        setFirmwareUpdateData(firmwareData);
        setOutdataValue(HexUtility.hexStringToByteArray("00801234560000000000000000000000001C"));
        writeCharacteristic(outData);
        hStartUpdateTimeOut.postDelayed(rStartUpdateTimeOut, UPDATE_START_TIMEOUT);
    }

    /**
     * Pads the image with 0xFF up to a whole number of 128-byte pages; for example, 300 bytes get
     * 84 filler bytes to reach 384, three pages. It then rewinds the cursor, zeroes the retry
     * counters and marks the update in progress, which reroutes incoming notifications.
     */
    void setFirmwareUpdateData(byte[] data) {

        if (data.length % FIRMWARE_PAGE_SIZE != 0) {
            // Add dummy data if necessary
            int dummyDataLength = FIRMWARE_PAGE_SIZE - (data.length % FIRMWARE_PAGE_SIZE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                baos.write(data);
            } catch (Exception ex) {
                // Do nothing;
            }

            byte[] dummyData = new byte[dummyDataLength];
            for (int n = 0; n < dummyDataLength; n++) {
                dummyData[n] = (byte) 0xFF;
            }

            try {
                baos.write(dummyData);
            } catch (Exception ex) {
                // Do nothing
            }

            firmwareUpdateData = baos.toByteArray();
        } else {
            firmwareUpdateData = data;
        }

        // Minus 16, so the first getNextFrame advances to offset 0 and emits the header for page
        // 0.
        firmwareUpdateDataCursor = -FIRMWARE_CHUNK_SIZE;
        chunkRetries = 0;
        pageRetries = 0;

        _firmwareUpdateStatus = Device.UpdateStatus.UpdateInProgress;
    }

    /**
     * Advances the cursor one chunk and picks what to send: a page header at each page boundary
     * except the end of the image, otherwise the data frame, or the end frame once the cursor
     * reaches the end. A call with the cursor already at the end marks the update complete and
     * returns null.
     */
    byte[] getNextFrame() {
        int fileSize = firmwareUpdateData.length;
        if (firmwareUpdateDataCursor < fileSize) {
            firmwareUpdateDataCursor += FIRMWARE_CHUNK_SIZE;

            // For a 384-byte image, offsets 0, 128 and 256 yield headers, while offset 384 equals
            // the size, so getCurrentFrame returns the end frame instead.
            if ((firmwareUpdateDataCursor % FIRMWARE_PAGE_SIZE == 0) && firmwareUpdateDataCursor != fileSize) {
                return getHeaderForCurrentPage();
            }
        } else {
            _firmwareUpdateStatus = Device.UpdateStatus.UpdateComplete;
            return null;
        }

        return getCurrentFrame();
    }

    /**
     * Rebuilds the frame for the current cursor, which is also how resends after a NAK work. The
     * frame number counts chunks within the page from 1; for example, offset 176 is page 1 and
     * frame (176-128)/16+1 = 4.
     */
    byte[] getCurrentFrame() {
        int numPage = firmwareUpdateDataCursor / FIRMWARE_PAGE_SIZE;
        int fileSize = firmwareUpdateData.length;
        if (firmwareUpdateDataCursor >= fileSize) {
            return getTransferEndFrame();
        }

        byte frameNumber = (byte) (((firmwareUpdateDataCursor - (numPage * FIRMWARE_PAGE_SIZE)) / FIRMWARE_CHUNK_SIZE) + 1);
        byte[] currentFrame = new byte[FRAME_LENGTH];

        // First byte = frame number
        currentFrame[0] = frameNumber;

        int cursor = firmwareUpdateDataCursor;

        // Following are the firmware data chunk
        for (int i = 1; i <= FRAME_LENGTH - 2; i++) {
            // Copies 16 bytes; the page padding keeps this inside the array, since offsets are
            // multiples of 16 and the size is a multiple of 128.
            currentFrame[i] = firmwareUpdateData[cursor++];
        }

        currentFrame = appendChecksumToFrame(currentFrame);

        return currentFrame;
    }

    /**
     * Fixed first two bytes, 0xFF filler, and the XOR checksum written over the last filler byte.
     */
    byte[] getTransferEndFrame() {
        byte[] endFrame = new byte[FRAME_LENGTH];

        // End frame
        endFrame[0] = 10;
        endFrame[1] = 4;

        // End frame padding
        for (int i = 2; i < FRAME_LENGTH; i++) {
            endFrame[i] = (byte) 0xFF;
        }

        endFrame = appendChecksumToFrame(endFrame);
        return endFrame;
    }

    /**
     * Marks the update failed and returns the abort frame for rAckTimeOut to send.
     */
    byte[] updateTimedOut() {
        _firmwareUpdateStatus = Device.UpdateStatus.UpdateError;
        return getTransferAbortFrame();
    }

    /**
     * First byte 11, 0xFF filler in bytes 1 to 16, XOR checksum last.
     */
    byte[] getTransferAbortFrame() {
        byte[] frame = new byte[FRAME_LENGTH];

        frame[0] = (byte) 11;

        for (int i = 1; i < FRAME_LENGTH - 1; i++) {
            frame[i] = (byte) 0xFF;
        }

        frame = appendChecksumToFrame(frame);
        return frame;
    }

    /**
     * XORs every byte except the last and stores the result there, in place; replies are checked
     * the same way in getAckType. For example, 0x09 XOR 0xFF gives 0xF6.
     */
    byte[] appendChecksumToFrame(byte[] frame) {
        byte cs = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            cs ^= frame[i];
        }
        frame[frame.length - 1] = cs;
        return frame;
    }


    // START Update FW Timeouts
    Handler hStartUpdateTimeOut = new Handler();
    /**
     * Fires when no ChunkACK arrives within 10 s of the start frame; it only reports the error and
     * sends no abort frame.
     */
    Runnable rStartUpdateTimeOut = new Runnable() {
        @Override
        public void run() {
            _firmwareUpdateStatus = Device.UpdateStatus.UpdateError;
            mirDevice.softwareUpdateProgress(0.0f, _firmwareUpdateStatus, "Update start timed out");
        }
    };

    /**
     * Re-armed after every recognised reply while the update runs; if the device stays silent for
     * 7 s, it sends the abort frame and reports failure with the current progress.
     */
    Handler hAckTimeOut = new Handler();
    Runnable rAckTimeOut = new Runnable() {
        @Override
        public void run() {
            setOutdataValue(updateTimedOut());
            writeCharacteristic(outData);
            _firmwareUpdateStatus = Device.UpdateStatus.UpdateError;
            mirDevice.softwareUpdateProgress(getFirmwareUpdateProgress(), _firmwareUpdateStatus, "Communication timed out");
        }
    };


    /**
     * Reply kinds for the firmware transfer. DiscardedMessage covers bad checksums and unknown
     * codes, and Canc restarts the whole procedure.
     */
    enum AckType {ChunkACK, ChunkNAK, PageACK, PageNAK, PageHeaderACK, PageHeaderNAK, DiscardedMessage, Canc}

    /**
     * Selects the template in sendCommand and is stored in currentCommand; Cod_SET_PROT2 goes
     * through sendActivation, and several others through their own send methods.
     */
    enum Command {
        Cod_START_PefFev1_0B,
        Cod_START_PefFev1_09,
        Cod_START_Fvc,
        Cod_STOP_TEST,
        Cod_START_Oxi,
        Cod_TEST_FLOW_TIME,
        Cod_TEST_FVC_PLUS,
        Cod_ON_BLE,
        Cod_SET_PROT2,
        Cod_TEST_VC,
        Cod_TEST_ECG,
        Cod_READY,
        Cod_SEND_LAST_TEST_RAW,
        Cod_SEND_LAST_TEST,
        Cod_SEND_LAST_RESULT,
        Cod_SEND_N_RESULT,
        Cod_SEND_ALL_RESULT,
        Cod_SEND_N_TEST,
        Cod_SEND_NT_TEST,
        Cod_SETTING,
        Cod_ERASE,
        Cod_RECUPERA_RAW,
        Cod_RECUPERA_ARC
    }

    /**
     * Rejects any reply whose XOR of all bytes but the last differs from the last byte. It then
     * classifies by byte 0 (21, 6 or 24) and byte 1, where 0 means page header, 6 means page and
     * -1, that is 0xFF, means chunk.
     */
    AckType getAckType(byte[] data) {

        byte cs = 0;
        for (int i = 0; i < data.length - 1; i++) {
            cs ^= data[i];
        }
        if (!(cs == data[data.length - 1])) {
            return AckType.DiscardedMessage;
        }

        switch (data[0]) {
            case 21: // NAK
                switch (data[1]) {
                    case 0x0:
                        return AckType.PageHeaderNAK;
                    case 0x6:
                        return AckType.PageNAK;
                    case -1:
                        return AckType.ChunkNAK;
                }

                break;
            case 6: // ACK
                switch (data[1]) {
                    case 0x0:
                        return AckType.PageHeaderACK;
                    case 0x6:
                        return AckType.PageACK;
                    case -1:
                        return AckType.ChunkACK;
                }

                break;
            case 24: // CANC
                if (data[1] == 24) {
                    return AckType.Canc;
                }
                break;
        }

        return AckType.DiscardedMessage;
    }

    // Parses a firmware update response and returns the next frame to send
    byte[] getFrameByParsingResponse(byte[] inData) {

        // This local variable shadows the outData field; it holds the frame to send, or null when
        // nothing is to be sent.
        byte[] outData = null;
        AckType at = getAckType(inData);

        // Any recognised reply, even a NAK, stops the 7 s silence timer; it is re-armed below if
        // the update is still running.
        if (at != AckType.DiscardedMessage) {
            hAckTimeOut.removeCallbacks(rAckTimeOut);
        }

        switch (at) {
            // Only a ChunkACK cancels the start timeout, so the header ACK for page 0 alone does
            // not.
            case ChunkACK:
                chunkRetries = 0;
                outData = getNextFrame();
                hStartUpdateTimeOut.removeCallbacks(rStartUpdateTimeOut);
                break;
            case PageACK:
                pageRetries = 0;
                outData = getNextFrame();
                break;
            // Once a header is accepted, the first chunk of that page is sent with the cursor
            // unchanged.
            case PageHeaderACK:
                chunkRetries = 0;
                outData = getCurrentFrame();
                break;
            // A chunk NAK resends the same frame; the sixth consecutive one sets UpdateError and
            // nothing is sent.
            case ChunkNAK:
                chunkRetries += 1;
                if (chunkRetries <= MAX_CHUNK_RETRY) {
                    outData = getCurrentFrame();
                } else {
                    _firmwareUpdateStatus = Device.UpdateStatus.UpdateError;
                }
                break;
            // A page NAK rewinds to the page start and resends its header, counting in
            // pageRetries.
            case PageNAK:
                pageRetries += 1;
                if (pageRetries <= MAX_PAGE_RETRY) {
                    outData = restartPage();
                } else {
                    _firmwareUpdateStatus = Device.UpdateStatus.UpdateError;
                }
                break;
            // A header NAK also resends the header, but it counts against chunkRetries.
            case PageHeaderNAK:
                chunkRetries += 1;
                if (chunkRetries <= MAX_CHUNK_RETRY) {
                    outData = restartPage();
                } else {
                    _firmwareUpdateStatus = Device.UpdateStatus.UpdateError;
                }
                break;
            // Clears the counters and restarts from the start frame with the same image; it is
            // already a whole number of pages, so setFirmwareUpdateData adds no padding.
            case Canc:
                firmwareUpdateDataCursor = null;
                chunkRetries = null;
                pageRetries = null;
                startSoftwareUpdateProcedure(firmwareUpdateData);
                return null;
            case DiscardedMessage:
                break;
        }

        // Re-armed only while the update is in progress, so completion or a hit retry limit leaves
        // the timer off.
        if (at != AckType.DiscardedMessage) {
            if (_firmwareUpdateStatus == Device.UpdateStatus.UpdateInProgress) {
                hAckTimeOut.postDelayed(rAckTimeOut, UPDATE_ACK_TIMEOUT);
            }
        }

        return outData;
    }

    /**
     * Looks the device up on the adapter with the address held in deviceInfo.
     */
    BluetoothDevice getBluetoothRemoteDevice(String address) {
        return mBluetoothAdapter.getRemoteDevice(deviceInfo.getAddress());
    }

    /**
     * Byte 0 is 9, bytes 1-2 hold the page CRC high byte first, byte 3 is 1, byte 4 is the page
     * number and byte 5 is 255 minus it, followed by 0xFF filler and the XOR checksum.
     */
    private byte[] getHeaderForCurrentPage() {

        int numPage = firmwareUpdateDataCursor / FIRMWARE_PAGE_SIZE;

        byte pageNumber;
        byte[] headerFrame = new byte[FRAME_LENGTH];

        int headerCRC = getCRCForPage(numPage);
        // Page numbers run 1 to 255 for pages 0 to 254, then wrap modulo 255, so page 255 is sent
        // as 0 and page 256 as 1.
        if (numPage < 0xff) {
            pageNumber = (byte) ((numPage % 255) + 1);
        } else {
            pageNumber = (byte) (numPage % 255);
        }

        headerFrame[0] = 0x09;
        headerFrame[1] = (byte) (0xFFFF & (headerCRC >> 8));
        headerFrame[2] = (byte) (headerCRC & 0xff);
        headerFrame[3] = (byte) 0x01;
        headerFrame[4] = pageNumber;
        headerFrame[5] = (byte) (255 - pageNumber);

        // Padding
        for (int i = 6; i < FRAME_LENGTH - 1; i++) {
            headerFrame[i] = (byte) 0xFF;
        }

        headerFrame = appendChecksumToFrame(headerFrame);

        return headerFrame;
    }

    /**
     * Percent of the image passed, to one decimal; for example, cursor 200 of 384 gives
     * round(200*1000/384) = 521, reported as 52.1. The initial negative cursor counts as 0.
     */
    private float getFirmwareUpdateProgress() {

        float cursor = firmwareUpdateDataCursor;
        float fileSize = firmwareUpdateData.length;

        if (cursor < 0) {
            cursor = 0;
        }
        if (cursor >= fileSize) {
            return 100f;
        } else {
            return ((Math.round(cursor * 100f * 10f / fileSize)) / 10f);
        }
    }

    /**
     * CRC-16 with polynomial 0x1021, starting from 0 and feeding bits most significant first, over
     * one 128-byte page; a page past the end gives 0xFFFF. Masking with 0xFFFF after each shift
     * keeps the int to 16 bits.
     */
    private int getCRCForPage(int pageNumber) {
        int sum = 0, i, c;
        int memCursor = pageNumber * FIRMWARE_PAGE_SIZE;

        byte[] buffer = new byte[FIRMWARE_PAGE_SIZE];

        if (pageNumber >= firmwareUpdateData.length / FIRMWARE_PAGE_SIZE)
            return 0xffff;

        for (i = 0; i < FIRMWARE_PAGE_SIZE; i++) {
            buffer[i] = firmwareUpdateData[memCursor++];
        }

        for (i = 0; i < FIRMWARE_PAGE_SIZE; i++) {
            c = buffer[i] & 0xFF;
            sum = sum ^ c << 8;
            sum &= 0xFFFF;
            for (int j = 0; j < 8; j++) {
                sum = (sum & 0x8000) > 0 ? sum << 1 ^ 0x1021 : sum << 1;
                sum &= 0xFFFF;
            }
        }
        return sum;
    }

    /**
     * Rounds the cursor down to its page start, for example 176 to 128, and returns that page's
     * header so the whole page is sent again.
     */
    private byte[] restartPage() {

        firmwareUpdateDataCursor = (firmwareUpdateDataCursor / FIRMWARE_PAGE_SIZE) * FIRMWARE_PAGE_SIZE;
        return getHeaderForCurrentPage();
    }

    /**
     * Retries a rejected read request up to five times, 100 ms apart; the value itself comes back
     * through onCharacteristicRead. Returns false at once with no GATT link.
     */
    private boolean readCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {

        boolean result = false;
        int count = 0;

        while (!result && count < MAX_CHUNK_RETRY) {

            if (mBluetoothGatt == null) {
                return false;
            }

            result = mBluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);

            if (result == false) {
                waitMilliseconds(100);
                count += 1;
            }
        }
        return result;
    }

    /**
     * Above the handler SDK constant, the write runs later on the handler thread and the result
     * only says whether it was queued, not whether GATT accepted it; otherwise the write runs here
     * with its retries.
     */
    private boolean writeCharacteristic(final BluetoothGattCharacteristic bluetoothGattCharacteristic) {

        // Posting here and in setOutdataValue to the same handler keeps each value set ahead of
        // the write that follows it.
        if (Build.VERSION.SDK_INT > SdkConstants.MIN_ANDROID_SDK_FOR_HANDLER_THREAD) {
            return handler.post(new Runnable() {
                @Override
                public void run() {
                    doWriteCharacteristic(bluetoothGattCharacteristic);
                }
            });
        } else {
            return doWriteCharacteristic(bluetoothGattCharacteristic);
        }
    }

    /**
     * Same five-try, 100 ms retry loop as reads.
     */
    private boolean doWriteCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {

        boolean result = false;
        int count = 0;

        while (!result && count < MAX_CHUNK_RETRY) {

            if (mBluetoothGatt == null) {
                return false;
            }

            result = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);

            if (!result) {
                waitMilliseconds(100);
                count += 1;
            }
        }
        return result;
    }

    /**
     * Sets the bytes for the out characteristic, on the handler thread when one is used, so the
     * set stays ordered with the writes posted there.
     */
    private void setOutdataValue(final byte[] value) {

        if (Build.VERSION.SDK_INT > SdkConstants.MIN_ANDROID_SDK_FOR_HANDLER_THREAD) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    outData.setValue(value);
                }
            });
        } else {
            outData.setValue(value);
        }
    }

    /**
     * Blocks the calling thread by waiting on this object's monitor; an interrupt only prints the
     * stack trace and ends the wait early.
     */
    private void waitMilliseconds(int millis) {
        try {
            synchronized (this) {
                this.wait(millis);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void notifyDeviceConnected() {
        AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
            @Override
            public void execute() {
                for (final DeviceManagerCallback deviceManagerCallback : deviceManagerCallbacks) {
                    deviceManagerCallback.deviceConnected(mirDevice);
                }
            }
        });
    }

    /**
     * The Device hears of the disconnect first, on the calling thread, and then the listeners do
     * on the main thread.
     */
    private void notifyDeviceDisconnected() {
        if (mirDevice != null) {
            mirDevice.deviceDisconnected();
        }
        AsyncUtil.doOnMainThread(new AsyncUtil.Block() {
            @Override
            public void execute() {
                for (final DeviceManagerCallback deviceManagerCallback : deviceManagerCallbacks) {
                    deviceManagerCallback.deviceDisconnected(mirDevice);
                }
            }
        });
    }



    /**
     * Chooses the scan callback type by API level to match what startDiscovery and stopDiscovery
     * use, and starts the background write thread when the SDK level allows.
     */
    private DeviceManager() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLeScanCallback =
                    new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            parseDevice(result.getDevice());
                        }
                    };
        } else {
            myListener = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    parseDevice(device);
                }
            };
        }

        if (Build.VERSION.SDK_INT > SdkConstants.MIN_ANDROID_SDK_FOR_HANDLER_THREAD) {
            HandlerThread handlerThread = new HandlerThread("spirobanksmart");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }




    /**
     * Runs the connect chain: the connected state starts service discovery, discovery stores the
     * characteristics and reads the step volume, and each read callback then reads the next value
     * up to the firmware version, where notifications are enabled and the device is declared
     * connected.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,
                                            int status,
                                            int newState) {

            Logger.logDeviceManager("mGattCallback - onConnectionStateChange: newState " + newState + " status " + status +
                    " " + tryConnection + " " + tryReConnection);

            // A connected state outside any attempt is ignored, so no services are discovered for
            // it.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (tryConnection || tryReConnection) {
                    gatt.discoverServices();
                }
            } else {
                // Any state other than connected counts as a drop.
                if (deviceConnected) {
                    // Removed before deviceConnected clears, so a connect that waits for this
                    // disconnect posts its own timeout afterwards.
                    hTimeoutConnection.removeCallbacks(runTimeoutConnection);
                    deviceConnected = false;
                    closeBluetoothGatt();
                    notifyDeviceDisconnected();
                } else {
                    // If the first attempt failed with an error status, there is one retry through
                    // BluetoothGatt.connect with a 28 s timeout, or failure at once if that cannot
                    // start.
                    if (tryConnection) {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            hTimeoutConnection.removeCallbacks(runTimeoutConnection);

                            if (mBluetoothGatt == null) {
                                connectionFailed();
                            } else {
                                if (mBluetoothGatt.connect()) {

                                    tryReConnection = true;
                                    tryConnection = false;
                                    hTimeoutConnection.postDelayed(runTimeoutConnection, 28000);
                                } else {
                                    connectionFailed();
                                }
                            }
                            // Returns so the retry timeout just posted is not removed below.
                            return;
                        } else {
                            // A disconnect with success status during the first attempt is treated
                            // as a failure, without retry.
                            connectionFailed();
                        }
                    } else {
                        if (tryReConnection) {
                            connectionFailed();
                        }
                    }
                    // Clears the connect timeout after failure handling so it cannot report the
                    // same failure again.
                    hTimeoutConnection.removeCallbacks(runTimeoutConnection);
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // A failed discovery ends the attempt; otherwise characteristics are matched by
            // service and UUID.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                for (BluetoothGattService service : gatt.getServices()) {

                    String serviceUUID = service.getUuid().toString();
                    if (serviceUUID.equals(UUID_Service)) {

                        waitMilliseconds(100);

                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                            if (characteristic.getUuid().toString().equals(UUID_Out)) {
                                outData = characteristic;
                            }

                            if (characteristic.getUuid().toString().equals(UUID_In)) {
                                inData = characteristic;
                            }

                            if (characteristic.getUuid().toString().equals(UUID_VolumeStep)) {
                                stepVolumeCharacteristic = characteristic;
                            }

                            if (characteristic.getUuid().toString().equals(UUID_DeviceStatus)) {
                                deviceStatusCharacteristic = characteristic;
                            }
                        }

                        // Enable reading
                        if (mBluetoothGatt != null) {
                            // Enables local notification delivery for the in characteristic and
                            // starts the read chain with the step volume; the descriptor write
                            // that enables notifications on the device waits until the firmware
                            // version read.
                            mBluetoothGatt.setCharacteristicNotification(inData, true);
                            readCharacteristic(stepVolumeCharacteristic);

                        }

                        waitMilliseconds(100);

                        if (service == null) {
                            connectionFailed();
                        }
                    }

                    // Stores the device-information characteristics the read chain uses; one the
                    // device lacks stays null or keeps its value from an earlier link.
                    if (serviceUUID.equals(UUID_ServiceInfo)) {

                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                            switch (characteristic.getUuid().toString()) {
                                case UUID_SwVersion:
                                    swVersionCharacteristic = characteristic;
                                    break;

                                case UUID_ModelNumber:
                                    modelNumberCharacteristic = characteristic;
                                    break;

                                case UUID_FwVersion:
                                    fwVersionCharacteristic = characteristic;
                                    break;
                            }
                        }
                    }

                    if (serviceUUID.equals(UUID_ServiceBattery)) {

                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                            if (characteristic.getUuid().toString().equals(UUID_Battery)) {
                                batteryLevelCharacteristic = characteristic;
                            }
                        }
                    }
                }
            } else {
                connectionFailed();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            Logger.logDeviceManager("mGattCallback - onCharacteristicRead: UUID " + characteristic.getUuid().toString());

            switch (characteristic.getUuid().toString()) {
                case UUID_VolumeStep:
                    // Each read stores its value and requests the next, in the order step volume,
                    // software version, model number, firmware version; the Device is built only
                    // at the end, so this order must hold.
                    stepVolume = characteristic.getValue()[0] & 0xff;
                    readCharacteristic(swVersionCharacteristic);
                    break;
                case UUID_SwVersion:
                    swVersion = characteristic.getStringValue(0);
                    readCharacteristic(modelNumberCharacteristic);
                    break;
                case UUID_ModelNumber:
                    modelNumber = characteristic.getStringValue(0);
                    readCharacteristic(fwVersionCharacteristic);
                    break;
                case UUID_DeviceStatus:

                    synchronized (this) {
                        if (mirDevice != null) {
                            mirDevice.setDeviceStatus(Parser.parseDeviceStatus(mirDevice, characteristic.getValue()));
                        }
                        // Bit 0x80 of byte 1 means ready; isDeviceReady polls this.
                        deviceReady = (characteristic.getValue()[1] & 0x80) == 0x80;
                    }

                    Logger.logDeviceManager("mGattCallback - onCharacteristicRead: deviceReady is " + deviceReady);

                    // For the status read after a command write, a clear bit 0x40 in byte 1 means
                    // the device rejected the command, and the Device is told.
                    if (verifyCommand) {
                        Logger.logDeviceManager("mGattCallback - onCharacteristicRead: checking command, since verifyCommand is true");

                        if ((characteristic.getValue()[1] & 0x40) == 0x40) {

                        } else {
                            Logger.logDeviceManager("mGattCallback - onCharacteristicRead: command not supported");
                            mirDevice.commandNotSupported();
                        }
                        verifyCommand = false;
                    }
                    // Every status read clears the current command, including the readiness polls.
                    currentCommand = null;
                    break;

                // Battery level
                case UUID_Battery:
                    // The raw signed byte is passed on, so values above 127 arrive negative.
                    byte batteryLevel = characteristic.getValue()[0];
                    Logger.logDeviceManager("mGattCallback - onCharacteristicRead: received device battery level " + batteryLevel);
                    mirDevice.setBatteryLevel(batteryLevel);
                    break;

                // Firmware version
                case UUID_FwVersion:
                    boolean notificationResult = false;

                    // The firmware revision value is passed to Device as its hardware version.
                    String hwVersion = characteristic.getStringValue(0);
                    // Writes the enable-notifications value to every descriptor of the in
                    // characteristic; notificationResult keeps the outcome of the last write only.
                    for (BluetoothGattDescriptor descriptor : inData.getDescriptors()) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (mBluetoothGatt != null) {
                            notificationResult = mBluetoothGatt.writeDescriptor(descriptor);
                        }
                    }

                    mirDevice = new Device(deviceInfo, stepVolume, swVersion, hwVersion, modelNumber);
                    // The connection counts as complete only if that request was accepted. Then
                    // the device is saved to preferences, the flags and timeout are cleared, the
                    // update status is reset and the listeners are told.
                    if (notificationResult) {

                        // Write address on shared preferences onConnection
                        SharedPreferences settings = currContext.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                        settings.edit()
                                .putString("address", deviceInfo.getAddress())
                                .putString("name", deviceInfo.getName())
                                .putString("protocol", deviceInfo.getProtocol())
                                .putString("serialNumber", deviceInfo.getSerialNumber())
                                .putString("advertisementDataName", deviceInfo.getAdvertisementDataName())
                                .apply();

                        deviceConnected = true;
                        resetConnectionFlags();
                        hTimeoutConnection.removeCallbacks(runTimeoutConnection);

                        _firmwareUpdateStatus = Device.UpdateStatus.UpdateOFF;
                        Logger.logDeviceManager("mGattCallback - onCharacteristicRead: notifyDeviceConnected");
                        notifyDeviceConnected();
                    } else {
                        Logger.logDeviceManagerError("mGattCallback - onCharacteristicRead: connectionFailed");
                        connectionFailed();
                    }
                    break;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            Logger.logDeviceManager("mGattCallback - onCharacteristicChanged: " + Arrays.toString(characteristic.getValue()));

            // Only notifications from the in characteristic while connected are handled; during an
            // update they go to handleInDATA as hex text, otherwise to the parser with the Device.
            if (characteristic.getUuid().toString().equals(UUID_In)) {

                if (!deviceConnected) {
                    Logger.logDeviceManager("mGattCallback - onCharacteristicChanged: DATA_IN");
                    Logger.logDeviceManagerWarning("mGattCallback - onCharacteristicChanged: device not connected");
                    return;
                }

                Logger.logDeviceManager("mGattCallback - onCharacteristicChanged: DATA_IN " + HexUtility.bytesToHex(characteristic.getValue()));

                if (_firmwareUpdateStatus == Device.UpdateStatus.UpdateInProgress) {
                    Logger.logDeviceManager("mGattCallback - onCharacteristicChanged: firmware update in progress");

                    // Hex-encoding the bytes into a Bundle hands handleInDATA its own string, so
                    // later changes to the characteristic value do not affect it.
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("inDATA", HexUtility.bytesToHex(characteristic.getValue()));
                    message.setData(bundle);
                    handleInDATA.sendMessage(message);

                } else {

                    Logger.logDeviceManager("mGattCallback - onCharacteristicChanged: sending to parser");
                    Parser.parseData(mirDevice, characteristic.getValue());
                }
            }
        }
    };

    /**
     * Runs on the Looper of the thread that created the instance; it turns each firmware reply
     * into the next frame, writes it and reports progress.
     */
    Handler handleInDATA = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] rawFrame = HexUtility.hexStringToByteArray(msg.getData().getString("inDATA"));

            byte[] nextFrame = getFrameByParsingResponse(rawFrame);

            // Below API 21, each reply is followed by a 150 ms pause before the next frame.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                waitMilliseconds(150);
            }

            if (nextFrame != null) {
                setOutdataValue(nextFrame);
                // Up to 501 writes, 1 ms apart; with a handler thread, the first write only queues
                // and returns true.
                int loops = 0;
                do { // Retry the write until it is accepted
                    loops++;
                    if (!writeCharacteristic(outData)) {
                        waitMilliseconds(1);

                    } else {
                        break;
                    }
                } while (loops <= 500);
            }

            float progress = getFirmwareUpdateProgress();

            // Once the end frame has been acknowledged, sends the closing frame, waits 350 ms and
            // drops the link; progress is then reported as 100 with UpdateComplete.
            if (_firmwareUpdateStatus == Device.UpdateStatus.UpdateComplete) {
                waitMilliseconds(150);

                String finalFrame = "00B21234560000000000000000000000004E";
                setOutdataValue(HexUtility.hexStringToByteArray(finalFrame));
                writeCharacteristic(outData);
                waitMilliseconds(350);
                disconnect();
            }

            // Progress is reported after every processed reply, including discarded ones and
            // errors.
            mirDevice.softwareUpdateProgress(progress, _firmwareUpdateStatus, "");
        }
    };
}
