/*
 * Describes one subject with a numeric id, its text and an integer show order; the numbers default
 * to 0 and the text to null until set.
 */
package com.drarimex.contact.models;

public class Subject {
	private int id;
	private String subject;
	private int showOrder;

	public int getId() {
		return id;
	}

	public int getShowOrder() {
		return showOrder;
	}

	public String getSubject() {
		return subject;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setShowOrder(int showOrder) {
		this.showOrder = showOrder;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
}
