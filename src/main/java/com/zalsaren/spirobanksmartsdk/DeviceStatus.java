package com.zalsaren.spirobanksmartsdk;

/**
 * The device's state as read from its status characteristic.
 */
public class DeviceStatus {

    /** Byte 1, bit 0x80: the device is ready for a command. */
    final boolean ready;
    /** Byte 1, bit 0x40: the last command was accepted. */
    final boolean commandAccepted;

    DeviceStatus(boolean ready, boolean commandAccepted) {
        this.ready = ready;
        this.commandAccepted = commandAccepted;
    }
}
