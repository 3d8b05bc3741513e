package com.zalsaren.spirobanksmartsdk;

/**
 * Results of a PEF/FEV1 test.
 */
public class ResultsPefFev1 {

    private final DeviceInfo deviceInfo;
    private final int qualityCode;
    private final int fev1_cL;
    private final int eVol_mL;
    private final int pefTime_msec;

    /**
     * @param deviceInfo The device that ran the test
     * @param qualityCode Quality bits (a cleared bit is a failed check)
     * @param fev1_cL FEV1 in centilitres
     * @param eVol_mL Extrapolated volume in millilitres
     * @param pefTime_msec Time to peak flow in milliseconds
     */
    public ResultsPefFev1(DeviceInfo deviceInfo, int qualityCode, int fev1_cL, int eVol_mL, int pefTime_msec) {
        this.deviceInfo = deviceInfo;
        this.qualityCode = qualityCode;
        this.fev1_cL = fev1_cL;
        this.eVol_mL = eVol_mL;
        this.pefTime_msec = pefTime_msec;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public int getQualityCode() {
        return qualityCode;
    }

    public int getFev1_cL() {
        return fev1_cL;
    }

    public int geteVol_mL() {
        return eVol_mL;
    }

    public int getPefTime_msec() {
        return pefTime_msec;
    }
}
