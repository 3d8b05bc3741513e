package com.zalsaren.spirobanksmartsdk;

/**
 * Results of a VC test.
 */
public class ResultsVc {

    private final int qualityCode;

    /**
     * @param qualityCode Quality bits (a cleared bit is a failed check)
     */
    public ResultsVc(int qualityCode) {
        this.qualityCode = qualityCode;
    }

    public int getQualityCode() {
        return qualityCode;
    }
}
