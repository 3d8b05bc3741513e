/*
 * Stand-in: the Nordic Secure DFU side of a stand-in spirometer, for the tests and the launcher.
 * It answers the Nordic DFU library as a plain device does: it keeps the command object (init
 * packet) and data objects it is sent, reports their offset and CRC32, executes them, and after
 * the last data object restarts into the application it received, with the version that
 * application carries. The init packet is our own: application size and CRC32, 4 bytes little
 * endian each.
 */
package com.zalsaren.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

public class NordicDfuPeer implements GattPeer {
    static final UUID SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    static final UUID CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    static final UUID PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Models whose application shows the DFU service, so they are updated without a bootloader name. */
    private static final List<String> NORDIC_MODELS = Arrays.asList("G2", "G3", "S2", "S3");
    private static final int COMMAND = 1;
    private static final int DATA = 2;
    private static final int COMMAND_MAX_SIZE = 256;
    private static final int DATA_MAX_SIZE = 4096;
    /** Time the device takes to check the image and reboot after the last data object. */
    private static final long REBOOT_MS = 1000;

    private final StandInSpirometer device;
    private byte[] command = new byte[0];
    private byte[] image = new byte[0];
    /** Bytes of the image in executed data objects. */
    private int executed;
    private int objectType;
    private int receiptInterval;
    private int packetsSinceReceipt;
    private int expectedSize = -1;
    private int expectedCrc;

    public NordicDfuPeer(StandInSpirometer device) {
        this.device = device;
    }

    @Override
    public List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        StandInSpirometer.Mode mode = device.getMode();
        if (mode == StandInSpirometer.Mode.NORDIC_BOOTLOADER
                || (mode == StandInSpirometer.Mode.APPLICATION && NORDIC_MODELS.contains(device.getModelNumber()))) {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            controlPoint.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(controlPoint);
            service.addCharacteristic(new BluetoothGattCharacteristic(PACKET,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            services.add(service);
        }
        return services;
    }

    @Override
    public byte[] read(BluetoothGattCharacteristic characteristic) {
        return null;
    }

    @Override
    public boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic.getUuid().equals(PACKET)) {
            if (objectType == COMMAND) {
                command = concat(command, value);
            } else {
                image = concat(image, value);
                if (receiptInterval > 0 && ++packetsSinceReceipt == receiptInterval) {
                    packetsSinceReceipt = 0;
                    answer(3, 1, image.length, crc(image));
                }
            }
            return true;
        }
        if (!characteristic.getUuid().equals(CONTROL_POINT)) {
            return false;
        }
        ByteBuffer request = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        int opCode = value[0];
        switch (opCode) {
            case 1: // create an object of a type and size
                objectType = value[1];
                if (objectType == COMMAND) {
                    command = new byte[0];
                    image = new byte[0];
                    executed = 0;
                } else {
                    image = Arrays.copyOf(image, executed);
                }
                packetsSinceReceipt = 0;
                answer(opCode, 1);
                break;
            case 2: // packet receipt notification interval
                receiptInterval = request.getShort(1) & 0xFFFF;
                answer(opCode, 1);
                break;
            case 3: // offset and CRC32 of what the current object type received
                byte[] received = objectType == COMMAND ? command : image;
                answer(opCode, 1, received.length, crc(received));
                break;
            case 4: // execute the current object
                execute();
                break;
            case 6: // select an object type: its maximum size, offset and CRC32
                objectType = value[1];
                byte[] selected = objectType == COMMAND ? command : image;
                answer(opCode, 1, objectType == COMMAND ? COMMAND_MAX_SIZE : DATA_MAX_SIZE, selected.length, crc(selected));
                break;
        }
        return true;
    }

    /** Executes the current object; after the last data object of a valid image, reboots into it. */
    private void execute() {
        if (objectType == COMMAND) {
            ByteBuffer init = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
            expectedSize = init.getInt(0);
            expectedCrc = init.getInt(4);
            answer(4, 1);
            return;
        }
        if (image.length == expectedSize && crc(image) != expectedCrc) {
            answer(4, 10); // operation failed: the image does not match the init packet
            return;
        }
        executed = image.length;
        answer(4, 1);
        if (executed == expectedSize) {
            final String version = StandInSpirometer.versionOf(image);
            new Handler(Looper.getMainLooper()).postDelayed(() -> reboot(version), REBOOT_MS);
        }
    }

    /** Restarts into the received application; a bootloader name comes back at its address minus one. */
    private void reboot(String version) {
        boolean fromBootloader = device.getMode() == StandInSpirometer.Mode.NORDIC_BOOTLOADER
                && device.getName().endsWith("boot");
        device.setApplicationVersion(version);
        device.restart(StandInSpirometer.Mode.APPLICATION);
        if (fromBootloader) {
            String address = device.getAddress();
            int last = Integer.parseInt(address.substring(address.length() - 2), 16);
            device.setAddress(address.substring(0, address.length() - 2) + String.format("%02X", (last + 255) % 256));
        }
    }

    /** Notifies a response: 0x60, the request's op code, a status, then 32-bit little endian values. */
    private void answer(int opCode, int status, int... values) {
        ByteBuffer response = ByteBuffer.allocate(3 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        response.put((byte) 0x60).put((byte) opCode).put((byte) status);
        for (int value : values) {
            response.putInt(value);
        }
        device.notify(CONTROL_POINT, response.array());
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        byte[] joined = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, joined, head.length, tail.length);
        return joined;
    }
}
