/*
 * Immutable offset in hours and minutes with a location, set only by the constructor, whose
 * argument order is hours, minutes, location; nothing checks the range or sign of either offset.
 */
package com.drarimex.contact.models;

public class ServiceTime {
    private String location;
    private int offsetHours;
    private int offsetMinutes;

    public ServiceTime(int offsetHours, int offsetMinutes, String location) {
        this.offsetHours = offsetHours;
        this.offsetMinutes = offsetMinutes;
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public int getOffsetHours() {
        return offsetHours;
    }

    public int getOffsetMinutes() {
        return offsetMinutes;
    }
}
