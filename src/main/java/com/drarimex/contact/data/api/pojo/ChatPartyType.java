/*
 * Roles a chat participant can have, given as four plain constants.
 */
package com.drarimex.contact.data.api.pojo;

public enum ChatPartyType {
    AGENT,
    CLIENT,
    EXTERNAL,
    SUPERVISOR
}
