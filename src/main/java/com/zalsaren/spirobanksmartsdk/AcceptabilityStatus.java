package com.zalsaren.spirobanksmartsdk;

/**
 * Verdict on a trial or on one of its parameters.
 */
public enum AcceptabilityStatus {
    ACCEPTABLE,
    NOT_ACCEPTABLE,
    NOT_ACCEPTABLE_BUT_USABLE,
    NOT_ACCEPTABLE_AND_NOT_USABLE,
    NOT_APPLICABLE
}
