/*
 * Holds one fixed public array of int values, shared statically.
 */
package com.dorvalia.LinkAid;

final public class IconIds {

    public static final int icons[] = {
            2130837550, 2130837551, 2130837561, 2130837566, 2130837718,
            2130837726, 2130837739, 2130837742, 2130837743, 2130837744,
            2130837760, 2130837761, 2130837799, 2130837803, 2130837804,
    };
}
