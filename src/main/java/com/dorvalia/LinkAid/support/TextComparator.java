/*
 * Compares two strings for sorting: at the first differing character Hangul sorts before any other
 * character, ASCII letters compare case-insensitively, and equal prefixes fall back to length.
 */
package com.dorvalia.LinkAid.support;

public class TextComparator {

    public static int compareNatural(String s1, String s2, boolean descending) {
        int l1 = s1.length();
        int l2 = s2.length();
        int lmin = Math.min(l1, l2);
        int diff = 0;
        for (int index = 0; index < lmin; index++) {
            char c1 = s1.charAt(index);
            char c2 = s2.charAt(index);
            if (c1 != c2) {
                if(LinkAidUtils.isHangul(c1)) {
                    if(!LinkAidUtils.isHangul(c2)) {
                        return -1;
                    }
                } else {
                    c1 = toLowerAscii(c1);
                    if (LinkAidUtils.isHangul(c2)) {
                        return 1;
                    }
                    c2 = toLowerAscii(c2);
                }
                diff = c1 - c2;
            }
            if(diff != 0) {
                // descending flips only the character difference; the Hangul-versus-other results
                // above are returned unflipped.
                return descending ? -diff : diff;
            }
        }
        if(lmin == 0) {
            // With an empty string the result ignores descending: "" against "ab" gives 2, so the
            // empty string sorts last in both orders.
            return l2 - l1;
        }
        return descending ? l2 - l1 : l1 - l2;
    }

    private static char toLowerAscii(char c1) {
        if (c1 >= 'A' && c1 <= 'Z') {
            c1 += ('a' - 'A');
        }
        return c1;
    }
}
