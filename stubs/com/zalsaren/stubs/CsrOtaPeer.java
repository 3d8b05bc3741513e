/*
 * Stand-in part of the stand-in spirometer: the Bluetooth module's OTA update protocol as a plain
 * device speaks it. In application mode (CSR models) the OTA application service 0x1016 with its
 * CS block and CS key reads, and Service Changed; in CSR bootloader mode the bootloader service
 * 0x1010 with CS key reads, host validation and the image transfer, which it checks and then
 * restarts with the version the image carries. What it reports comes from its settings or from
 * what it received.
 */
package com.zalsaren.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CsrOtaPeer implements GattPeer {

    static final UUID APPLICATION_SERVICE = otau(0x1016);
    static final UUID BOOTLOADER_SERVICE = otau(0x1010);
    static final UUID VERSION = otau(0x1011);
    static final UUID CURRENT_APPLICATION = otau(0x1013);
    static final UUID DATA_TRANSFER = otau(0x1014);
    static final UUID TRANSFER_CONTROL = otau(0x1015);
    static final UUID READ_CS_KEY = otau(0x1017);
    static final UUID READ_CS_BLOCK = otau(0x1018);
    static final UUID BOOTLOADER_SOFTWARE_VERSION = otau(0x1019);
    static final UUID GATT_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    static final UUID SERVICE_CHANGED = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Key ids of the CS keys it holds. */
    static final int BLUETOOTH_ADDRESS = 1;
    static final int ENCRYPTION_ROOT = 2;
    static final int IDENTITY_ROOT = 17;
    static final int CRYSTAL_TRIM = 18;

    /** Transfer control values. */
    private static final int WAITING_FOR_VALIDATION = 0;
    private static final int READY = 1;
    private static final int IN_PROGRESS = 2;
    private static final int COMPLETE = 4;

    /** A restart comes a moment after the write that asks for it, as a reboot does. */
    private static final long RESTART_MS = 100;

    private final StandInSpirometer device;
    private final SecureRandom random = new SecureRandom();

    // Settings
    private int buildId = 7;
    private byte[] encryptionRoot = randomBytes(16);
    private byte[] identityRoot = randomBytes(16);
    private int crystalTrim = random.nextInt(0x10000);
    private int otaVersion = 6;
    private int bootloaderVersion = 6;
    private String bootloaderSoftwareVersion = "1.0";
    private boolean hostValidation;
    private byte[] sharedSecret = new byte[16];
    /** Where each key sits in its CS block memory: key id to {offset, length}. */
    private final Map<Integer, int[]> keyLayout = new LinkedHashMap<>();

    // What it received
    private int applicationSlot = 1;
    private byte[] challenge = new byte[16];
    private int transferControl = READY;
    private Integer requestedKey;
    private ByteArrayOutputStream image;
    private int refreshCount;

    public CsrOtaPeer(StandInSpirometer device) {
        this.device = device;
        keyLayout.put(BLUETOOTH_ADDRESS, new int[]{16, 6});
        keyLayout.put(ENCRYPTION_ROOT, new int[]{22, 16});
        keyLayout.put(IDENTITY_ROOT, new int[]{38, 16});
        keyLayout.put(CRYSTAL_TRIM, new int[]{54, 2});
    }

    /** The CSR OTA part of this device. */
    public static CsrOtaPeer of(StandInSpirometer device) {
        for (GattPeer peer : device.peers()) {
            if (peer instanceof CsrOtaPeer) {
                return (CsrOtaPeer) peer;
            }
        }
        return null;
    }

    private static UUID otau(int id) {
        return UUID.fromString(String.format("0000%04x-d102-11e1-9b23-00025b00a5a5", id));
    }

    @Override
    public List<BluetoothGattService> services() {
        if (device.getMode() == StandInSpirometer.Mode.CSR_BOOTLOADER) {
            BluetoothGattService service = new BluetoothGattService(BOOTLOADER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            add(service, VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
            add(service, CURRENT_APPLICATION, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
            add(service, DATA_TRANSFER, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
            add(service, TRANSFER_CONTROL, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            add(service, READ_CS_KEY, BluetoothGattCharacteristic.PROPERTY_WRITE);
            if (bootloaderSoftwareVersion != null) {
                add(service, BOOTLOADER_SOFTWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
            }
            return Collections.singletonList(service);
        }
        if (device.getMode() != StandInSpirometer.Mode.APPLICATION || device.getModelNumber().matches("G2|G3|S2|S3")) {
            return Collections.emptyList();
        }
        BluetoothGattService service = new BluetoothGattService(APPLICATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(service, VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
        add(service, CURRENT_APPLICATION, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(service, DATA_TRANSFER, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(service, READ_CS_KEY, BluetoothGattCharacteristic.PROPERTY_WRITE);
        if (device.isCsBlockSupported()) {
            add(service, READ_CS_BLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE);
        }
        BluetoothGattService gattService = new BluetoothGattService(GATT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(gattService, SERVICE_CHANGED, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        return Arrays.asList(gattService, service);
    }

    private static void add(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
    }

    @Override
    public void linkChanged(boolean connected) {
        if (connected) {
            challenge = randomBytes(16);
            transferControl = hostValidation ? WAITING_FOR_VALIDATION : READY;
            requestedKey = null;
            image = null;
        }
    }

    @Override
    public void refreshed() {
        refreshCount++;
    }

    @Override
    public byte[] read(BluetoothGattCharacteristic characteristic) {
        UUID service = characteristic.getService().getUuid();
        UUID uuid = characteristic.getUuid();
        if (service.equals(APPLICATION_SERVICE)) {
            if (uuid.equals(VERSION)) {
                return new byte[]{(byte) otaVersion};
            }
            if (uuid.equals(CURRENT_APPLICATION)) {
                return new byte[]{(byte) applicationSlot};
            }
        } else if (service.equals(BOOTLOADER_SERVICE)) {
            if (uuid.equals(VERSION)) {
                return new byte[]{(byte) bootloaderVersion};
            }
            if (uuid.equals(CURRENT_APPLICATION)) {
                return new byte[]{(byte) applicationSlot};
            }
            if (uuid.equals(TRANSFER_CONTROL)) {
                return new byte[]{(byte) transferControl};
            }
            if (uuid.equals(BOOTLOADER_SOFTWARE_VERSION)) {
                return bootloaderSoftwareVersion.getBytes(StandardCharsets.US_ASCII);
            }
            if (uuid.equals(DATA_TRANSFER)) {
                // After a key request the key, else the host-validation challenge
                byte[] value = requestedKey != null ? key(requestedKey) : challenge.clone();
                requestedKey = null;
                return value;
            }
        }
        return null;
    }

    @Override
    public boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID service = characteristic.getService().getUuid();
        UUID uuid = characteristic.getUuid();
        if (service.equals(APPLICATION_SERVICE)) {
            if (uuid.equals(CURRENT_APPLICATION)) {
                if (value.length > 0 && value[0] == 0) {
                    restartLater(StandInSpirometer.Mode.CSR_BOOTLOADER);
                }
            } else if (uuid.equals(READ_CS_KEY)) {
                byte[] key = value.length > 0 ? key(value[0] & 0xFF) : null;
                if (key != null) {
                    device.notify(DATA_TRANSFER, key);
                }
            } else if (uuid.equals(READ_CS_BLOCK)) {
                // Offset (2 bytes, little endian) and length (1 byte)
                if (value.length >= 3) {
                    int offset = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
                    device.notify(DATA_TRANSFER, Arrays.copyOfRange(csBlock(), offset, offset + (value[2] & 0xFF)));
                }
            } else {
                return false;
            }
            return true;
        }
        if (!service.equals(BOOTLOADER_SERVICE)) {
            return false;
        }
        if (uuid.equals(CURRENT_APPLICATION)) {
            if (value.length > 0) {
                applicationSlot = value[0] & 0xFF;
            }
        } else if (uuid.equals(READ_CS_KEY)) {
            requestedKey = value.length > 0 ? value[0] & 0xFF : null;
        } else if (uuid.equals(DATA_TRANSFER)) {
            if (transferControl == IN_PROGRESS) {
                image.write(value, 0, value.length);
            } else if (transferControl == WAITING_FOR_VALIDATION && validates(value)) {
                setTransferControl(READY);
            }
        } else if (uuid.equals(TRANSFER_CONTROL)) {
            int control = value.length > 0 ? value[0] & 0xFF : -1;
            if (control == IN_PROGRESS && transferControl == READY) {
                image = new ByteArrayOutputStream();
                setTransferControl(IN_PROGRESS);
            } else if (control == COMPLETE && transferControl == IN_PROGRESS) {
                setTransferControl(COMPLETE);
                finishTransfer(image.toByteArray());
            }
        } else {
            return false;
        }
        return true;
    }

    private void setTransferControl(int value) {
        transferControl = value;
        device.notify(TRANSFER_CONTROL, new byte[]{(byte) value});
    }

    /** The answer is the challenge XOR the shared secret. */
    private boolean validates(byte[] answer) {
        if (answer.length != challenge.length) {
            return false;
        }
        for (int i = 0; i < answer.length; i++) {
            if (answer[i] != (byte) (challenge[i] ^ sharedSecret[i % sharedSecret.length])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes an image that carries a version and this device's own keys at their offsets: it then
     * runs that version. Otherwise it stays in its bootloader.
     */
    private void finishTransfer(byte[] received) {
        String version = StandInSpirometer.versionOf(received);
        boolean keysMatch = true;
        byte[] block = csBlock();
        for (int[] key : keyLayout.values()) {
            keysMatch &= received.length >= key[0] + key[1]
                    && Arrays.equals(Arrays.copyOfRange(received, key[0], key[0] + key[1]),
                    Arrays.copyOfRange(block, key[0], key[0] + key[1]));
        }
        if (version != null && keysMatch) {
            device.setBluetoothVersion(version);
            restartLater(StandInSpirometer.Mode.APPLICATION);
        } else {
            restartLater(StandInSpirometer.Mode.CSR_BOOTLOADER);
        }
    }

    private void restartLater(StandInSpirometer.Mode mode) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> device.restart(mode), RESTART_MS);
    }

    /** The value of a CS key, or null for a key it does not hold. */
    private byte[] key(int id) {
        switch (id) {
            case BLUETOOTH_ADDRESS:
                byte[] address = new byte[6];
                String[] parts = device.getAddress().split(":");
                for (int i = 0; i < 6; i++) {
                    address[i] = (byte) Integer.parseInt(parts[i], 16);
                }
                return address;
            case ENCRYPTION_ROOT:
                return encryptionRoot.clone();
            case IDENTITY_ROOT:
                return identityRoot.clone();
            case CRYSTAL_TRIM:
                return new byte[]{(byte) crystalTrim, (byte) (crystalTrim >> 8)};
            default:
                return null;
        }
    }

    /** Its CS block memory: the build id (2 bytes, little endian) at 0, each key at its offset. */
    private byte[] csBlock() {
        int size = 256;
        for (int[] key : keyLayout.values()) {
            size = Math.max(size, key[0] + key[1]);
        }
        byte[] block = new byte[size];
        block[0] = (byte) buildId;
        block[1] = (byte) (buildId >> 8);
        for (Map.Entry<Integer, int[]> entry : keyLayout.entrySet()) {
            byte[] value = key(entry.getKey());
            System.arraycopy(value, 0, block, entry.getValue()[0], Math.min(value.length, entry.getValue()[1]));
        }
        return block;
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public void setBuildId(int buildId) {
        this.buildId = buildId;
    }

    public void setEncryptionRoot(byte[] encryptionRoot) {
        this.encryptionRoot = encryptionRoot.clone();
    }

    public void setIdentityRoot(byte[] identityRoot) {
        this.identityRoot = identityRoot.clone();
    }

    public void setCrystalTrim(int crystalTrim) {
        this.crystalTrim = crystalTrim;
    }

    public void setOtaVersion(int otaVersion) {
        this.otaVersion = otaVersion;
    }

    public void setBootloaderVersion(int bootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion;
    }

    /** The bootloader's software version (0x1019), or null for a bootloader without it. */
    public void setBootloaderSoftwareVersion(String bootloaderSoftwareVersion) {
        this.bootloaderSoftwareVersion = bootloaderSoftwareVersion;
    }

    /** Whether the bootloader waits for host validation before a transfer. */
    public void setHostValidation(boolean hostValidation) {
        this.hostValidation = hostValidation;
    }

    public void setSharedSecret(byte[] sharedSecret) {
        this.sharedSecret = sharedSecret.clone();
    }

    /** Moves a key to another offset of its CS block memory. */
    public void setKeyOffset(int keyId, int offset) {
        keyLayout.get(keyId)[0] = offset;
    }

    public int getApplicationSlot() {
        return applicationSlot;
    }

    /** How often the app refreshed its attribute cache of this device. */
    public int getRefreshCount() {
        return refreshCount;
    }
}
