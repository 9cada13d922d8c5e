package com.dorvalia.LinkAid.calls;

import com.dorvalia.LinkAid.support.LinkAidUtils;

/**
 * getFullName joins first and last names, while getDisplayName uses name and number.
 */
public class ContactAddress extends Contact {
    public String label, organization;
    public String firstName, lastName;

    public ContactAddress(int id, String name, String number, String firstName, String lastName, String label, String organization) {
        super(id, name, number);
        this.firstName = firstName;
        this.lastName = lastName;
        this.label = label;
        this.organization = organization;
    }

    public String getFullName() {
        return LinkAidUtils.joinName(firstName, lastName, false);
    }
}
