package com.drarimex.contact.models;

/**
 * Payload of the nice talk-to-an-agent reply; the app reads nothing from it.
 */
public class ContactIdTalkNice {
}
