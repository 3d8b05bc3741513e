package com.zalsaren.spirobanksmartsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A connected spirometer: its information and versions, and its software update.
 */
public class Device {

    public enum UpdateStatus {UpdateOFF, UpdateInProgress, UpdateComplete, UpdateError}

    public enum TestType {Fvc, FvcPlus, PefFev1, Vc}

    private final DeviceInfo deviceInfo;
    private final int stepVolume;
    private final String swVersion;
    private final String hwVersion;
    private final String modelNumber;
    private final List<DeviceUpdateCallback> deviceUpdateCallbacks = new ArrayList<DeviceUpdateCallback>();
    private DeviceStatus deviceStatus;
    private byte batteryLevel;
    // The test in progress; this app starts none.
    private TestType currentTestType;

    /**
     * @param swVersion Software revision (0x2A28)
     * @param hwVersion Firmware revision of the Bluetooth module (0x2A26)
     * @param modelNumber Model number (0x2A24)
     */
    Device(DeviceInfo deviceInfo, int stepVolume, String swVersion, String hwVersion, String modelNumber) {
        this.deviceInfo = deviceInfo;
        this.stepVolume = stepVolume;
        this.swVersion = swVersion;
        this.hwVersion = hwVersion;
        this.modelNumber = modelNumber;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getSoftwareVersion() {
        return swVersion;
    }

    public String getBluetoothVersion() {
        return hwVersion;
    }

    public void addDeviceUpdateCallback(DeviceUpdateCallback deviceUpdateCallback) {
        deviceUpdateCallbacks.add(deviceUpdateCallback);
    }

    public void removeDeviceUpdateCallback(DeviceUpdateCallback deviceUpdateCallback) {
        deviceUpdateCallbacks.remove(deviceUpdateCallback);
    }

    /**
     * Sends the image to the device through DeviceManager; progress reaches the update callbacks.
     */
    public void startSoftwareUpdateProcedure(Context context, byte[] data) {
        DeviceManager.getInstance(context).startSoftwareUpdateProcedure(data);
    }

    void softwareUpdateProgress(float progress, UpdateStatus status, String error) {
        // A copy, since a callback may remove itself while it is called.
        for (DeviceUpdateCallback callback : new ArrayList<DeviceUpdateCallback>(deviceUpdateCallbacks)) {
            callback.softwareUpdateProgress(progress, status, error);
        }
    }

    void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    void setBatteryLevel(byte batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    void commandNotSupported() {
        Logger.logDeviceManagerWarning("Device: command not supported");
    }

    void deviceDisconnected() {
        Logger.logDeviceManager("Device: disconnected");
    }

    TestType currentTestType() {
        return currentTestType;
    }
}
