package com.zalsaren.spirobanksmartsdk;

import com.zalsaren.BitUtility;
import com.zalsaren.HexUtility;

/**
 * Reads what the device sends: status bytes, incoming data and ATS 2015 quality codes.
 */
class Parser {

    /**
     * Byte 1 of the status: 0x80 ready, 0x40 command accepted.
     */
    static DeviceStatus parseDeviceStatus(Device device, byte[] data) {
        return new DeviceStatus((data[1] & 0x80) == 0x80, (data[1] & 0x40) == 0x40);
    }

    /**
     * This app starts no test, so incoming data is only logged.
     */
    static void parseData(Device device, byte[] data) {
        Logger.logDeviceManager("Parser - parseData: " + HexUtility.bytesToHex(data));
    }

    static QualityMessage parseAts2015FvcQualityMessage(int qualityCode, double age) {
        return parseAts2015QualityCode(qualityCode, age, true);
    }

    /**
     * The extrapolated volume and the time to peak flow are checked before the quality code.
     */
    static QualityMessage parseAts2015PefFev1QualityMessage(int qualityCode, int fev1_cL, int eVol_mL, int pefTime_msec, double age) {
        // 5 % of FEV1 in mL is fev1_cL * 10 * 0.05.
        if (eVol_mL > Math.max(150.0, fev1_cL * 0.5)) {
            return QualityMessage.DONT_HESITATE;
        }
        if (pefTime_msec > 120) {
            return QualityMessage.BLOW_OUT_FASTER;
        }
        return parseAts2015QualityCode(qualityCode, age, false);
    }

    /**
     * A cleared bit is a failed check; the first failure found is the message.
     */
    private static QualityMessage parseAts2015QualityCode(int code, double age, boolean isFvc) {
        if (code < 0) {
            return QualityMessage.NOT_AVAILABLE;
        }
        if (BitUtility.isBitZero(code, 7)) {
            return QualityMessage.DONT_HESITATE;
        }
        if (BitUtility.isBitZero(code, 6)) {
            return QualityMessage.BLOW_OUT_FASTER;
        }
        if (BitUtility.isBitZero(code, age < 7.0 ? 3 : 5)) {
            return QualityMessage.AVOID_COUGHING;
        }
        if (BitUtility.isBitZero(code, isFvc ? 2 : (age < 7.0 ? 0 : 1))) {
            return QualityMessage.ABRUPT_END;
        }
        if (isFvc && BitUtility.isBitZero(code, 4) && BitUtility.isBitZero(code, 11)) {
            return QualityMessage.BLOW_OUT_LONGER;
        }
        return QualityMessage.GOOD_BLOW;
    }
}
