/*
 * Wraps a list of Feed items in a single Table field, which stays null until set.
 */
package com.drarimex.contact.models;

import java.util.List;

public class FeedTable {
    private List<Feed> Table;

    public List<Feed> getTable() {
        return Table;
    }

    public void setTable(List<Feed> table) {
        Table = table;
    }
}
