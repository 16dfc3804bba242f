/*
 * Wraps a list of Language entries in a single Table field, which stays null until set.
 */
package com.drarimex.contact.models;

import java.util.List;

public class CallbackLanguages {
    private List<Language> Table;

    public List<Language> getTable() {
        return Table;
    }

    public void setTable(List<Language> table) {
        Table = table;
    }
}
