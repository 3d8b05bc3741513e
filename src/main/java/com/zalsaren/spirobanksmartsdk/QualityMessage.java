package com.zalsaren.spirobanksmartsdk;

/**
 * What a quality check found in a test.
 */
public enum QualityMessage {
    DONT_HESITATE,
    BLOW_OUT_FASTER,
    BLOW_OUT_LONGER,
    ABRUPT_END,
    GOOD_BLOW,
    DONT_START_TOO_EARLY,
    AVOID_COUGHING,
    HESITATION_AT_MAX_VOLUME,
    SLOW_FILLING,
    LOW_FINAL_INSPIRATION,
    INCOMPLETE_INSPIRATION_PRIOR_TO_FVC,
    NOT_AVAILABLE
}
