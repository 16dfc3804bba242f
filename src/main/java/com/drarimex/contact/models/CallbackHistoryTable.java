/*
 * Wraps a list of History records in a single Table field, which stays null until set.
 */
package com.drarimex.contact.models;

import java.util.List;

public class CallbackHistoryTable {
    private List<History> Table;

    public List<History> getTable() {
        return Table;
    }

    public void setTable(List<History> table) {
        Table = table;
    }
}
