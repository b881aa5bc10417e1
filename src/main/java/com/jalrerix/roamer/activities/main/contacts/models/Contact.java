/*
 * Plain holder for one cached contact row. Its fields are public, and the constructor copies its
 * arguments into them in order, with no checks or defaults.
 */
package com.jalrerix.roamer.activities.main.contacts.models;

/**
 * One row of the contacts cache table.
 */
public class Contact {

    public long id;
    public long contactId;
    public String name;
    public String phoneNumber;
    public int isSynced;
    public int isRoamerUser;
    public int dataVersion;

    public Contact(long id, long contactId, String name, String phoneNumber, int isSynced, int isRoamerUser, int dataVersion) {
        this.id = id;
        this.contactId = contactId;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.isSynced = isSynced;
        this.isRoamerUser = isRoamerUser;
        this.dataVersion = dataVersion;
    }
}
