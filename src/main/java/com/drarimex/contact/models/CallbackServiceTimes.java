/*
 * Wraps an ArrayList of ServiceTime entries in its Table field. The getter returns the stored list
 * itself, not a copy.
 */
package com.drarimex.contact.models;

import java.util.ArrayList;

public class CallbackServiceTimes {
    private ArrayList<ServiceTime> Table;

    public ArrayList<ServiceTime> getTable() {
        return Table;
    }

    public void setTable(ArrayList<ServiceTime> table) {
        Table = table;
    }
}
