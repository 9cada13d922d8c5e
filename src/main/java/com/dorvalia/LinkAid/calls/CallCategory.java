/*
 * Keeps the loaded group tree in the static list all and answers tree questions on a flat
 * depth-first list by comparing level values alone. It covers subtree bounds, siblings, and
 * whether a tree line passes a row. Lookups by id scan all in order. updateColor walks one subtree
 * and writes each group back through ContactDatabase. The list functions rely on every group being
 * directly followed by its descendants, and a list in another order gives wrong ranges.
 */
package com.dorvalia.LinkAid.calls;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact group of CONTACT_GROUP. all holds every group in tree order (each group directly
 * followed by its subtree), as ContactDatabase.loadGroups builds it. level is the depth (0 for the
 * roots), colorIndex an index into colors or -1 for none.
 */
public class CallCategory {
    private static final int DEFAULT_COLOR = -10855846;

    public static ArrayList<CallCategory> all = new ArrayList<>();
    /**
     * The group colors to choose from. Only the first value of each entry is used.
     */
    public static int[][] colors = {
            {0xFFE57373}, {0xFFFFB74D}, {0xFFDCE775}, {0xFF81C784}, {0xFF64B5F6}, {0xFFBA68C8}
    };

    public int id;
    public String name;
    public int parentId, level, colorIndex;
    public int lastSelectedChildId = -1;

    public CallCategory(int id, String name, int parentId, int level, int colorIndex) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.level = level;
        this.colorIndex = colorIndex;
    }

    /**
     * ARGB of the group's color, grey when it has none.
     */
    public int getColor() {
        // Example: colorIndex 1 gives 0xFFFFB74D, while -1 or 6 gives DEFAULT_COLOR.
        return (colorIndex > -1 && colorIndex < colors.length ? colors[colorIndex][0] : DEFAULT_COLOR);
    }

    /**
     * Scans all in order, so the first group with the id wins, and it returns null when there is
     * none.
     */
    public static CallCategory findById(int id) {
        for (CallCategory category : all)
            if (category.id == id)
                return category;
        return null;
    }

    /**
     * The group's name (withName), after the names of its parents (withParents). An unknown id,
     * such as 0 for a number without a contact, gives an empty text.
     */
    public static String getLabel(int id, boolean withName, boolean withParents) {
        CallCategory category = findById(id);
        if (category == null)
            return "";
        String label = (withName ? category.name : "");
        // Climbs parentId links until an id is not found, as with a root's parent. Example: with C
        // under B under A, withName true gives "A > B > C" for C, and withName false gives "A >
        // B".
        while (withParents && (category = findById(category.parentId)) != null)
            label = category.name + (label.isEmpty() ? "" : " > " + label);
        return label;
    }

    /**
     * Index in all, -1 when absent.
     */
    public static int indexOf(int id) {
        for (int i = 0, size = all.size(); i < size; i++)
            if (all.get(i).id == id)
                return i;
        return -1;
    }

    public static boolean isValidIndex(int index) {
        return index > -1 && index < all.size();
    }

    /**
     * Counts only direct children by parentId, not deeper descendants.
     */
    public static int countChildren(int id) {
        int count = 0;
        for (CallCategory category : all)
            if (category.parentId == id)
                count++;
        return count;
    }

    /**
     * End (exclusive) of the subtree that starts at index.
     */
    public static int subtreeEnd(List<CallCategory> list, int index) {
        int end = index + 1;
        // Rows deeper than the start row belong to it, and the first row at the same or a
        // shallower level ends it. Example: with levels 0, 1, 2, 1, 0, index 0 ends at 4 and index
        // 1 at 3.
        while (end < list.size() && list.get(end).level > list.get(index).level)
            end++;
        return end;
    }

    /**
     * Index of the next row with the same parent, -1 when there is none.
     */
    public static int nextSibling(List<CallCategory> list, int index) {
        for (int i = index + 1, size = list.size(); i < size; i++) {
            // A shallower row means the parent's subtree has ended, so no later sibling exists,
            // and deeper rows are descendants that are skipped.
            if (list.get(i).level < list.get(index).level)
                return -1;
            if (list.get(i).level == list.get(index).level)
                return i;
        }
        return -1;
    }

    /**
     * Index of the previous row with the same parent, -1 when there is none.
     */
    public static int previousSibling(List<CallCategory> list, int index) {
        for (int i = index - 1; i > -1; i--) {
            // Scanning backwards, the first shallower row is the parent itself, so no earlier
            // sibling exists.
            if (list.get(i).level < list.get(index).level)
                return -1;
            if (list.get(i).level == list.get(index).level)
                return i;
        }
        return -1;
    }

    public static boolean hasNextSibling(List<CallCategory> list, int index) {
        return nextSibling(list, index) != -1;
    }

    /**
     * Whether the tree line of level passes this row: the row lies deeper, and its ancestor at
     * that level has a sibling further down.
     */
    public static boolean hasPassingLine(List<CallCategory> list, int index, int level) {
        // Example: with levels 0, 1, 2, 1, index 2 and level 1 give true, because the level-1 row
        // at index 3 follows, while index 3 gives false because it is not deeper than level 1.
        if (list.get(index).level <= level)
            return false;
        for (int i = index + 1, size = list.size(); i < size; i++) {
            if (list.get(i).level < level)
                return false;
            if (list.get(i).level == level)
                return true;
        }
        return false;
    }

    /**
     * Gives the group and its subtree the color and stores it.
     */
    public static void updateColor(int id, int colorIndex) {
        int index = indexOf(id);
        if (index < 0)
            return;
        // Descendants follow their group in all, so the range from index to subtreeEnd covers
        // exactly the group and its subtree, and each one is stored separately with its own name.
        for (int i = index, end = subtreeEnd(all, index); i < end; i++) {
            CallCategory category = all.get(i);
            category.colorIndex = colorIndex;
            ContactDatabase.getInstance().updateGroup(category.id, category.name, colorIndex);
        }
    }
}
