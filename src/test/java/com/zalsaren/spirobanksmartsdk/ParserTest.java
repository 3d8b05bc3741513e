package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import static com.zalsaren.spirobanksmartsdk.QualityMessage.*;

public class ParserTest {

    private static int cleared(int... bits) {
        int code = 0xFFFF;
        for (int bit : bits) code &= ~(1 << bit);
        return code;
    }

    private static QualityMessage fvc(int code, double age) {
        return Parser.parseAts2015FvcQualityMessage(code, age);
    }

    private static QualityMessage pef(int code, int fev1_cL, int eVol_mL, int pefTime_msec, double age) {
        return Parser.parseAts2015PefFev1QualityMessage(code, fev1_cL, eVol_mL, pefTime_msec, age);
    }

    @Test
    public void ats2015FvcReturnsFirstFailureInOrder() {
        assertEquals(GOOD_BLOW, fvc(cleared(), 30));
        assertEquals(NOT_AVAILABLE, fvc(-1, 30));
        assertEquals(DONT_HESITATE, fvc(cleared(7, 6, 5, 2, 4, 11), 30));
        assertEquals(BLOW_OUT_FASTER, fvc(cleared(6, 5, 2, 4, 11), 30));
        assertEquals(AVOID_COUGHING, fvc(cleared(5, 2, 4, 11), 30));
        assertEquals(ABRUPT_END, fvc(cleared(2, 4, 11), 30));
        assertEquals(BLOW_OUT_LONGER, fvc(cleared(4, 11), 30));
        // Only both FET and plateau bits cleared ask for a longer blow.
        assertEquals(GOOD_BLOW, fvc(cleared(4), 30));
        assertEquals(GOOD_BLOW, fvc(cleared(11), 30));
        // Coughing: bit 3 under 7, bit 5 from 7.
        assertEquals(AVOID_COUGHING, fvc(cleared(3), 5));
        assertEquals(GOOD_BLOW, fvc(cleared(5), 5));
        assertEquals(GOOD_BLOW, fvc(cleared(3), 7));
        assertEquals(AVOID_COUGHING, fvc(cleared(5), 7));
        // FVC judges the end of the blow by bit 2 only.
        assertEquals(GOOD_BLOW, fvc(cleared(0, 1), 30));
    }

    @Test
    public void ats2015PefFev1ChecksVolumeAndPeakTimeFirst() {
        // Extrapolated volume over the larger of 150 mL and 5 % of FEV1 (300 cL -> 150 mL, 400 cL -> 200 mL).
        assertEquals(DONT_HESITATE, pef(-1, 300, 151, 80, 30));
        assertEquals(GOOD_BLOW, pef(cleared(), 300, 150, 80, 30));
        assertEquals(DONT_HESITATE, pef(cleared(), 400, 201, 80, 30));
        assertEquals(GOOD_BLOW, pef(cleared(), 400, 200, 80, 30));
        assertEquals(BLOW_OUT_FASTER, pef(cleared(), 400, 50, 121, 30));
        assertEquals(GOOD_BLOW, pef(cleared(), 400, 50, 120, 30));
        assertEquals(NOT_AVAILABLE, pef(-1, 400, 50, 80, 30));
        // Abrupt end: bit 0 under 7, bit 1 from 7; no BLOW_OUT_LONGER for PEF/FEV1.
        assertEquals(ABRUPT_END, pef(cleared(0), 400, 50, 80, 5));
        assertEquals(GOOD_BLOW, pef(cleared(1, 2, 4, 11), 400, 50, 80, 5));
        assertEquals(ABRUPT_END, pef(cleared(1), 400, 50, 80, 30));
        assertEquals(GOOD_BLOW, pef(cleared(0), 400, 50, 80, 30));
        assertEquals(DONT_HESITATE, pef(cleared(7, 6), 400, 50, 80, 30));
    }
}
