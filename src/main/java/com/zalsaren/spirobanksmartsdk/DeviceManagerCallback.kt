package com.zalsaren.spirobanksmartsdk

/**
 * Interface for devices manager
 */
interface DeviceManagerCallback {
    /**
     * A device is found
     * @param deviceInfo Basic device information
     */
    fun deviceDiscovered(deviceInfo: DeviceInfo) {}

    /**
     * User tries to connect to a device that not connectable
     * @param deviceInfo Basic device information
     */
    fun deviceConnectionFailed(deviceInfo: DeviceInfo) {}

    /** Bluetooth disabled */
    fun bluetoothIsPoweredOff() {}

    /** Device is not compatible with Bluetooth LE */
    fun bluetoothLowEnergyNotSupported() {}

    /** Access fine location permission required */
    fun accessFineLocationPermissionRequired() {}

    /** Location service enabled required */
    fun locationEnabledRequired() {}

    /** Device connected */
    fun deviceConnected(device: Device) {}

    /** Device disconnected */
    fun deviceDisconnected(device: Device) {}
}
