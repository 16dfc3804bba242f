package com.drarimex.contact.models;

/**
 * Payload of the nice talk-to-an-agent reply: the id of the contact the call creates.
 */
public class ContactIdTalkNice {
    private String contactId;

    public String getContactId() {
        return contactId;
    }
}
