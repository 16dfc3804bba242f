/*
 * Wraps a list of CompanyConfig entries in a single Table field, which stays null until set.
 */
package com.drarimex.contact.models;

import java.util.List;

public class CompanyConfigTable {
    private List<CompanyConfig> Table;

    public List<CompanyConfig> getTable() {
        return Table;
    }

    public void setTable(List<CompanyConfig> table) {
        Table = table;
    }
}
