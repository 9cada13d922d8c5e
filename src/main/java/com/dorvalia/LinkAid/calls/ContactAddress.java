/*
 * Extends Contact with address-book fields: first and last name, organization and hashtags. These
 * are public mutable fields that the constructor sets after passing id, name and personal name to
 * Contact.
 */
package com.dorvalia.LinkAid.calls;

import com.dorvalia.LinkAid.support.LinkAidUtils;

/**
 * getFullName joins first and last names, while getDisplayName uses name and personal name.
 */
public class ContactAddress extends Contact {
    public String organization, hashtags;
    public String firstName, lastName;

    public ContactAddress(int id, String name, String personalName, String firstName, String lastName, String organization, String hashtags) {
        super(id, name, personalName);
        this.firstName = firstName;
        this.lastName = lastName;
        this.organization = organization;
        this.hashtags = hashtags;
    }

    public String getFullName() {
        // Passes false as joinName's third argument, whereas the inherited getDisplayName passes
        // true.
        return LinkAidUtils.joinName(firstName, lastName, false);
    }
}
