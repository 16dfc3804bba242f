/*
 * Read-only view of one login row: the user's name, email, language, location and organization,
 * the token, urlGenesys and several menu, report and survey strings. Every value is a String, even
 * bool_quickSwitch, so callers compare text rather than booleans. The fields are private and there
 * is no setter or constructor, so values come only from reflection-based parsing.
 */
package com.drarimex.contact.models;

public class Login {
    private String bool_quickSwitch;
    private String dataAccessList;
    private String email;
    private String firstName;
    private String lang;
    private String lastName;
    private String location;
    private String organization;
    private String report;
    private String select_Menu;
    private String survey;
    private String token;
    private String urlGenesys;

    public String getBool_quickSwitch() {
        return bool_quickSwitch;
    }

    public String getDataAccessList() {
        return dataAccessList;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLang() {
        return lang;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLocation() {
        return location;
    }

    public String getOrganization() {
        return organization;
    }

    public String getReport() {
        return report;
    }

    public String getSelect_Menu() {
        return select_Menu;
    }

    public String getSurvey() {
        return survey;
    }

    public String getToken() {
        return token;
    }

    public String getUrlGenesys() {
        return urlGenesys;
    }
}
