package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QualityReportTest {

    static final int ALL = 0xFFFF;
    private static final Patient ADULT = new Patient(30.0);
    private static final Patient CHILD = new Patient(5.0);
    private static final DeviceInfo ATS2019 = device(AtsStandard.ATS_2019);

    static int cleared(int... bits) {
        int code = ALL;
        for (int bit : bits) code &= ~(1 << bit);
        return code;
    }

    private static DeviceInfo device(AtsStandard standard) {
        DeviceInfo info = new DeviceInfo("00:11:22:33:44:55", "SM-0051234567");
        info.setAtsStandard(standard);
        return info;
    }

    /** Messages | trial FEV1 FVC FEV0.75: Acceptable, Not, not but Usable, not and not usable (X), - n/a. */
    private static String judged(QualityReport report) {
        StringBuilder text = new StringBuilder();
        for (QualityReport.Indication indication : report.getIndications()) text.append(indication.getQualityMessage()).append(' ');
        text.append('|');
        for (AcceptabilityStatus status : new AcceptabilityStatus[]{report.getTrialAcceptability(),
                report.getFev1Acceptability(), report.getFvcAcceptability(), report.getFev075Acceptability()}) {
            text.append(' ').append("ANUX-".charAt(status.ordinal()));
        }
        return text.toString();
    }

    /** An ATS 2019 FVC test. */
    private static String fvc(int code, Patient patient, int fvc_cL, Float prior) {
        return judged(new QualityReport(new ResultsFvc(ATS2019, code, fvc_cL), patient, prior));
    }

    /** each constructor under ATS 2019, ATS 2015 and VC, with a clean code and with failures. */
    @Test
    public void eachConstructorJudgesCleanAndFailedBlows() {
        QualityReport[] clean = {
                new QualityReport(new ResultsFvc(ATS2019, ALL, 350), ADULT, null),
                new QualityReport(new ResultsFvcPlus(ATS2019, ALL, 3.5f, 3.4f), ADULT, null),
                new QualityReport(new ResultsPefFev1(ATS2019, ALL, 300, 50, 80), ADULT),
                new QualityReport(AtsStandard.ATS_2019, ADULT, ALL, 3.5f, 3.4f, 3.5f),
                new QualityReport(new ResultsFvc(device(AtsStandard.ATS_2015), ALL, 350), ADULT, null),
                new QualityReport(new ResultsPefFev1(device(AtsStandard.ATS_2015), ALL, 300, 50, 80), ADULT),
                new QualityReport(new ResultsVc(ALL), ADULT),
                new QualityReport(ALL, ADULT),
        };
        for (QualityReport report : clean) assertTrue(judged(report).startsWith("GOOD_BLOW | A "));
        // ATS 2019: two abrupt-end bits give one ABRUPT_END, then the slow peak.
        assertEquals("ABRUPT_END BLOW_OUT_FASTER | N X X -", fvc(cleared(0, 1, 6), ADULT, 350, null));
        // ATS 2015: one message, its verdict on every parameter.
        assertEquals("BLOW_OUT_FASTER | N N N N", judged(new QualityReport(new ResultsPefFev1(device(AtsStandard.ATS_2015), ALL, 300, 50, 150), ADULT)));
        // VC: FET and plateau bits both cleared, judged under ATS 2019 whatever the device says.
        assertEquals("BLOW_OUT_LONGER | N - - -", judged(new QualityReport(new ResultsVc(cleared(4, 11)), ADULT)));
        assertEquals("GOOD_BLOW | A - - -", judged(new QualityReport(cleared(4), ADULT)));
    }

    @Test
    public void ats2019AgeAndTestTypeDecideWhichBitsCount() {
        // Bits 1 and 5 count from age 7; under 7, bits 0 and 3 also fail FEV0.75, which decides the trial.
        assertEquals("ABRUPT_END | N X X -", fvc(cleared(1), ADULT, 350, null));
        assertEquals("AVOID_COUGHING | N X A -", fvc(cleared(5), ADULT, 350, null));
        assertEquals("GOOD_BLOW | A A A A", fvc(cleared(1, 5), CHILD, 150, null));
        assertEquals("AVOID_COUGHING | N X A X", fvc(cleared(3), CHILD, 150, null));
        assertEquals("ABRUPT_END | N X X X", fvc(cleared(0), CHILD, 150, null));
        // Bit 2 fails FVC only, and only in FVC tests; extrapolated volume fails all.
        assertEquals("ABRUPT_END | N A U -", fvc(cleared(2), ADULT, 350, null));
        assertEquals("GOOD_BLOW | A A A -", judged(new QualityReport(
                new ResultsPefFev1(ATS2019, cleared(2, 4, 9, 11, 13, 14), 300, 50, 80), ADULT)));
        assertEquals("DONT_HESITATE HESITATION_AT_MAX_VOLUME | N X X -", fvc(cleared(7, 8), ADULT, 350, null));
    }

    @Test
    public void ats2019PriorFvcAndInspirationChecks() {
        int noPlateau = cleared(4, 11);
        // From age 7 a shortfall over 0.15 L counts; under 7 over 0.1 L and over 10 %.
        assertEquals("BLOW_OUT_LONGER | N A U -", fvc(noPlateau, ADULT, 180, 2.0f));
        assertEquals("GOOD_BLOW | A A A -", fvc(noPlateau, ADULT, 190, 2.0f));
        assertEquals("BLOW_OUT_LONGER | N A U A", fvc(noPlateau, CHILD, 85, 1.0f));
        assertEquals("GOOD_BLOW | A A A A", fvc(noPlateau, CHILD, 185, 2.0f));
        // No prior or a plateau bit set: no comparison.
        assertEquals("GOOD_BLOW | A A A -", fvc(noPlateau, ADULT, 100, null));
        assertEquals("GOOD_BLOW | A A A -", fvc(cleared(4), ADULT, 100, 2.0f));
        // Inspiration: bits 9 and 13 need a measured FIVC, bit 14 counts without.
        int slowAndLow = cleared(9, 13);
        assertEquals("SLOW_FILLING LOW_FINAL_INSPIRATION | A A A -",
                judged(new QualityReport(new ResultsFvcPlus(ATS2019, slowAndLow, 3.5f, 3.0f), ADULT, null)));
        assertEquals("GOOD_BLOW | A A A -", judged(new QualityReport(AtsStandard.ATS_2019, ADULT, slowAndLow, 3.5f, 0f, null)));
        assertEquals("INCOMPLETE_INSPIRATION_PRIOR_TO_FVC | N U U -", fvc(cleared(14), ADULT, 350, null));
    }
}
