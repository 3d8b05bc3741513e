/*
 * Stand-in for the Bluetooth stack's GATT client link (a Robolectric shadow of BluetoothGatt):
 * carries the app's operations to the installed stand-in spirometer at the link's address and its
 * peers, and posts every callback to the main looper, as Android delivers them later on another
 * thread.
 */
package com.zalsaren.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothGatt.class)
public class StandInGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    private StandInSpirometer device;
    private volatile boolean connecting;
    private volatile boolean connected;
    private volatile boolean closed;
    private volatile List<BluetoothGattService> services = Collections.emptyList();
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

    /** connectGatt or connect: the link comes up unless the device is missing or silent. */
    void open() {
        connecting = true;
        StandInSpirometer.onMain(() -> {
            StandInSpirometer found = StandInSpirometer.at(gatt.getDevice().getAddress());
            if (!connecting || closed || connected || found == null || found.isSilent()) {
                return;
            }
            connecting = false;
            connected = true;
            device = found;
            device.linkUp(this);
            getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (closed) {
            return false;
        }
        open();
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        connecting = false;
        StandInSpirometer.onMain(() -> {
            if (connected) {
                dropped();
            }
        });
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        connecting = false;
        closed = true;
        StandInSpirometer.onMain(() -> {
            if (connected) {
                connected = false;
                device.linkDown(this);
            }
        });
    }

    /** The link went down (app or device): the app hears of it. */
    void dropped() {
        connected = false;
        device.linkDown(this);
        if (!closed) {
            getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        return whenUp(() -> {
            services = Collections.unmodifiableList(device.services());
            getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(services);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    /** Hidden BluetoothGatt.refresh(): forgets the discovered services. */
    @Implementation
    protected boolean refresh() {
        services = Collections.emptyList();
        return whenUp(() -> {
            for (GattPeer peer : device.peers()) {
                peer.refreshed();
            }
        });
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (enable) {
            notifying.add(characteristic.getUuid());
        } else {
            notifying.remove(characteristic.getUuid());
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Android returns false when the characteristic lacks the read property or another GATT
        // operation is still pending; this stub checks neither and queues every read while the
        // link is up.
        return whenUp(() -> {
            byte[] value = null;
            for (GattPeer peer : device.peers()) {
                value = peer.read(characteristic);
                if (value != null) {
                    break;
                }
            }
            int status = value == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS;
            value = value == null ? new byte[0] : value;
            characteristic.setValue(value);
            getGattCallback().onCharacteristicRead(gatt, characteristic, value, status);
        });
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return write(characteristic, characteristic.getValue());
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        // This stub gives only these two status codes and ignores the write type, where Android
        // also reports a write that is not allowed or a busy link.
        return write(characteristic, value) ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
    }

    private boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        byte[] copy = value == null ? new byte[0] : value.clone();
        // Android refuses a write to a characteristic without a write property and refuses any
        // write while another operation is pending; this stub checks neither and queues every
        // write while the link is up.
        return whenUp(() -> {
            boolean owned = false;
            for (GattPeer peer : device.peers()) {
                if (peer.write(characteristic, copy)) {
                    owned = true;
                    break;
                }
            }
            if (connected) {
                getGattCallback().onCharacteristicWrite(gatt, characteristic,
                        owned ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
            }
        });
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return writeToDescriptor(descriptor, descriptor.getValue());
    }

    @Implementation
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        return writeToDescriptor(descriptor, value) ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
    }

    private boolean writeToDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        byte[] copy = value == null ? new byte[0] : value.clone();
        return whenUp(() -> {
            for (GattPeer peer : device.peers()) {
                peer.descriptorWritten(descriptor, copy);
            }
            if (connected) {
                getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        // This stub grants the requested MTU unchanged, where Android reports the value agreed
        // with the device, which can be smaller.
        return whenUp(() -> getGattCallback().onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS));
    }

    /** A notification or indication from the device, delivered when the app enabled it. */
    void changed(UUID uuid, byte[] value) {
        if (!notifying.contains(uuid)) {
            return;
        }
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                characteristic.setValue(value);
                getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
                return;
            }
        }
    }

    /** Runs the operation later on the main looper if the link is still up then; false when it is down now. */
    private boolean whenUp(Runnable operation) {
        if (!connected) {
            return false;
        }
        StandInSpirometer.onMain(() -> {
            if (connected) {
                operation.run();
            }
        });
        return true;
    }
}
