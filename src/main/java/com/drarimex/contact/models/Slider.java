/*
 * Holds one slide's mobile image URL behind a plain getter and setter.
 */
package com.drarimex.contact.models;

public class Slider {
	private String mobileImgUrl;

	public String getMobileImgUrl() {
		return mobileImgUrl;
	}

	public void setMobileImgUrl(String mobileImgUrl) {
		this.mobileImgUrl = mobileImgUrl;
	}
	
}
