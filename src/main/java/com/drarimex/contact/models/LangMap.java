/*
 * Links one language's isoone code, display name and gmsCode. All three are set in the constructor
 * and can be changed afterwards through setters.
 */
package com.drarimex.contact.models;

public class LangMap {
    private String gmsCode;
    private String isoone;
    private String name;

    /**
     * The argument order is isoone, name, gmsCode, which differs from the order of the field
     * declarations.
     */
    public LangMap(String isoone, String name, String gmsCode) {
        this.isoone = isoone;
        this.name = name;
        this.gmsCode = gmsCode;
    }

    public String getGmsCode() {
        return gmsCode;
    }

    public String getIsoone() {
        return isoone;
    }

    public String getName() {
        return name;
    }

    public void setGmsCode(String gmsCode) {
        this.gmsCode = gmsCode;
    }

    public void setIsoone(String isoone) {
        this.isoone = isoone;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Prints the name followed by the gmsCode in parentheses, for example name English with
        // gmsCode X gives English (X). A null part prints as the word null.
        return name + " (" + gmsCode + ")";
    }
}
