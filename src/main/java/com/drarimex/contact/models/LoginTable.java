/*
 * Holds the login rows of one reply; getTable returns the list as is, possibly null.
 */
package com.drarimex.contact.models;

import java.util.List;

public class LoginTable {
    private List<Login> Table;

    public List<Login> getTable() {
        return Table;
    }
}
