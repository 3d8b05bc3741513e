package com.zalsaren.spirobanksmartsdk

/**
 * This object holds constants that are used by the library.
 */
object SdkConstants {
    /**
     * The minimum Android SDK version from which handler threads are used.
     */
    const val MIN_ANDROID_SDK_FOR_HANDLER_THREAD = 26

    /**
     * Timestep for VC (in milliseconds)
     */
    const val TIMESTEP_VC_MS = 100
}
