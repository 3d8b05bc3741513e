/*
 * Stand-in for a Bluetooth spirometer: one simulated device with its settings, its mode and the
 * protocols (GattPeer) it speaks over the simulated GATT link (StandInGatt). Install it to make it
 * answer at its address; advertisement() is what the host hands to a scan callback.
 */
package com.zalsaren.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInSpirometer {

    /** What the device runs: its application or one of its bootloaders. */
    public enum Mode {APPLICATION, CSR_BOOTLOADER, NORDIC_BOOTLOADER}

    /** Installed stand-ins by address. */
    private static final Map<String, StandInSpirometer> INSTALLED = new ConcurrentHashMap<>();
    /** The last name a stand-in had at each address, as the Bluetooth stack's name cache keeps it. */
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    private String name;
    private String address;
    private String modelNumber = "";
    private String bluetoothVersion = "";
    private String applicationVersion = "";
    private boolean csBlockSupported;
    private boolean silent;
    private boolean mesh;
    private int volumeStep;
    private int batteryLevel = 100;
    private Mode mode;

    private final List<GattPeer> peers;
    /** Links now up, touched on the main looper only. */
    private final List<StandInGatt> links = new ArrayList<>();

    public StandInSpirometer(String name, String address) {
        setName(name);
        this.address = address;
        peers = Arrays.asList(new DeviceInformationPeer(this), new SdkPeer(this),
                new CsrOtaPeer(this), new NordicDfuPeer(this));
    }

    /** Makes the device answer at its address (getRemoteDevice, connectGatt). */
    public StandInSpirometer install() {
        INSTALLED.put(address, this);
        NAMES.put(address, name);
        return this;
    }

    static StandInSpirometer at(String address) {
        return INSTALLED.get(address);
    }

    static String lastNameAt(String address) {
        return NAMES.get(address);
    }

    /** Its advertisement as a scan delivers it: the name, and service 0xFEF1 when it is a mesh device. */
    public ScanResult advertisement() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        if (mesh) {
            record.write(3);
            record.write(0x03);
            record.write(0xF1);
            record.write(0xFE);
        }
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
    }

    /** Sends a notification or indication of this characteristic to each connected app that enabled it. */
    public void notify(UUID characteristic, byte[] value) {
        onMain(() -> {
            for (StandInGatt link : new ArrayList<>(links)) {
                link.changed(characteristic, value);
            }
        });
    }

    /** Drops every link as a reboot does and comes back in the given mode; the app may reconnect. */
    public void restart(Mode mode) {
        onMain(() -> {
            this.mode = mode;
            for (StandInGatt link : new ArrayList<>(links)) {
                link.dropped();
            }
        });
    }

    /** The version an image carries: the text after "VERSION=" up to '\n', or null. */
    public static String versionOf(byte[] image) {
        String text = new String(image, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("VERSION=");
        if (start < 0) {
            return null;
        }
        int end = text.indexOf('\n', start);
        return text.substring(start + "VERSION=".length(), end < 0 ? text.length() : end);
    }

    List<GattPeer> peers() {
        return peers;
    }

    /** Every peer's services in the current mode, as a discovery finds them. */
    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        for (GattPeer peer : peers) {
            services.addAll(peer.services());
        }
        return services;
    }

    void linkUp(StandInGatt link) {
        links.add(link);
        if (links.size() == 1) {
            for (GattPeer peer : peers) {
                peer.linkChanged(true);
            }
        }
    }

    void linkDown(StandInGatt link) {
        if (links.remove(link) && links.isEmpty()) {
            for (GattPeer peer : peers) {
                peer.linkChanged(false);
            }
        }
    }

    /** Runs r later on the main looper, where all of the device's work and the app's callbacks happen. */
    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public String getName() {
        return name;
    }

    /** Sets the name, and the mode it implies: "Spiro BOOT" CSR bootloader, "... boot" Nordic bootloader. */
    public void setName(String name) {
        this.name = name;
        if (name.equals("Spiro BOOT")) {
            mode = Mode.CSR_BOOTLOADER;
        } else if (name.endsWith(" boot")) {
            mode = Mode.NORDIC_BOOTLOADER;
        } else {
            mode = Mode.APPLICATION;
        }
    }

    public String getAddress() {
        return address;
    }

    /** Moves the device to another address (re-registered there when installed). */
    public void setAddress(String address) {
        if (INSTALLED.remove(this.address, this)) {
            INSTALLED.put(address, this);
            NAMES.put(address, name);
        }
        this.address = address;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBluetoothVersion() {
        return bluetoothVersion;
    }

    public void setBluetoothVersion(String bluetoothVersion) {
        this.bluetoothVersion = bluetoothVersion;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public boolean isCsBlockSupported() {
        return csBlockSupported;
    }

    public void setCsBlockSupported(boolean csBlockSupported) {
        this.csBlockSupported = csBlockSupported;
    }

    public boolean isSilent() {
        return silent;
    }

    /** A silent device never answers a connection. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setMesh(boolean mesh) {
        this.mesh = mesh;
    }

    public int getVolumeStep() {
        return volumeStep;
    }

    public void setVolumeStep(int volumeStep) {
        this.volumeStep = volumeStep;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Mode getMode() {
        return mode;
    }
}
