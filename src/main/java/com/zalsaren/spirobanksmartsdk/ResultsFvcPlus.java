package com.zalsaren.spirobanksmartsdk;

/**
 * Results of an FVC+ test (expiration and the following inspiration).
 */
public class ResultsFvcPlus {

    private final DeviceInfo deviceInfo;
    private final int qualityCode;
    private final float fvc_L;
    private final float fivc_L;

    /**
     * @param deviceInfo The device that ran the test
     * @param qualityCode Quality bits (a cleared bit is a failed check)
     * @param fvc_L FVC in litres
     * @param fivc_L FIVC in litres
     */
    public ResultsFvcPlus(DeviceInfo deviceInfo, int qualityCode, float fvc_L, float fivc_L) {
        this.deviceInfo = deviceInfo;
        this.qualityCode = qualityCode;
        this.fvc_L = fvc_L;
        this.fivc_L = fivc_L;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public int getQualityCode() {
        return qualityCode;
    }

    public float getFvc_L() {
        return fvc_L;
    }

    public float getFivc_L() {
        return fivc_L;
    }
}
