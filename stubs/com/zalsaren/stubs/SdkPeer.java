/*
 * Stand-in part of the stand-in spirometer: the SDK service as a plain device speaks it in
 * application mode (status, volume step, battery level, and the page/chunk firmware update that
 * checks frames and page CRCs, keeps the image and restarts with the version it carries).
 */
package com.zalsaren.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

class SdkPeer implements GattPeer {

    static final UUID SERVICE = UUID.fromString("7f04f3f0-b665-11e3-a5e2-0800200c9a66");
    static final UUID OUT = UUID.fromString("92b403f0-b665-11e3-a5e2-0800200c9a66");
    static final UUID IN = UUID.fromString("7d32c0f0-bef5-11e3-b1b6-0800200c9a66");
    static final UUID VOLUME_STEP = UUID.fromString("f9f84152-b667-11e3-a5e2-0800200c9a66");
    static final UUID DEVICE_STATUS = UUID.fromString("2d417c80-b667-11e3-a5e2-0800200c9a66");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int PAGE_SIZE = 128;
    private static final int CHUNK_SIZE = 16;
    private static final byte ACK = 6;
    private static final byte NAK = 21;
    private static final byte HEADER = 0x00;
    private static final byte PAGE = 0x06;
    private static final byte CHUNK = (byte) 0xFF;

    private final StandInSpirometer device;
    private boolean notifying;
    private boolean commandAccepted;

    /** The update being received: null when none was started. */
    private ByteArrayOutputStream image;
    private byte[] page;
    private int pageCrc;
    private int nextChunk;
    private boolean imageComplete;

    SdkPeer(StandInSpirometer device) {
        this.device = device;
    }

    @Override
    public List<BluetoothGattService> services() {
        if (device.getMode() != StandInSpirometer.Mode.APPLICATION) {
            return Collections.emptyList();
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(OUT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(IN,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        in.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(in);
        service.addCharacteristic(new BluetoothGattCharacteristic(VOLUME_STEP,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(DEVICE_STATUS,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        return Arrays.asList(service, battery);
    }

    @Override
    public byte[] read(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(VOLUME_STEP)) {
            return new byte[]{(byte) device.getVolumeStep()};
        }
        if (uuid.equals(DEVICE_STATUS)) {
            // Byte 1: 0x80 ready (no update being received), 0x40 the last command was accepted.
            return new byte[]{0, (byte) ((image == null ? 0x80 : 0) | (commandAccepted ? 0x40 : 0))};
        }
        if (uuid.equals(BATTERY_LEVEL)) {
            return new byte[]{(byte) device.getBatteryLevel()};
        }
        return null;
    }

    @Override
    public void descriptorWritten(BluetoothGattDescriptor descriptor, byte[] value) {
        if (descriptor.getCharacteristic().getUuid().equals(IN)) {
            notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    @Override
    public void linkChanged(boolean connected) {
        notifying = false;
        image = null;
    }

    @Override
    public boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!characteristic.getUuid().equals(OUT)) {
            return false;
        }
        if (value.length > 1 && value[0] == 0) {
            command(value);
        } else if (image != null && value.length > 2) {
            frame(value);
        }
        return true;
    }

    /** A command: 0x00, code, data, byte-sum checksum. */
    private void command(byte[] value) {
        byte sum = 0;
        for (int i = 0; i < value.length - 1; i++) {
            sum += value[i];
        }
        boolean start = value[1] == (byte) 0x80;
        boolean restart = value[1] == (byte) 0xB2 && value.length > 4
                && value[2] == 0x12 && value[3] == 0x34 && value[4] == 0x56;
        commandAccepted = sum == value[value.length - 1] && (start || restart);
        if (!commandAccepted) {
            return;
        }
        if (start) {
            image = new ByteArrayOutputStream();
            page = null;
            imageComplete = false;
            reply(ACK, CHUNK);
        } else {
            if (image != null && imageComplete) {
                String version = StandInSpirometer.versionOf(image.toByteArray());
                if (version != null) {
                    device.setApplicationVersion(version);
                }
            }
            image = null;
            device.restart(StandInSpirometer.Mode.APPLICATION);
        }
    }

    /** An update frame: page header (9), chunk (1..8), end (10) or abort (11), XOR checksum last. */
    private void frame(byte[] value) {
        byte xor = 0;
        for (int i = 0; i < value.length - 1; i++) {
            xor ^= value[i];
        }
        boolean valid = xor == value[value.length - 1];
        int type = value[0];
        if (type == 11) {
            image = null;
        } else if (type == 10) {
            imageComplete = valid;
            reply(valid ? ACK : NAK, CHUNK);
        } else if (type == 9) {
            int pageNumber = value[4] & 0xFF;
            int pages = image.size() / PAGE_SIZE;
            int expected = pages < 0xFF ? pages % 255 + 1 : pages % 255;
            if (valid && value[3] == 1 && pageNumber == expected && (value[5] & 0xFF) == 255 - pageNumber) {
                page = new byte[PAGE_SIZE];
                pageCrc = ((value[1] & 0xFF) << 8) | (value[2] & 0xFF);
                nextChunk = 1;
                reply(ACK, HEADER);
            } else {
                page = null;
                reply(NAK, HEADER);
            }
        } else if (page != null && type == nextChunk && valid && value.length == CHUNK_SIZE + 2) {
            System.arraycopy(value, 1, page, (type - 1) * CHUNK_SIZE, CHUNK_SIZE);
            nextChunk++;
            if (type < PAGE_SIZE / CHUNK_SIZE) {
                reply(ACK, CHUNK);
            } else if (crc16(page) == pageCrc) {
                image.write(page, 0, PAGE_SIZE);
                page = null;
                reply(ACK, PAGE);
            } else {
                page = null;
                reply(NAK, PAGE);
            }
        } else {
            reply(NAK, CHUNK);
        }
    }

    /** CRC-16, polynomial 0x1021, initial value 0, MSB first. */
    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                crc &= 0xFFFF;
            }
        }
        return crc;
    }

    /** An answer frame on In: ACK or NAK, the stage it answers, XOR checksum. */
    private void reply(byte type, byte stage) {
        if (notifying) {
            device.notify(IN, new byte[]{type, stage, (byte) (type ^ stage)});
        }
    }
}
