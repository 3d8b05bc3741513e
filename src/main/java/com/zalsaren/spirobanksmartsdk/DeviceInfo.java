package com.zalsaren.spirobanksmartsdk;

import android.bluetooth.BluetoothDevice;

import com.zalsaren.fixspiro.FixSpiroConstants;

/**
 * Basic information about a spirometer: address, product name, protocol and serial number, as
 * read from its advertised name.
 */
public class DeviceInfo {

    private final String address;
    private final String name;
    private final String protocol;
    private final String serialNumber;
    private final String advertisementDataName;
    private AtsStandard atsStandard = AtsStandard.UNKNOWN;

    /**
     * Name, protocol and serial number come from the advertised name, e.g. "SM-0051234567" gives
     * "SPIROBANK SMART", "5" and "234567". An unsupported name leaves them null.
     */
    public DeviceInfo(String address, String advertisedName) {
        String productName = null;
        if (advertisedName != null) {
            if (advertisedName.matches(FixSpiroConstants.REGEX_SPIROBANK_SMART)) {
                productName = advertisedName.startsWith("SM*") ? FixSpiroConstants.SPIROBANK_SMART_STAR : FixSpiroConstants.SPIROBANK_SMART;
            } else if (advertisedName.matches(FixSpiroConstants.REGEX_SMARTONE)) {
                productName = advertisedName.startsWith("SO*") ? FixSpiroConstants.SMART_ONE_STAR : FixSpiroConstants.SMART_ONE;
            } else if (advertisedName.matches(FixSpiroConstants.REGEX_SPIROBANK_OXI)) {
                productName = FixSpiroConstants.SPIROBANK_OXI;
            } else if (advertisedName.matches(FixSpiroConstants.REGEX_SMARTONE_OXI)) {
                productName = FixSpiroConstants.SMART_ONE_OXI;
            }
        }

        this.address = address;
        this.name = productName;
        // The three digits after the prefix give the protocol: "005" is protocol "5".
        this.protocol = productName == null ? null : String.valueOf(Integer.parseInt(advertisedName.substring(3, 6)));
        this.serialNumber = productName == null ? null : advertisedName.substring(7);
        this.advertisementDataName = advertisedName;
    }

    public DeviceInfo(BluetoothDevice device) {
        this(device.getAddress(), device.getName());
    }

    public DeviceInfo(String address, String name, String protocol, String serialNumber, String advertisementDataName) {
        this.address = address;
        this.name = name;
        this.protocol = protocol;
        this.serialNumber = serialNumber;
        this.advertisementDataName = advertisementDataName;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getAdvertisementDataName() {
        return advertisementDataName;
    }

    /**
     * The standard the device judges test quality by; UNKNOWN until set.
     */
    public AtsStandard getAtsStandard() {
        return atsStandard;
    }

    public void setAtsStandard(AtsStandard atsStandard) {
        this.atsStandard = atsStandard;
    }

    /**
     * Two infos describe the same device when their addresses are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceInfo)) return false;
        return address != null && address.equals(((DeviceInfo) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }

    /**
     * Product name and serial number, e.g. "SPIROBANK SMART 234567" ("null null" for an unsupported
     * name).
     */
    @Override
    public String toString() {
        return name + " " + serialNumber;
    }
}
