/*
 * Holds one stored phone number with its local, Android and speed-dial links, and maps the app's
 * four number types to and from Android phone types and their system labels. The stored type code
 * is the enum ordinal, while androidType is what ContactPhoto writes to the provider and matches
 * when reading.
 */
package com.dorvalia.LinkAid.calls;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

/**
 * One row of PHONE_NUMBERS. id is the pid (-1 while not stored), aid the id of the Android data
 * row (0 or less when not linked), and speedDialId the speed-dial slot (-1 for none).
 */
public class PhoneNumber {
    public int id, aid;
    public String number;
    public PhoneType type;
    public int speedDialId = -1;

    public PhoneNumber(int id, int aid, String number, PhoneType type) {
        this.id = id;
        this.aid = aid;
        this.number = number;
        this.type = type;
    }

    /**
     * The code stored in PHONE_NUMBERS.type is the position in labels, so a picked label index can
     * be passed to fromCode as it is. Labels are the system's own, in the current language.
     */
    public enum PhoneType {
        /**
         * Declaration order is the stored code, TYPE_MOBILE 0 to TYPE_OTHER 3, so reordering
         * changes what stored rows mean.
         */
        TYPE_MOBILE(Phone.TYPE_MOBILE), TYPE_HOME(Phone.TYPE_HOME), TYPE_WORK(Phone.TYPE_WORK), TYPE_OTHER(Phone.TYPE_OTHER);

        /**
         * Empty until initLabels runs, and fixed in the language of that call, so it is filled
         * again after a language change.
         */
        public static ArrayList<String> labels = new ArrayList<>();
        final int androidType;

        PhoneType(int androidType) {
            this.androidType = androidType;
        }

        /**
         * An unknown code gives TYPE_OTHER.
         */
        public static PhoneType fromCode(int code) {
            // Out-of-range codes such as -1 or 4 both give TYPE_OTHER.
            return (code > -1 && code < values().length ? values()[code] : TYPE_OTHER);
        }

        /**
         * Android types other than these four, such as fax or pager, become TYPE_OTHER.
         */
        static PhoneType fromAndroidType(int androidType) {
            for (PhoneType type : values())
                if (type.androidType == androidType)
                    return type;
            return TYPE_OTHER;
        }

        public int getCode() {
            return ordinal();
        }

        public String getLabel(Context context) {
            // A null custom label makes the platform return its own label for the type.
            return Phone.getTypeLabel(context.getResources(), androidType, null).toString();
        }

        public static void initLabels(Context context) {
            // Cleared first so repeated calls keep exactly one label per type, in code order.
            labels.clear();
            for (PhoneType type : values())
                labels.add(type.getLabel(context));
        }
    }
}
