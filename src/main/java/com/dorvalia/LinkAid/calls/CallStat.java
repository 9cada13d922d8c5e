/*
 * Accumulates per-item counters in lists for the reports. addKeyword finds entries by name, while
 * addStat and addCall find them by id, and each appends a new zeroed entry when nothing matches.
 * Every add is one linear pass over the list.
 */
package com.dorvalia.LinkAid.calls;

import java.util.ArrayList;

/**
 * A counted item for the reports and the home boxes: a group (id, color) or a keyword such as a
 * hashtag, an organization or a mail domain (name). counts is indexed by call-force level 0 to 3,
 * by CallLog.Calls type 1 to 7, or for keywords 0 = contacts and 1 = hashtag points.
 */
public class CallStat {
    static final int DEFAULT_COLOR = -10855846;

    public int id, color;
    public String name;
    /**
     * Eight slots, so call types 1 to 7 index directly, and any index used must stay within 0 to
     * 7.
     */
    public int[] counts = new int[8];

    public CallStat(int id, int color) {
        this.id = id;
        this.color = color;
    }

    /**
     * Adds amount to counts[index] of the entry with this keyword, appended first if missing.
     */
    public static void addKeyword(ArrayList<CallStat> list, String keyword, int index, int amount) {
        for (CallStat stat : list) {
            if (stat.name != null && stat.name.equals(keyword)) {
                // Only the first entry with the name is updated, and a null keyword matches no
                // entry, so it always appends a new one.
                stat.counts[index] += amount;
                return;
            }
        }
        CallStat stat = new CallStat(0, DEFAULT_COLOR);
        stat.name = keyword;
        stat.counts[index] += amount;
        list.add(stat);
    }

    /**
     * Adds amount to counts[index] of the entry with this id. A missing entry is appended with
     * color.
     */
    public static void addStat(ArrayList<CallStat> list, int id, int index, int amount, int color) {
        CallStat found = null;
        for (CallStat stat : list) {
            if (stat.id == id) {
                found = stat;
                break;
            }
        }
        if (found == null) {
            found = new CallStat(id, color);
            list.add(found);
        }
        // The new or found entry gets the amount added to the chosen slot, so a first add leaves
        // that slot equal to amount.
        found.counts[index] += amount;
    }

    /**
     * Adds the duration of one call to its group under its call type. Types outside the array
     * are not counted.
     */
    public static void addCall(ArrayList<CallStat> list, int groupId, int callType, int duration) {
        // Example: type 3 with a duration of 45 adds 45 to counts[3] of the group, while type 0 or
        // 8 is dropped.
        if (callType > 0 && callType < 8)
            addStat(list, groupId, callType, duration, DEFAULT_COLOR);
    }
}
