/*
 * Holds one contact phone number as four strings fixed at construction; name, number and ringtone
 * label can be read back, while id is stored without a getter.
 */
package com.dalnetra.mp3cutter.mp3cutter.model;

/**
 * One phone number of a contact, with the label of its ringtone.
 */
public class ContactItem {
    private String id, name, number, ringtone;

    public ContactItem(String id, String name, String number, String ringtone) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.ringtone = ringtone;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getRingtone() {
        return ringtone;
    }
}
