package com.zalsaren.spirobanksmartsdk;

/**
 * Results of an FVC test.
 */
public class ResultsFvc {

    private final DeviceInfo deviceInfo;
    private final int qualityCode;
    private final int fvc_cL;

    /**
     * @param deviceInfo The device that ran the test
     * @param qualityCode Quality bits (a cleared bit is a failed check)
     * @param fvc_cL FVC in centilitres
     */
    public ResultsFvc(DeviceInfo deviceInfo, int qualityCode, int fvc_cL) {
        this.deviceInfo = deviceInfo;
        this.qualityCode = qualityCode;
        this.fvc_cL = fvc_cL;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public int getQualityCode() {
        return qualityCode;
    }

    public int getFvc_cL() {
        return fvc_cL;
    }
}
