/*
 * Each nextString call overwrites the one shared buffer with characters drawn uniformly from the
 * 62 symbols and returns a new String copy. Length zero yields an empty string.
 */
package com.jalrerix.roamer.utils;

import java.util.Random;

/**
 * Random strings of letters and digits.
 */
public class RandomString {

    private static final String SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final Random mRandom = new Random();
    private final char[] mBuffer;

    public RandomString(int length) {
        mBuffer = new char[length];
    }

    public String nextString() {
        for (int i = 0; i < mBuffer.length; i++) {
            mBuffer[i] = SYMBOLS.charAt(mRandom.nextInt(SYMBOLS.length()));
        }
        return new String(mBuffer);
    }
}
