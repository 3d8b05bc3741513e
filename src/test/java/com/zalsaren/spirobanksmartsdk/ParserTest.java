/*
 * Checks which single QualityMessage Parser picks under ATS 2015 for FVC and for PEF/FEV1 tests.
 * The codes are built with cleared(), where a cleared bit marks a failure and the all-ones 0xFFFF
 * code marks none.
 */
package com.zalsaren.spirobanksmartsdk;

import static com.zalsaren.spirobanksmartsdk.QualityMessage.*;
import static com.zalsaren.spirobanksmartsdk.QualityReportTest.cleared;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParserTest {

    private static QualityMessage fvc(int code, double age) {
        return Parser.parseAts2015FvcQualityMessage(code, age);
    }

    private static QualityMessage pef(int code, int fev1_cL, int eVol_mL, int pefTime_msec, double age) {
        return Parser.parseAts2015PefFev1QualityMessage(code, fev1_cL, eVol_mL, pefTime_msec, age);
    }

    @Test
    public void ats2015FvcGivesTheFirstFailure() {
        // No cleared bit gives 0xFFFF, a clean blow.
        assertEquals(GOOD_BLOW, fvc(cleared(), 30));
        assertEquals(NOT_AVAILABLE, fvc(-1, 30));
        // With bits 7, 6, 5, 2, 4 and 11 all failing, bit 7 wins. Each following line removes the
        // winning bit to expose the next in priority order.
        assertEquals(DONT_HESITATE, fvc(cleared(7, 6, 5, 2, 4, 11), 30));
        assertEquals(BLOW_OUT_FASTER, fvc(cleared(6, 5, 2, 4, 11), 30));
        assertEquals(AVOID_COUGHING, fvc(cleared(5, 2, 4, 11), 30));
        assertEquals(ABRUPT_END, fvc(cleared(2, 4, 11), 30));
        assertEquals(BLOW_OUT_LONGER, fvc(cleared(4, 11), 30));
        // Coughing: bit 3 under 7, bit 5 from 7; FVC ends are judged by bit 2 alone.
        assertEquals(AVOID_COUGHING, fvc(cleared(3), 5));
        assertEquals(GOOD_BLOW, fvc(cleared(5), 5));
        assertEquals(GOOD_BLOW, fvc(cleared(3, 0, 1), 7));
    }

    @Test
    public void ats2015PefFev1ChecksVolumeAndPeakTimeFirst() {
        // Extrapolated volume over the larger of 150 mL and 5 % of FEV1 (400 cL: 200 mL).
        assertEquals(DONT_HESITATE, pef(-1, 300, 151, 80, 30));
        assertEquals(DONT_HESITATE, pef(cleared(), 400, 201, 80, 30));
        // 200 mL is not over the 200 mL limit and 120 ms is not over 120 ms, so the blow is good.
        assertEquals(GOOD_BLOW, pef(cleared(), 400, 200, 120, 30));
        // A peak time of 121 ms, just over 120, gives BLOW_OUT_FASTER.
        assertEquals(BLOW_OUT_FASTER, pef(cleared(), 400, 50, 121, 30));
        // Abrupt end: bit 0 under 7, bit 1 from 7; no BLOW_OUT_LONGER here.
        assertEquals(ABRUPT_END, pef(cleared(0), 400, 50, 80, 5));
        // A five-year-old's code with bits 1, 2, 4 and 11 cleared still passes, since only bit 0
        // counts under 7.
        assertEquals(GOOD_BLOW, pef(cleared(1, 2, 4, 11), 400, 50, 80, 5));
        assertEquals(ABRUPT_END, pef(cleared(1), 400, 50, 80, 30));
        assertEquals(GOOD_BLOW, pef(cleared(0), 400, 50, 80, 30));
    }
}
