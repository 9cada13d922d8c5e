/*
 * Plain holder, with no logic, for one speed-dial entry; type is the number's PhoneType.
 */
package com.dorvalia.LinkAid.calls;

/**
 * One speed-dial slot: sdid is the slot (0 to 99), phoneId the pid of the number, phoneNumber its
 * formatted form and title the contact's name.
 */
public class SpeedDial {
    public int phoneId, sdid;
    public String phoneNumber, title;
    public PhoneNumber.PhoneType type;
}
