/*
 * Read-only entry of SSOTable, filled by Gson from JSON keys spelled exactly as the fields,
 * including the capitalised SSOCode.
 */
package com.drarimex.contact.models;

public class SSO {
    private String localCallBackUrl;
    private String remoteEndPointUrl;
    private String SSOCode;

    public String getLocalCallBackUrl() {
        return localCallBackUrl;
    }

    public String getRemoteEndPointUrl() {
        return remoteEndPointUrl;
    }

    public String getSSOCode() {
        return SSOCode;
    }
}
