/*
 * Bundles one contact so it can be loaded and saved in one piece: the ContactStats row, its lookup
 * key, its numbers, e-mails and events, and which number and e-mail are primary. The empty
 * constructor leaves the references null and the primary ids 0, so a caller must fill them before
 * use.
 */
package com.dorvalia.LinkAid.calls;

import java.util.ArrayList;

/**
 * A whole contact as loadContact returns it and saveContact takes it: the contact row with its
 * numbers, e-mails and events. The primary ids are the pid and eid the contact points at, -1
 * for none. lookupKey is the Android lookup key of a linked contact.
 */
public class ContactInfo {
    public ContactStats contact;
    public String lookupKey;
    public ArrayList<PhoneNumber> phones;
    public ArrayList<EmailAddress> emails;
    public ArrayList<Anniversary> anniversaries;
    public int primaryPhoneId, primaryEmailId;

    public ContactInfo() {
    }

    public ContactInfo(ContactStats contact, ArrayList<PhoneNumber> phones, int primaryPhoneId, ArrayList<EmailAddress> emails, int primaryEmailId, ArrayList<Anniversary> anniversaries) {
        this.contact = contact;
        this.phones = phones;
        this.primaryPhoneId = primaryPhoneId;
        this.emails = emails;
        this.primaryEmailId = primaryEmailId;
        this.anniversaries = anniversaries;
    }
}
