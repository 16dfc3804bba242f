/*
 * Holds a status and an SSO code for Gson, whose SerializedName maps the JSON key "SSOCode" onto
 * ssoCode while status keeps its own name.
 */
package com.drarimex.contact.models;

import com.google.gson.annotations.SerializedName;

public class ValidatePhoneEmail {
	
	@SerializedName("SSOCode")
	private String ssoCode;
	
	private String status;

	public String getSsoCode() {
		return ssoCode;
	}

	public String getStatus() {
		return status;
	}

	public void setSsoCode(String ssoCode) {
		this.ssoCode = ssoCode;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
