/*
 * compress walks the text once. At each position it searches back through the window for the
 * longest earlier run equal to the text starting there. A run of at least MIN_LENGTH becomes a
 * reference, and anything shorter becomes one literal. The class holds no state.
 */
package com.jalrerix.roamer.utils;

/**
 * LZ77 text compressor whose output is text again.
 *
 * Format: characters stand for themselves, except the marker '`'. After a marker comes either
 * a second '`' (one literal '`'), or a reference of three characters: length - 5 as the char
 * (32 + n) with n in 0..63 (so never '`'), then the distance back from the end of the text
 * decoded so far (1..9024) as two base-95 digits, high digit first, each digit d written as the
 * char (32 + d). A reference copies length characters starting distance characters back; it may
 * overlap the text it produces.
 */
public class LZ77 {

    static final char MARKER = '`';
    static final int MIN_LENGTH = 5;
    static final int MAX_LENGTH = MIN_LENGTH + 63;
    static final int DIGIT_BASE = 95;
    /**
     * Two base-95 digits reach at most 94*95 + 94 = 9024.
     */
    static final int MAX_DISTANCE = DIGIT_BASE * DIGIT_BASE - 1;

    public String compress(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int pos = 0;
        int length = text.length();

        while (pos < length) {
            int bestLength = 0;
            int bestDistance = 0;
            int windowStart = Math.max(0, pos - MAX_DISTANCE);
            int maxMatch = Math.min(MAX_LENGTH, length - pos);

            // A reference never splits a surrogate pair, so the output stays valid UTF-16.
            if (maxMatch >= MIN_LENGTH && !Character.isLowSurrogate(text.charAt(pos))) {
                // Starts are tried nearest first, and only a strictly longer match replaces the
                // best, so among equal lengths the smallest distance wins. Reaching maxMatch stops
                // the search early.
                for (int start = pos - 1; start >= windowStart; start--) {
                    int matched = 0;
                    // start + matched may run past pos, and that is how an overlapping reference
                    // is found. Example: "aaaaaa" gives a literal 'a', then length 5 at distance
                    // 1.
                    while (matched < maxMatch && text.charAt(start + matched) == text.charAt(pos + matched)) {
                        matched++;
                    }
                    if (matched > 0 && Character.isHighSurrogate(text.charAt(pos + matched - 1))) {
                        matched--;
                    }
                    if (matched > bestLength) {
                        bestLength = matched;
                        bestDistance = pos - start;
                        if (matched == maxMatch) {
                            break;
                        }
                    }
                }
            }

            if (bestLength >= MIN_LENGTH) {
                // Example: length 7 at distance 200 is written as '`' followed by chars 34, 34 and
                // 42, since 200 = 2*95 + 10.
                out.append(MARKER)
                        .append((char) (32 + bestLength - MIN_LENGTH))
                        .append((char) (32 + bestDistance / DIGIT_BASE))
                        .append((char) (32 + bestDistance % DIGIT_BASE));
                pos += bestLength;
            } else {
                char c = text.charAt(pos);
                out.append(c);
                if (c == MARKER) {
                    out.append(MARKER);
                }
                pos++;
            }
        }
        return out.toString();
    }
}
