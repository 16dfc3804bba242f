/*
 * Wraps a list of Subject entries, stored as given, in the field Table.
 */
package com.drarimex.contact.models;

import java.util.List;

public class SubjectTable {

	private List<Subject> Table;

	public List<Subject> getTable() {
		return Table;
	}

	public void setTable(List<Subject> table) {
		Table = table;
	}

}
