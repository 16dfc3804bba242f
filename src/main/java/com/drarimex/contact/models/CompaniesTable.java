/*
 * Wraps an ArrayList of Company entries in a single Table field, which stays null until set.
 */
package com.drarimex.contact.models;

import java.util.ArrayList;

public class CompaniesTable {
    private ArrayList<Company> Table;

    public ArrayList<Company> getTable() {
        return Table;
    }

    public void setTable(ArrayList<Company> table) {
        Table = table;
    }
}
