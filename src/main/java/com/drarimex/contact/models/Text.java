/*
 * Immutable pair of a reference name and its value, both fixed in the constructor, which takes the
 * name first.
 */
package com.drarimex.contact.models;

public class Text {
	private final String refValue;
	private final String refName;
	
	public Text(final String refName, final String refValue) {
		this.refValue = refValue;
		this.refName = refName;

	}

	public String getRefName() {
		return refName;
	}

	public String getRefValue() {
		return refValue;
	}

}
