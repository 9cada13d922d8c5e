/*
 * Pins down how TextComparator.compareNatural orders strings: Hangul before Latin and empty
 * strings last, whichever way the flag is set.
 */
package com.dorvalia.LinkAid.support;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class TextComparatorTest {

    @Test
    public void hangulFirstThenCaseInsensitiveAndEmptyLast() {
        assertTrue(TextComparator.compareNatural("가", "a", false) < 0);
        assertTrue(TextComparator.compareNatural("a", "가", true) > 0);
        // The flag flips the result for "abc" against "ABD", but it leaves Hangul before Latin and
        // empty strings last.
        assertTrue(TextComparator.compareNatural("abc", "ABD", false) < 0);
        assertTrue(TextComparator.compareNatural("abc", "ABD", true) > 0);
        assertTrue(TextComparator.compareNatural("", "a", false) > 0);
        assertTrue(TextComparator.compareNatural("", "a", true) > 0);
    }
}
