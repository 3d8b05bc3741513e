package com.zalsaren.spirobanksmartsdk

/**
 * Represents the American Thoracic Society (ATS) standards.
 *
 * - UNKNOWN: ATS standard is unknown
 * - ATS_2015: ATS 2015 standard
 * - ATS_2019: ATS 2019 standard
 */
enum class AtsStandard (val value: Int) {
    /**
     * Codes are explicit, so reordering entries never changes value.
     */
    UNKNOWN(0),
    ATS_2015(1),
    ATS_2019(2)
}
