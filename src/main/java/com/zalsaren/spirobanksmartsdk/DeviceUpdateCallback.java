package com.zalsaren.spirobanksmartsdk;

/**
 * Receives the progress of a device software update.
 */
public interface DeviceUpdateCallback {

    /**
     * @param progress Percentage of the image sent
     * @param status Update status
     * @param error Error text, empty when there is none
     */
    void softwareUpdateProgress(float progress, Device.UpdateStatus status, String error);
}
