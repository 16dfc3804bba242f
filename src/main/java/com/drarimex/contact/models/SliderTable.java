/*
 * Wraps a list of Slider entries, stored as given, in the field Table.
 */
package com.drarimex.contact.models;

import java.util.List;

public class SliderTable {

	private List<Slider> Table;

	public List<Slider> getTable() {
		return Table;
	}

	public void setTable(List<Slider> table) {
		Table = table;
	}
	
}
