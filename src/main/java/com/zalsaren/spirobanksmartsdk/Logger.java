/*
 * Writes the SDK's messages to the Android log under one tag, at debug, warning or error level.
 */
package com.zalsaren.spirobanksmartsdk;

import android.util.Log;

/**
 * Log output of the SDK's DeviceManager.
 */
class Logger {

    private static final String TAG = "DeviceManager";

    static void logDeviceManager(String message) {
        Log.d(TAG, message);
    }

    static void logDeviceManagerWarning(String message) {
        Log.w(TAG, message);
    }

    static void logDeviceManagerError(String message) {
        Log.e(TAG, message);
    }
}
