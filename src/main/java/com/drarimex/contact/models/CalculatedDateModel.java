/*
 * Holds a UTC current time, a day-of-week number and a start and end DateTime, all set once in the
 * constructor and never changed afterwards, since only getters are exposed.
 */
package com.drarimex.contact.models;

import org.joda.time.DateTime;

public class CalculatedDateModel {

    private DateTime myUTCCurTime;
    private int myDayOfWeek;
    private DateTime srvcStart;
    private DateTime srvcEnd;

    /**
     * No checks are made here: null DateTimes and any int day value, in or out of range, are
     * stored exactly as given.
     */
    public CalculatedDateModel(DateTime myUTCCurTime, int myDayOfWeek, DateTime srvcStart, DateTime srvcEnd) {
        this.myUTCCurTime = myUTCCurTime;
        this.myDayOfWeek = myDayOfWeek;
        this.srvcStart = srvcStart;
        this.srvcEnd = srvcEnd;
    }

    public int getMyDayOfWeek() {
        return myDayOfWeek;
    }

    public DateTime getMyUTCCurTime() {
        return myUTCCurTime;
    }

    public DateTime getSrvcEnd() {
        return srvcEnd;
    }

    public DateTime getSrvcStart() {
        return srvcStart;
    }
}
