/*
 * Stand-in for the Bluetooth stack's view of a remote device (a Robolectric shadow of
 * BluetoothDevice): the name (or the last name seen there) and class of an installed stand-in
 * spirometer at that address, and connectGatt opening a StandInGatt link to it.
 */
package com.zalsaren.stubs;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    public StandInBluetoothDevice() {
        setGattConnectionInterceptor(gatt -> ((StandInGatt) Shadow.extract(gatt)).open());
    }

    @Implementation
    @Override
    protected String getName() {
        StandInSpirometer standIn = StandInSpirometer.at(device.getAddress());
        String cached = StandInSpirometer.lastNameAt(device.getAddress());
        return standIn != null ? standIn.getName() : cached != null ? cached : super.getName();
    }

    @Implementation
    @Override
    public BluetoothClass getBluetoothClass() {
        StandInSpirometer standIn = StandInSpirometer.at(device.getAddress());
        return standIn != null ? new BluetoothClass(BluetoothClass.Device.Major.HEALTH) : super.getBluetoothClass();
    }
}
