package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static com.zalsaren.spirobanksmartsdk.AcceptabilityStatus.*;
import static com.zalsaren.spirobanksmartsdk.QualityMessage.*;

public class QualityReportTest {

    private static final int ALL = 0xFFFF;
    private static final Patient ADULT = new Patient(30.0);
    private static final Patient CHILD = new Patient(5.0);

    private static int cleared(int... bits) {
        int code = ALL;
        for (int bit : bits) code &= ~(1 << bit);
        return code;
    }

    private static DeviceInfo device(AtsStandard standard) {
        DeviceInfo info = new DeviceInfo("00:11:22:33:44:55", "SM-0051234567");
        info.setAtsStandard(standard);
        return info;
    }

    private static List<QualityMessage> messages(QualityReport report) {
        List<QualityMessage> list = new ArrayList<>();
        for (QualityReport.Indication indication : report.getIndications()) list.add(indication.getQualityMessage());
        return list;
    }

    private static void assertReport(QualityReport report, AcceptabilityStatus trial, AcceptabilityStatus fev1,
                                     AcceptabilityStatus fvc, AcceptabilityStatus fev075, QualityMessage... expected) {
        assertEquals(Arrays.asList(expected), messages(report));
        assertEquals(trial, report.getTrialAcceptability());
        assertEquals(fev1, report.getFev1Acceptability());
        assertEquals(fvc, report.getFvcAcceptability());
        assertEquals(fev075, report.getFev075Acceptability());
    }

    /** J13: every constructor, under ATS 2019, ATS 2015 and VC, with a clean code and with failures. */
    @Test
    public void eachConstructorJudgesCleanAndFailedBlows() {
        DeviceInfo ats2019 = device(AtsStandard.ATS_2019);
        DeviceInfo ats2015 = device(AtsStandard.ATS_2015);
        QualityReport[] clean = {
                new QualityReport(new ResultsFvc(ats2019, ALL, 350), ADULT, null),
                new QualityReport(new ResultsFvcPlus(ats2019, ALL, 3.5f, 3.4f), ADULT, null),
                new QualityReport(new ResultsPefFev1(ats2019, ALL, 300, 50, 80), ADULT),
                new QualityReport(AtsStandard.ATS_2019, ADULT, ALL, 3.5f, 3.4f, 3.5f),
                new QualityReport(new ResultsFvc(ats2015, ALL, 350), ADULT, null),
                new QualityReport(new ResultsFvcPlus(ats2015, ALL, 3.5f, 3.4f), ADULT, null),
                new QualityReport(new ResultsPefFev1(ats2015, ALL, 300, 50, 80), ADULT),
                new QualityReport(new ResultsVc(ALL), ADULT),
        };
        for (QualityReport report : clean) {
            assertEquals(Arrays.asList(GOOD_BLOW), messages(report));
            assertEquals(ACCEPTABLE, report.getTrialAcceptability());
            assertEquals(AcceptabilityInstruction.NONE, report.getIndications().get(0).getInstruction());
        }
        assertEquals(Device.TestType.Fvc, clean[0].getTestType());
        assertEquals(AtsStandard.ATS_2015, clean[4].getStandardUsedByCurrentDevice());

        // ATS 2019: two abrupt-end bits give one ABRUPT_END, then the slow peak.
        QualityReport failed2019 = new QualityReport(new ResultsFvc(ats2019, cleared(0, 1, 6), 350), ADULT, null);
        assertReport(failed2019, NOT_ACCEPTABLE, NOT_ACCEPTABLE_AND_NOT_USABLE, NOT_ACCEPTABLE_AND_NOT_USABLE,
                NOT_APPLICABLE, ABRUPT_END, BLOW_OUT_FASTER);
        assertEquals(AcceptabilityInstruction.RELAX_BUT_KEEP_PUSHING, failed2019.getIndications().get(0).getInstruction());

        // ATS 2015: one message, its verdict copied to every parameter.
        QualityReport failed2015 = new QualityReport(new ResultsPefFev1(ats2015, ALL, 300, 50, 150), ADULT);
        assertReport(failed2015, NOT_ACCEPTABLE, NOT_ACCEPTABLE, NOT_ACCEPTABLE, NOT_ACCEPTABLE, BLOW_OUT_FASTER);

        // VC is judged on the FET and plateau bits together, under ATS 2019 whatever the device says.
        QualityReport vc = new QualityReport(cleared(4, 11), ADULT);
        assertReport(vc, NOT_ACCEPTABLE, NOT_APPLICABLE, NOT_APPLICABLE, NOT_APPLICABLE, BLOW_OUT_LONGER);
        assertEquals(AtsStandard.ATS_2019, vc.getStandardUsedByCurrentDevice());
        assertReport(new QualityReport(cleared(4), ADULT), ACCEPTABLE, NOT_APPLICABLE, NOT_APPLICABLE, NOT_APPLICABLE, GOOD_BLOW);

        // An unknown standard sets no FVC verdict.
        QualityReport unknown = new QualityReport(new ResultsFvc(device(AtsStandard.UNKNOWN), ALL, 350), ADULT, null);
        assertEquals(0, unknown.getIndications().size());
    }

    @Test
    public void ats2019AgeDecidesWhichBitsCount() {
        DeviceInfo info = device(AtsStandard.ATS_2019);
        // Bit 1 (abrupt end before 1 s) and bit 5 (flow drop) count from age 7 only.
        assertReport(new QualityReport(new ResultsFvc(info, cleared(1), 350), ADULT, null),
                NOT_ACCEPTABLE, NOT_ACCEPTABLE_AND_NOT_USABLE, NOT_ACCEPTABLE_AND_NOT_USABLE, NOT_APPLICABLE, ABRUPT_END);
        assertReport(new QualityReport(new ResultsFvc(info, cleared(1, 5), 150), CHILD, null),
                ACCEPTABLE, ACCEPTABLE, ACCEPTABLE, ACCEPTABLE, GOOD_BLOW);
        assertReport(new QualityReport(new ResultsFvc(info, cleared(5), 350), ADULT, null),
                NOT_ACCEPTABLE, NOT_ACCEPTABLE_AND_NOT_USABLE, ACCEPTABLE, NOT_APPLICABLE, AVOID_COUGHING);
        // Under 7, bits 0 and 3 also fail FEV0.75, which decides the trial.
        assertReport(new QualityReport(new ResultsFvc(info, cleared(3), 150), CHILD, null),
                NOT_ACCEPTABLE, NOT_ACCEPTABLE_AND_NOT_USABLE, ACCEPTABLE, NOT_ACCEPTABLE_AND_NOT_USABLE, AVOID_COUGHING);
        assertReport(new QualityReport(new ResultsFvc(info, cleared(0), 150), CHILD, null),
                NOT_ACCEPTABLE, NOT_ACCEPTABLE_AND_NOT_USABLE, NOT_ACCEPTABLE_AND_NOT_USABLE,
                NOT_ACCEPTABLE_AND_NOT_USABLE, ABRUPT_END);
        // Bit 2 fails FVC only, and only for FVC tests.
        assertReport(new QualityReport(new ResultsFvc(info, cleared(2), 350), ADULT, null),
                NOT_ACCEPTABLE, ACCEPTABLE, NOT_ACCEPTABLE_BUT_USABLE, NOT_APPLICABLE, ABRUPT_END);
        assertReport(new QualityReport(new ResultsPefFev1(info, cleared(2, 4, 9, 11, 13, 14), 300, 50, 80), ADULT),
                ACCEPTABLE, ACCEPTABLE, ACCEPTABLE, NOT_APPLICABLE, GOOD_BLOW);
        // Extrapolated volume fails everything; hesitation only adds a message.
        assertReport(new QualityReport(new ResultsFvc(info, cleared(7, 8), 350), ADULT, null),
                NOT_ACCEPTABLE, NOT_ACCEPTABLE_AND_NOT_USABLE, NOT_ACCEPTABLE_AND_NOT_USABLE, NOT_APPLICABLE,
                DONT_HESITATE, HESITATION_AT_MAX_VOLUME);
    }

    @Test
    public void ats2019ComparesShortBlowWithPriorFvc() {
        int noPlateau = cleared(4, 11);
        // From age 7 a shortfall over 0.15 L counts.
        assertReport(new QualityReport(AtsStandard.ATS_2019, ADULT, noPlateau, 1.8f, 0f, 2.0f),
                NOT_ACCEPTABLE, ACCEPTABLE, NOT_ACCEPTABLE_BUT_USABLE, NOT_APPLICABLE, BLOW_OUT_LONGER);
        assertEquals(Arrays.asList(GOOD_BLOW), messages(new QualityReport(AtsStandard.ATS_2019, ADULT, noPlateau, 1.9f, 0f, 2.0f)));
        // Under 7 it needs over 0.1 L and over 10 %.
        assertEquals(Arrays.asList(BLOW_OUT_LONGER), messages(new QualityReport(AtsStandard.ATS_2019, CHILD, noPlateau, 0.85f, 0f, 1.0f)));
        assertEquals(Arrays.asList(GOOD_BLOW), messages(new QualityReport(AtsStandard.ATS_2019, CHILD, noPlateau, 1.85f, 0f, 2.0f)));
        // No prior FVC, one of the two bits set, or a larger blow: no comparison.
        DeviceInfo info = device(AtsStandard.ATS_2019);
        assertEquals(Arrays.asList(GOOD_BLOW), messages(new QualityReport(new ResultsFvc(info, noPlateau, 100), ADULT, null)));
        assertEquals(Arrays.asList(GOOD_BLOW), messages(new QualityReport(new ResultsFvc(info, cleared(4), 100), ADULT, 2.0f)));
        assertEquals(Arrays.asList(BLOW_OUT_LONGER), messages(new QualityReport(new ResultsFvc(info, noPlateau, 100), ADULT, 2.0f)));
        assertEquals(Arrays.asList(GOOD_BLOW), messages(new QualityReport(new ResultsFvc(info, noPlateau, 250), ADULT, 2.0f)));
    }

    @Test
    public void ats2019InspirationChecksNeedAMeasuredFivc() {
        DeviceInfo info = device(AtsStandard.ATS_2019);
        int slowAndLow = cleared(9, 13);
        assertReport(new QualityReport(new ResultsFvcPlus(info, slowAndLow, 3.5f, 3.0f), ADULT, null),
                ACCEPTABLE, ACCEPTABLE, ACCEPTABLE, NOT_APPLICABLE, SLOW_FILLING, LOW_FINAL_INSPIRATION);
        assertEquals(Arrays.asList(GOOD_BLOW), messages(new QualityReport(new ResultsFvcPlus(info, slowAndLow, 3.5f, 0f), ADULT, null)));
        assertEquals(Arrays.asList(GOOD_BLOW), messages(new QualityReport(new ResultsFvc(info, slowAndLow, 350), ADULT, null)));
        // Bit 14 counts with or without FIVC: not acceptable but usable.
        assertReport(new QualityReport(new ResultsFvc(info, cleared(14), 350), ADULT, null),
                NOT_ACCEPTABLE, NOT_ACCEPTABLE_BUT_USABLE, NOT_ACCEPTABLE_BUT_USABLE, NOT_APPLICABLE,
                INCOMPLETE_INSPIRATION_PRIOR_TO_FVC);
    }
}
