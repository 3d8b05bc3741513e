/*
 * Checks how DeviceInfo turns an advertised name into display name, serial and protocol, and that
 * two DeviceInfo objects compare equal by address alone.
 */
package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DeviceInfoTest {

    /** Name, protocol and serial number as toString and getProtocol give them. */
    private static String read(String advertised) {
        DeviceInfo info = new DeviceInfo("00:11:22:33:44:55", advertised);
        // Concatenation calls toString, and a null protocol prints as "null".
        return info + " / " + info.getProtocol();
    }

    @Test
    public void advertisedNameGivesNameProtocolAndSerial() {
        // In "SM-0051234567" the expected output pairs the prefix with the name, "005" with
        // protocol 5 and the last six digits with the serial.
        assertEquals("SPIROBANK SMART 234567 / 5", read("SM-0051234567"));
        assertEquals("SPIROBANK*SMART 234567 / 5", read("SM*0051234567"));
        assertEquals("SMART ONE 654321 / 4", read("SO-0047654321"));
        assertEquals("SMART*ONE 654321 / 4", read("SO*0047654321"));
        assertEquals("SPIROBANK OXI 112223 / 7", read("SE-0071112223"));
        assertEquals("SMART ONE OXI 112223 / 10", read("SX-0101112223"));
        // Unknown prefixes, an unlisted protocol, a boot name, empty and null all give the same
        // all-null result.
        for (String other : new String[]{"Headset", "SpirobankSmart boot", "SM-0021234567", "MC-1001234567", "", null}) {
            assertEquals("null null / null", read(other));
        }
        // Equal by address alone.
        assertEquals(new DeviceInfo("00:11:22:33:44:55", "SM-0051234567"),
                new DeviceInfo("00:11:22:33:44:55", "", "7", "000000", "SpirobankSmart boot"));
        // Same name, addresses differing in the last byte: not equal.
        assertNotEquals(new DeviceInfo("00:11:22:33:44:55", "SM-0051234567"),
                new DeviceInfo("00:11:22:33:44:56", "SM-0051234567"));
    }
}
