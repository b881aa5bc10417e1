/*
 * Only stores the alphabet. Subclasses use its characters as the digits of their base.
 */
package com.jalrerix.roamer.utils;

/**
 * Base of the base-N number alphabets (Base36, BaseCensored); the alphabet's length is the base.
 */
public class Base62 {

    protected final String mAlphabet;

    public Base62(String alphabet) {
        mAlphabet = alphabet;
    }
}
