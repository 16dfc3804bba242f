/*
 * Iterable list of Text entries; the constructor turns a null list into an empty one, so iteration
 * always has a list to walk.
 */
package com.drarimex.contact.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Texts implements Iterable<Text>{

	private final List<Text> Table;

	public Texts(final List<Text> table) {
		this.Table = table == null ? new ArrayList<Text>() : table;
	}

	public List<Text> getTable() {
		return Table;
	}
	
	public Iterator<Text> iterator() {
		return Table.iterator();
  }

}
