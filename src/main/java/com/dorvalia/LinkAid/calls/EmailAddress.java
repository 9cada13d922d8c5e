/*
 * Plain holder for one stored e-mail; ContactPhoto sets aid when it writes or relinks the address.
 */
package com.dorvalia.LinkAid.calls;

/**
 * One row of EMAILS. id is the eid (-1 while not stored) and aid the id of the Android data row.
 */
public class EmailAddress {
    public int id, aid;
    public String address;

    public EmailAddress(int id, int aid, String address) {
        this.id = id;
        this.aid = aid;
        this.address = address;
    }
}
