/*
 * Stand-in part: one protocol that the stand-in spirometer (StandInSpirometer) speaks over its
 * simulated GATT link.
 */
package com.zalsaren.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface GattPeer {
    /** Services this protocol shows in the device's current mode (may be empty). */
    List<BluetoothGattService> services();

    /** Value for a read of this characteristic, or null when this peer does not own it. */
    byte[] read(BluetoothGattCharacteristic characteristic);

    /** A write from the app; false when this peer does not own the characteristic. */
    boolean write(BluetoothGattCharacteristic characteristic, byte[] value);

    /** The app wrote a descriptor (e.g. notifications on). */
    default void descriptorWritten(BluetoothGattDescriptor descriptor, byte[] value) {}

    /** The link came up (true) or went down (false). */
    default void linkChanged(boolean connected) {}

    /** The app asked the link to refresh its attribute cache (BluetoothGatt.refresh). */
    default void refreshed() {}
}
