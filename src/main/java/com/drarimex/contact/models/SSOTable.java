/*
 * Gson fills the list from the key "Table", capital T; if the key is absent, the list stays null.
 */
package com.drarimex.contact.models;

import java.util.List;

public class SSOTable {
    private List<SSO> Table;

    public List<SSO> getTable() {
        return Table;
    }
}
