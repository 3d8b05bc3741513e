package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DeviceInfoTest {

    private static void assertInfo(String advertised, String name, String protocol, String serial) {
        DeviceInfo info = new DeviceInfo("00:11:22:33:44:55", advertised);
        assertEquals(name, info.getName());
        assertEquals(protocol, info.getProtocol());
        assertEquals(serial, info.getSerialNumber());
        assertEquals(advertised, info.getAdvertisementDataName());
        assertEquals(name + " " + serial, info.toString());
    }

    @Test
    public void advertisedNameGivesNameProtocolAndSerial() {
        assertInfo("SM-0051234567", "SPIROBANK SMART", "5", "234567");
        assertInfo("SM*0051234567", "SPIROBANK*SMART", "5", "234567");
        assertInfo("SM-0091234567", "SPIROBANK SMART", "9", "234567");
        assertInfo("SO-0047654321", "SMART ONE", "4", "654321");
        assertInfo("SO*0047654321", "SMART*ONE", "4", "654321");
        assertInfo("SE-0071112223", "SPIROBANK OXI", "7", "112223");
        assertInfo("SX-0101112223", "SMART ONE OXI", "10", "112223");
        assertEquals(AtsStandard.UNKNOWN, new DeviceInfo("00:11:22:33:44:55", "SM-0051234567").getAtsStandard());
    }

    @Test
    public void unsupportedNamesLeaveNameProtocolAndSerialNull() {
        for (String advertised : new String[]{"Headset", "SpirobankSmart boot", "SM-0021234567", "MC-1001234567", "", null}) {
            assertInfo(advertised, null, null, null);
        }
    }

    @Test
    public void infosAreEqualByAddress() {
        assertEquals(new DeviceInfo("00:11:22:33:44:55", "SM-0051234567"),
                new DeviceInfo("00:11:22:33:44:55", "", "7", "000000", "SpirobankSmart boot"));
        assertNotEquals(new DeviceInfo("00:11:22:33:44:55", "SM-0051234567"),
                new DeviceInfo("00:11:22:33:44:56", "SM-0051234567"));
    }
}
