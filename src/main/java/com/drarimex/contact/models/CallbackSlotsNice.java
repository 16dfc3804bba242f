/*
 * Gson fills the four fields from one slot object. There are no setters, so a slot cannot change
 * after parsing.
 */
package com.drarimex.contact.models;

/**
 * One agent availability slot of the nice API. start and end are UTC times without milliseconds,
 * e.g. 2024-05-06T08:00:00; count is the free capacity of the slot.
 */
public class CallbackSlotsNice {
    private int slot;
    private String start;
    private String end;
    /**
     * Stays 0 when the JSON omits count.
     */
    private int count;

    public int getSlot() {
        return slot;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public int getCount() {
        return count;
    }
}
