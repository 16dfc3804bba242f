/*
 * Holds the HomeTab rows of one menu reply; getTable may return null.
 */
package com.drarimex.contact.models;

import java.util.List;

public class MenuTable {
    private List<HomeTab> Table;

    public List<HomeTab> getTable() {
        return Table;
    }
}
