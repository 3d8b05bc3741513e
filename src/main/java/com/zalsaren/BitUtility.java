package com.zalsaren;

/**
 * Bit tests on integer codes.
 */
public class BitUtility {

    /**
     * True when the bit at position bit (0 is the least significant) of value is cleared.
     */
    public static boolean isBitZero(int value, int bit) {
        return (value & (1 << bit)) == 0;
    }
}
