/*
 * Stand-in part of the stand-in spirometer: its Device Information service (0x180A) in application
 * mode, answering model number, Bluetooth firmware revision and software revision from its settings.
 */
package com.zalsaren.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Shows the Device Information service only in application mode, with three read-only
 * characteristics that give the device's model number, Bluetooth version or application version as
 * US-ASCII bytes; reads of any other characteristic give null, and every write is refused.
 */
class DeviceInformationPeer implements GattPeer {

    static final UUID SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    private final StandInSpirometer device;

    DeviceInformationPeer(StandInSpirometer device) {
        this.device = device;
    }

    @Override
    public List<BluetoothGattService> services() {
        if (device.getMode() != StandInSpirometer.Mode.APPLICATION) {
            return Collections.emptyList();
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{MODEL_NUMBER, FIRMWARE_REVISION, SOFTWARE_REVISION}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        }
        return Collections.singletonList(service);
    }

    @Override
    public byte[] read(BluetoothGattCharacteristic characteristic) {
        if (!characteristic.getService().getUuid().equals(SERVICE)) {
            return null;
        }
        UUID uuid = characteristic.getUuid();
        String value = uuid.equals(MODEL_NUMBER) ? device.getModelNumber()
                : uuid.equals(FIRMWARE_REVISION) ? device.getBluetoothVersion()
                : uuid.equals(SOFTWARE_REVISION) ? device.getApplicationVersion() : null;
        return value == null ? null : value.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        return false;
    }
}
