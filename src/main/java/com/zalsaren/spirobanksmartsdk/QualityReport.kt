/*
 * Turns one trial's device quality code into acceptability statuses for the whole trial and for
 * FEV1, FVC and FEV0.75, plus a list of indications with no repeated message. Every constructor
 * first calls initializeCommonValues, which sets the standard, patient and test type, and then
 * branches on the standard. VC trials go to initializeSvcValues. ATS_2015 trials get one
 * QualityMessage from Parser, and that one status is copied to every parameter. ATS_2019 trials
 * test each bit of the code, where a zero bit marks a problem, and then derive each status. The
 * acceptability properties are assigned only for VC, ATS_2015 or ATS_2019, so reading them after
 * any other standard throws.
 */
package com.zalsaren.spirobanksmartsdk

import com.zalsaren.BitUtility
import com.zalsaren.spirobanksmartsdk.Device.TestType

/**
 * This class is used in assessment of the test quality for the recovered data. This is best use
 * right after the zalsaren test is conducted before the user exits the results screen.
 */
class QualityReport {
    /**
     * Like the other lateinit properties, this is assigned only by a constructor path and can't be
     * written from outside.
     */
    lateinit var fev075Acceptability: AcceptabilityStatus
        private set
    lateinit var fev1Acceptability: AcceptabilityStatus
        private set
    lateinit var fvcAcceptability: AcceptabilityStatus
        private set
    lateinit var patient: Patient
        private set
    lateinit var standardUsedByCurrentDevice: AtsStandard
        private set
    lateinit var testType: TestType
        private set
    lateinit var trialAcceptability: AcceptabilityStatus
        private set
    /**
     * Filled only through addIndication, except for the GOOD_BLOW fallback, so each QualityMessage
     * appears at most once, in the order it was first found.
     */
    private val _indications: ArrayList<Indication> = ArrayList()
    /**
     * toList returns a new list on each read, so callers can't change the internal list.
     */
    val indications: List<Indication>
        get() = _indications.toList()

    /**
     * This constructor is intended for the use with [Device.TestType.Vc]
     */
    constructor(svcQualityCode: Int, patient: Patient) {
        // SVC trials are always assessed as ATS_2019, whatever the device reports.
        initializeCommonValues(AtsStandard.ATS_2019, patient, TestType.Vc)
        initializeSvcValues(svcQualityCode)
    }

    /**
     * This constructor is intended for the use with [Device.TestType.Fvc] and [Device.TestType.FvcPlus]
     */
    constructor(
        atsStandard: AtsStandard,
        patient: Patient,
        qualityCode: Int,
        measuredFvc_L: Float,
        measuredFivc_L: Float,
        largestPriorObservedFvc_L: Float?
    ) {
        // The stored test type is FvcPlus, but the ATS_2019 checks treat Fvc and FvcPlus the same,
        // so this doesn't change the result.
        initializeCommonValues(atsStandard, patient, TestType.FvcPlus)
        initializeFvcValues(
            qualityCode,
            patient.age,
            measuredFvc_L,
            largestPriorObservedFvc_L,
            measuredFivc_L
        )
    }

    /**
     * [resultsFvc] The data recovered for the zalsaren test.
     *
     * [patient] The [Patient] object for the user being tested.
     *
     * [largestPriorObservedFvc_L] The highest FVC value seen among previous valid results for this patient.
     * If not provided the comparison with prior results is skipped.
     */
    constructor(
        resultsFvc: ResultsFvc,
        patient: Patient,
        largestPriorObservedFvc_L: Float? = null
    ) {
        // The standard comes from the device info of the result, so two devices can rate the same
        // code under different rules.
        val atsStandard = resultsFvc.deviceInfo.atsStandard
        initializeCommonValues(atsStandard, patient, TestType.Fvc)
        when (standardUsedByCurrentDevice) {
            AtsStandard.ATS_2015 -> {
                val message = Parser.parseAts2015FvcQualityMessage(
                    resultsFvc.qualityCode,
                    patient.age
                )
                initializeAts2015Values(message)
            }

            AtsStandard.ATS_2019 -> {
                // fvc_cL / 100 converts centilitres to litres, e.g. 350 cL becomes 3.5 L. FIVC is
                // passed as null, so the slow-filling and low-final-inspiration checks never fire
                // on this path.
                initializeAts2019QualityMessages(
                    resultsFvc.qualityCode,
                    patient.age,
                    TestType.Fvc,
                    resultsFvc.fvc_cL / 100.0F,
                    null,
                    largestPriorObservedFvc_L
                )
            }

            else -> {}
        }
    }

    /**
     * [resultsFvc] The data recovered for the zalsaren test.
     *
     * [patient] The [Patient] object for the user being tested.
     *
     * [largestPriorObservedFvc_L] The highest FVC value seen among previous valid results for this patient.
     * If not provided the comparison with prior results is skipped.
     */
    constructor(
        resultsFvc: ResultsFvcPlus,
        patient: Patient,
        largestPriorObservedFvc_L: Float? = null
    ) {
        // The FVC+ result already holds litres, so no conversion is needed before the shared FVC
        // path.
        val atsStandard = resultsFvc.deviceInfo.atsStandard
        initializeCommonValues(atsStandard, patient, TestType.FvcPlus)
        initializeFvcValues(
            resultsFvc.qualityCode,
            patient.age,
            resultsFvc.fvc_L,
            largestPriorObservedFvc_L,
            resultsFvc.fivc_L
        )
    }

    /**
     * [resultsPefFev1] The data recovered for the zalsaren test.
     *
     * [patient] The [Patient] object for the user being tested.
     */
    constructor(resultsPefFev1: ResultsPefFev1, patient: Patient) {
        val atsStandard = resultsPefFev1.deviceInfo.atsStandard
        initializeCommonValues(atsStandard, patient, TestType.PefFev1)
        when (standardUsedByCurrentDevice) {
            AtsStandard.ATS_2015 -> {
                val message = Parser.parseAts2015PefFev1QualityMessage(
                    resultsPefFev1.qualityCode,
                    resultsPefFev1.fev1_cL,
                    resultsPefFev1.geteVol_mL(),
                    resultsPefFev1.pefTime_msec,
                    patient.age
                )
                initializeAts2015Values(message)
            }

            AtsStandard.ATS_2019 -> {
                // With a PefFev1 test type and null volumes, every FVC-only check is skipped, and
                // only the flow, extrapolated-volume and hesitation bits can set flags.
                initializeAts2019QualityMessages(
                    resultsPefFev1.qualityCode,
                    patient.age,
                    TestType.PefFev1,
                    null,
                    null,
                    null
                )
            }

            else -> {}
        }
    }

    /**
     * [resultsVc] The data recovered for the zalsaren test.
     *
     * [patient] The [Patient] object for the user being tested.
     */
    constructor(resultsVc: ResultsVc, patient: Patient) {
        // Same handling as the int-code SVC constructor.
        initializeCommonValues(AtsStandard.ATS_2019, patient, TestType.Vc)
        initializeSvcValues(resultsVc.qualityCode)
    }

    private fun initializeCommonValues(
        atsStandard: AtsStandard,
        patient: Patient,
        testType: TestType
    ) {
        standardUsedByCurrentDevice = atsStandard
        this.patient = patient
        this.testType = testType
    }

    /**
     * Shared by both FVC+ constructors. It branches on standardUsedByCurrentDevice, so
     * initializeCommonValues must run first.
     */
    private fun initializeFvcValues(
        qualityCode: Int,
        patientAge: Double,
        measuredFvc: Float,
        largestPriorObservedFvc_L: Float?,
        measuredFivc_L: Float?
    ) {
        when (standardUsedByCurrentDevice) {
            AtsStandard.ATS_2015 -> {
                val message = Parser.parseAts2015FvcQualityMessage(
                    qualityCode,
                    patientAge
                )
                initializeAts2015Values(message)
            }

            AtsStandard.ATS_2019 -> {
                initializeAts2019QualityMessages(
                    qualityCode,
                    patientAge,
                    TestType.Fvc,
                    measuredFvc,
                    measuredFivc_L,
                    largestPriorObservedFvc_L
                )
            }

            else -> {}
        }
    }

    /**
     * The trial fails only when the FET bit and the plateau bit are both zero. If either bit is
     * set, the result is GOOD_BLOW and ACCEPTABLE.
     */
    private fun initializeSvcValues(qualityCode: Int) {
        if (BitUtility.isBitZero(qualityCode, BIT_4_FET) &&
            BitUtility.isBitZero(
                qualityCode,
                BIT_11_PLATEAU
            )
        ) {
            addIndication(QualityMessage.BLOW_OUT_LONGER)
            trialAcceptability = AcceptabilityStatus.NOT_ACCEPTABLE
        } else {
            addIndication(QualityMessage.GOOD_BLOW)
            trialAcceptability = AcceptabilityStatus.ACCEPTABLE
        }
        // For SVC only the trial status has meaning, so the per-parameter statuses are marked
        // NOT_APPLICABLE.
        fev075Acceptability = AcceptabilityStatus.NOT_APPLICABLE
        fev1Acceptability = AcceptabilityStatus.NOT_APPLICABLE
        fvcAcceptability = AcceptabilityStatus.NOT_APPLICABLE
    }

    private fun initializeAts2015Values(qualityMessage: QualityMessage) {
        // Messages not listed here, such as HESITATION_AT_MAX_VOLUME, give NOT_APPLICABLE.
        trialAcceptability = when (qualityMessage) {
            QualityMessage.DONT_HESITATE -> AcceptabilityStatus.NOT_ACCEPTABLE
            QualityMessage.BLOW_OUT_FASTER -> AcceptabilityStatus.NOT_ACCEPTABLE
            QualityMessage.BLOW_OUT_LONGER -> AcceptabilityStatus.NOT_ACCEPTABLE
            QualityMessage.ABRUPT_END -> AcceptabilityStatus.NOT_ACCEPTABLE
            QualityMessage.GOOD_BLOW -> AcceptabilityStatus.ACCEPTABLE
            QualityMessage.DONT_START_TOO_EARLY -> AcceptabilityStatus.ACCEPTABLE
            QualityMessage.AVOID_COUGHING -> AcceptabilityStatus.ACCEPTABLE
            else -> AcceptabilityStatus.NOT_APPLICABLE
        }
        // ATS_2015 has no per-parameter result, so every parameter takes the trial status.
        fvcAcceptability = trialAcceptability
        fev1Acceptability = trialAcceptability
        fev075Acceptability = trialAcceptability
        // The message is recorded even when it is GOOD_BLOW.
        addIndication(qualityMessage)
    }

    /**
     * Each flag starts true and can only be ANDed to false, so the order of the checks never
     * changes the final statuses. It only sets the order of the indications.
     */
    private fun initializeAts2019QualityMessages(
        quality: Int,
        patientAge: Double,
        testType: TestType,
        measuredFvc: Float?,
        measuredFivc: Float?,
        bestSessionMeasuredFvc: Float?
    ) {
        var fev1Acceptable = true
        var fvcAcceptable = true
        var fev1Usable = true
        var fvcUsable = true
        var fev075Acceptable = true

        // Argument order is FEV1 acceptable, FVC acceptable, FEV1 usable, FVC usable. Passing true
        // leaves a flag as it is.
        fun setAcceptableUsableValues(
            isFev1Acceptable: Boolean,
            isFvcAcceptable: Boolean,
            isFev1Usable: Boolean,
            isFvcUsable: Boolean
        ) {
            fev1Acceptable = fev1Acceptable && isFev1Acceptable
            fvcAcceptable = fvcAcceptable && isFvcAcceptable
            fev1Usable = fev1Usable && isFev1Usable
            fvcUsable = fvcUsable && isFvcUsable
        }

        fun setFev075Acceptability(isAcceptable: Boolean) {
            fev075Acceptable = fev075Acceptable && isAcceptable
        }

        // A zero bit marks a problem. This check applies at every age, and under age 7 it also
        // rejects FEV0.75.
        if (BitUtility.isBitZero(quality, BIT_0_GLOTTIG_075)) {
            setAcceptableUsableValues(false, false, false, false)
            addIndication(QualityMessage.ABRUPT_END)
            if (patientAge < 7.0) {
                setFev075Acceptability(false)
            }
        }

        // This bit is read only from age 7 up, so for younger patients bit 0 covers the same
        // problem.
        if (BitUtility.isBitZero(
                quality,
                BIT_1_GLOTTIG_100
            ) && patientAge >= 7.0
        ) {
            setAcceptableUsableValues(false, false, false, false)
            addIndication(QualityMessage.ABRUPT_END)
        }

        // Only FVC acceptability drops, and FVC stays usable. For example, code 0xFFFB (only bit 2
        // clear) at age 10 gives FEV1 ACCEPTABLE, FVC NOT_ACCEPTABLE_BUT_USABLE and trial
        // NOT_ACCEPTABLE.
        if ((testType == TestType.Fvc || testType == TestType.FvcPlus) &&
            BitUtility.isBitZero(
                quality,
                BIT_2_GLOTTIG_DOPO_100
            )
        ) {
            setAcceptableUsableValues(true, false, true, true)
            addIndication(QualityMessage.ABRUPT_END)
        }

        // This marks FEV1 neither acceptable nor usable and leaves FVC alone. Under age 7 it also
        // rejects FEV0.75.
        if (BitUtility.isBitZero(quality, BIT_3_MF_DROP50_075)) {
            setAcceptableUsableValues(false, true, false, true)
            addIndication(QualityMessage.AVOID_COUGHING)
            if (patientAge < 7.0) {
                setFev075Acceptability(false)
            }
        }

        // The age 7 and older counterpart of the bit 3 check.
        if (patientAge >= 7.0 &&
            BitUtility.isBitZero(
                quality,
                BIT_5_DROP50
            )
        ) {
            setAcceptableUsableValues(false, true, false, true)
            addIndication(QualityMessage.AVOID_COUGHING)
        }

        // This needs a prior best FVC, so it never runs when largestPriorObservedFvc_L is null.
        // Both the FET bit and the plateau bit must be zero.
        if ((testType == TestType.Fvc || testType == TestType.FvcPlus) &&
            BitUtility.isBitZero(quality, BIT_4_FET) &&
            BitUtility.isBitZero(quality, BIT_11_PLATEAU) &&
            measuredFvc != null &&
            bestSessionMeasuredFvc != null
        ) {
            if (measuredFvc < bestSessionMeasuredFvc) {
                val fvcDifference = bestSessionMeasuredFvc - measuredFvc
                val fvcRatio = bestSessionMeasuredFvc / measuredFvc
                // Under age 7, both limits must be exceeded. For example, best 1.20 L and measured
                // 1.05 L give a difference of 0.15 > 0.1 and a ratio of about 1.14 > 1.1, so the
                // check fires.
                if (patientAge < 7.0 && fvcDifference > 0.1 &&
                    fvcRatio > 1.1
                ) {
                    setAcceptableUsableValues(true, false, true, true)
                    addIndication(QualityMessage.BLOW_OUT_LONGER)
                } else if (patientAge >= 7.0 && fvcDifference > 0.15) {
                    setAcceptableUsableValues(true, false, true, true)
                    addIndication(QualityMessage.BLOW_OUT_LONGER)
                }
            }
        }

        // This adds an indication only and changes no status, so an otherwise clean trial stays
        // ACCEPTABLE without GOOD_BLOW.
        if (BitUtility.isBitZero(quality, BIT_6_PEF_TIME)) {
            addIndication(QualityMessage.BLOW_OUT_FASTER)
        }

        // This marks FEV1 and FVC neither acceptable nor usable.
        if (BitUtility.isBitZero(quality, BIT_7_EXTRAP_VOL)) {
            addIndication(QualityMessage.DONT_HESITATE)
            setAcceptableUsableValues(false, false, false, false)
        }

        // This is only advice and doesn't affect acceptability.
        if (BitUtility.isBitZero(quality, BIT_8_MF_ESITATION)) {
            addIndication(QualityMessage.HESITATION_AT_MAX_VOLUME)
        }

        // A null, zero or negative FIVC counts as absent, so the two FIVC checks below are
        // skipped.
        val hasFivc = (measuredFivc != null && measuredFivc > 0)
        if (testType == TestType.Fvc || testType == TestType.FvcPlus) {
            if (BitUtility.isBitZero(quality, BIT_9_MF_INSP_LOW) && hasFivc) {
                addIndication(QualityMessage.SLOW_FILLING)
            }

            if (BitUtility.isBitZero(quality, BIT_13_MF_FIVC_90) && hasFivc) {
                addIndication(QualityMessage.LOW_FINAL_INSPIRATION)
            }

            // Unlike the two checks above, this one doesn't depend on hasFivc. It makes both
            // parameters unacceptable but leaves them usable.
            if (BitUtility.isBitZero(quality, BIT_14_MF_FIVC_100ML)) {
                addIndication(QualityMessage.INCOMPLETE_INSPIRATION_PRIOR_TO_FVC)
                setAcceptableUsableValues(false, false, true, true)
            }
        }

        // Combines each pair of flags into one of three statuses through
        // getParameterStatusForAcceptability.
        fev1Acceptability = getParameterStatusForAcceptability(fev1Acceptable, fev1Usable)
        fvcAcceptability = getParameterStatusForAcceptability(fvcAcceptable, fvcUsable)
        // FEV0.75 is assessed only under age 7, and it has no usable state, so it is either
        // ACCEPTABLE or NOT_ACCEPTABLE_AND_NOT_USABLE.
        fev075Acceptability = if (patientAge >= 7.0) {
            AcceptabilityStatus.NOT_APPLICABLE
        } else if (fev075Acceptable) AcceptabilityStatus.ACCEPTABLE else AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE

        // The trial is ACCEPTABLE only when FVC and the age-appropriate FEV parameter are both
        // ACCEPTABLE. NOT_ACCEPTABLE_BUT_USABLE counts as a failure here.
        trialAcceptability = if (patientAge >= 7.0) {
            if (fev1Acceptability == AcceptabilityStatus.ACCEPTABLE &&
                fvcAcceptability == AcceptabilityStatus.ACCEPTABLE
            ) AcceptabilityStatus.ACCEPTABLE else AcceptabilityStatus.NOT_ACCEPTABLE
        } else {
            if (fev075Acceptability == AcceptabilityStatus.ACCEPTABLE &&
                fvcAcceptability == AcceptabilityStatus.ACCEPTABLE
            ) AcceptabilityStatus.ACCEPTABLE else AcceptabilityStatus.NOT_ACCEPTABLE
        }

        // GOOD_BLOW is added only when no check added anything, so it never appears next to
        // another indication.
        if (_indications.size == 0) {
            _indications.add(Indication(QualityMessage.GOOD_BLOW))
        }
    }

    /**
     * The four combinations map to three statuses.
     */
    private fun getParameterStatusForAcceptability(
        isAcceptable: Boolean,
        isUsable: Boolean
    ): AcceptabilityStatus {
        if (isAcceptable && isUsable) return AcceptabilityStatus.ACCEPTABLE
        if (!isAcceptable && !isUsable) return AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE
        if (!isAcceptable && isUsable) return AcceptabilityStatus.NOT_ACCEPTABLE_BUT_USABLE
        // Reached only when acceptable is true and usable is false, and that case maps to
        // ACCEPTABLE. The calls in initializeAts2019QualityMessages clear a usable flag only
        // together with its acceptable flag, so they never produce it.
        return AcceptabilityStatus.ACCEPTABLE
    }

    private fun addIndication(qualityMessage: QualityMessage) {
        // Skips a message already in the list, so several bits that share a message, like
        // ABRUPT_END, yield one entry.
        if (_indications.none { it.qualityMessage == qualityMessage }) {
            _indications.add(
                Indication(qualityMessage)
            )
        }
    }

    /**
     * [qualityMessage] The error indication you received.
     *
     * [instruction] The instruction given to the user.
     */
    inner class Indication(
        val qualityMessage: QualityMessage,
    ) {
        /**
         * Computed on each read from qualityMessage. Different messages can share an instruction,
         * e.g. DONT_HESITATE and BLOW_OUT_FASTER.
         */
        val instruction: AcceptabilityInstruction
            get() = when (qualityMessage) {
                QualityMessage.DONT_HESITATE -> AcceptabilityInstruction.BLAST_OUT_IMMEDIATELY_WHEN_COMPLETELY_FULL
                QualityMessage.BLOW_OUT_FASTER -> AcceptabilityInstruction.BLAST_OUT_IMMEDIATELY_WHEN_COMPLETELY_FULL
                QualityMessage.BLOW_OUT_LONGER -> AcceptabilityInstruction.KEEP_GOING_UNTIL_COMPLETELY_EMPTY
                QualityMessage.ABRUPT_END -> AcceptabilityInstruction.RELAX_BUT_KEEP_PUSHING
                QualityMessage.GOOD_BLOW -> AcceptabilityInstruction.NONE
                QualityMessage.DONT_START_TOO_EARLY -> AcceptabilityInstruction.NONE
                QualityMessage.AVOID_COUGHING -> AcceptabilityInstruction.DRINK_WATER_BEFORE_NEXT_BLOW
                QualityMessage.HESITATION_AT_MAX_VOLUME -> AcceptabilityInstruction.BLAST_OUT_WHEN_COMPLETELY_FULL
                QualityMessage.SLOW_FILLING -> AcceptabilityInstruction.BREATHE_IN_FASTER_BEFORE_BLASTING_OUT
                QualityMessage.LOW_FINAL_INSPIRATION -> AcceptabilityInstruction.BREATH_IN_AFTER_EMPTYING_YOUR_LUNGS
                QualityMessage.INCOMPLETE_INSPIRATION_PRIOR_TO_FVC -> AcceptabilityInstruction.FILL_LUNGS_COMPLETELY_BEFORE_BLASTING_OUT
                QualityMessage.NOT_AVAILABLE -> AcceptabilityInstruction.NONE
            }
    }

    companion object {
        /**
         * Bit positions within the quality code. For every bit, a zero value marks the problem
         * that the constant names. Bits 10 and 12 are not tested in this file.
         */
        private const val BIT_0_GLOTTIG_075 = 0
        private const val BIT_1_GLOTTIG_100 = 1
        private const val BIT_2_GLOTTIG_DOPO_100 = 2
        private const val BIT_3_MF_DROP50_075 = 3
        private const val BIT_4_FET = 4
        private const val BIT_5_DROP50 = 5
        private const val BIT_6_PEF_TIME = 6
        private const val BIT_7_EXTRAP_VOL = 7
        private const val BIT_8_MF_ESITATION = 8
        private const val BIT_9_MF_INSP_LOW = 9
        private const val BIT_11_PLATEAU = 11
        private const val BIT_13_MF_FIVC_90 = 13
        private const val BIT_14_MF_FIVC_100ML = 14
    }
}
