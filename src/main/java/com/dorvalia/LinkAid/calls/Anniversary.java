/*
 * Models one event row and turns its packed date and repeat type into display text. initLabels
 * fills the static label tables from the context's locale, and it must run before getRepeatText,
 * weekly getDateText or AnniversaryType.labels are used. Until then repeatLabels is empty, so
 * getRepeatText falls back to the date alone, and weekdayNames holds nulls. getYear, getMonth and
 * getDay unpack date, setDate packs it, and AnniversaryType maps a stored type code to its
 * constant and label.
 */
package com.dorvalia.LinkAid.calls;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dorvalia.LinkAid.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * One row of ANNIVERSARY. date packs year*961 + (month-1)*31 + (day-1), year 0 meaning none; a
 * weekly event keeps its weekday (0 = Sunday) and a monthly one its day-1. repeatType is rep_type:
 * 0 yearly, 1 monthly, 2 weekly, 3 fixed date, and 4, 5, 6 the lunar forms of 0, 1 and 3.
 * listIndex -1 marks a row deleted in the contact form.
 */
public class Anniversary {
    public static ArrayList<String> repeatLabels = new ArrayList<>();
    public static String[] weekdayNames = new String[7];

    public int id, aid, cid, date;
    public AnniversaryType type;
    public String label;
    public int repeatType;
    public int listIndex;

    public Anniversary(int id, int aid, int cid, int date, AnniversaryType type, String label) {
        this.id = id;
        this.aid = aid;
        this.cid = cid;
        this.date = date;
        this.type = type;
        this.label = label;
    }

    /**
     * Fills repeatLabels (in repeat type order 0 to 3), weekdayNames (Sunday first) and
     * AnniversaryType.labels in the language of the context.
     */
    public static void initLabels(Context context) {
        String every = context.getString(R.string.every_cycle);
        repeatLabels = new ArrayList<>(Arrays.asList(String.format(every, context.getString(R.string.one_year)),
                String.format(every, context.getString(R.string.one_month)), String.format(every, context.getString(R.string.one_week)),
                context.getString(R.string.not_set)));
        // DateFormatSymbols.getWeekdays has an empty entry 0 and Sunday at 1.
        String[] weekdays = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale).getWeekdays();
        // SUNDAY is 1 and SATURDAY + 1 is 8, so the copy holds seven names with Sunday at index 0,
        // as weekly dates expect.
        weekdayNames = Arrays.copyOfRange(weekdays, Calendar.SUNDAY, Calendar.SATURDAY + 1);
        AnniversaryType.labels.clear();
        // Only the constants before TYPE_LINKAID get a label, so labels has four entries, and
        // fromIndex accepts exactly those indexes.
        for (int i = 0; i < AnniversaryType.TYPE_LINKAID.ordinal(); i++)
            AnniversaryType.labels.add(AnniversaryType.values()[i].getLabel(context));
    }

    public int getYear() {
        // Example: 2024, March 5 packs to 2024 * 961 + 2 * 31 + 4 = 1945130, and 1945130 / 961
        // gives 2024.
        return date / 961;
    }

    /**
     * One-based.
     */
    public int getMonth() {
        // From 1945130, the remainder 1945130 % 961 is 66, and 66 / 31 + 1 gives month 3.
        return (date % 961) / 31 + 1;
    }

    public int getDay() {
        // 961 and 31 * month are both multiples of 31, so date % 31 leaves day - 1: 1945130 % 31 =
        // 4, giving day 5.
        return date % 31 + 1;
    }

    /**
     * month is one-based. year may be 0.
     */
    public void setDate(int year, int month, int day) {
        // Every month gets 31 slots whatever its length, and the largest month-day part, 11 * 31 +
        // 30 = 371, stays below 961, so year and month-day never overlap.
        date = year * 961 + (month - 1) * 31 + (day - 1);
    }

    /**
     * A custom or LinkAid event with a label shows the label, any other the type's name.
     */
    public String getTypeLabel(Context context) {
        if ((type == AnniversaryType.TYPE_CUSTOM || type == AnniversaryType.TYPE_LINKAID) && !TextUtils.isEmpty(label))
            return label;
        return type.getLabel(context);
    }

    /**
     * The date as its repeat type reads it: a weekday, a day of the month, or a month and day
     * with the year when there is one.
     */
    public String getDateText(Context context) {
        String text;
        switch (repeatType) {
            case 2:
                // A weekly date holds only the weekday, so 3 selects weekdayNames[3], Wednesday.
                text = weekdayNames[date % 7];
                break;
            case 1:
            case 5:
                // A monthly date holds day - 1, so a stored 14 shows as 15 followed by the
                // unit_day text.
                text = getDay() + context.getString(R.string.unit_day);
                break;
            default:
                Calendar c = Calendar.getInstance();
                // A date without a year is shown through a leap year, so February 29 stays valid.
                c.set(getYear() > 0 ? getYear() : 2000, getMonth() - 1, getDay(), 12, 0, 0);
                text = DateUtils.formatDateTime(context, c.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | (getYear() > 0 ? DateUtils.FORMAT_SHOW_YEAR : DateUtils.FORMAT_NO_YEAR));
        }
        // Repeat types 4 to 6 are the lunar forms, so their text gets the lunar_calendar suffix.
        if (repeatType > 3)
            text += " (" + context.getString(R.string.lunar_calendar) + ")";
        return text;
    }

    /**
     * The repeat label followed by the date text; a fixed date shows the date alone.
     */
    public String getRepeatText(Context context) {
        // Lunar types map onto their solar labels: 4 becomes 0, 5 becomes 1 and 6 becomes 3, while
        // 0 to 3 stay as they are. Example: repeatType 5 gives mode 1, so the monthly label is
        // followed by the day text with its lunar suffix.
        int mode = (repeatType > 3 ? (repeatType == 6 ? 3 : repeatType - 4) : repeatType);
        // Mode 3 has no repeat label, and a mode outside repeatLabels, such as any repeat type
        // before initLabels or one above 6, also falls back to the date text alone.
        if (mode == 3 || mode < 0 || mode >= repeatLabels.size())
            return getDateText(context);
        return repeatLabels.get(mode) + " " + getDateText(context);
    }

    /**
     * The code is what ANNIVERSARY.type stores: the Android event type for events of a contact,
     * and 99 for a LinkAid event without a contact. The index is the position in labels.
     */
    public enum AnniversaryType {
        /**
         * The first four codes are the Android event type constants, so stored values match the
         * contacts provider, and only TYPE_LINKAID uses the value 99.
         */
        TYPE_BIRTHDAY(Event.TYPE_BIRTHDAY), TYPE_ANNIVERSARY(Event.TYPE_ANNIVERSARY), TYPE_OTHER(Event.TYPE_OTHER), TYPE_CUSTOM(Event.TYPE_CUSTOM), TYPE_LINKAID(99);

        public static ArrayList<String> labels = new ArrayList<>();
        final int code;

        AnniversaryType(int code) {
            this.code = code;
        }

        /**
         * An unknown code gives TYPE_OTHER.
         */
        public static AnniversaryType fromCode(int code) {
            // A linear search over the five constants, where the first match wins.
            for (AnniversaryType type : values())
                if (type.code == code)
                    return type;
            return TYPE_OTHER;
        }

        public static AnniversaryType fromIndex(int index) {
            // Index 4 (TYPE_LINKAID) and any out-of-range index give TYPE_OTHER, matching the four
            // entries initLabels builds.
            return (index > -1 && index < TYPE_LINKAID.ordinal() ? values()[index] : TYPE_OTHER);
        }

        public int getCode() {
            return code;
        }

        public int getIndex() {
            return ordinal();
        }

        public String getLabel(Context context) {
            if (this == TYPE_LINKAID)
                return context.getString(R.string.user_event);
            // Event.getTypeResource maps an Android event type to its string resource.
            return context.getString(Event.getTypeResource(code));
        }
    }
}
