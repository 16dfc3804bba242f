/*
 * Immutable language entry: its five final string fields are fixed by one of two constructors and
 * read through getters only.
 */
package com.drarimex.contact.models;

public class Language {
    private final String Flag;
    private final String GMS_Code;
    private final String isoone;
    private final String Name_International;
    private final String Name_Native;

    /**
     * Short form that stores only the code and isoone. It fills the two name fields and Flag with
     * empty strings rather than null.
     */
    public Language(String gmsCode, String isoone) {
        this.GMS_Code = gmsCode;
        this.Name_International = "";
        this.Name_Native = "";
        this.Flag = "";
        this.isoone = isoone;
    }

    /**
     * Full form that stores every argument as given, including null.
     */
    public Language(String gmsCode, String nameInternational, String nameNative, String flag, String isoone) {
        this.GMS_Code = gmsCode;
        this.Name_International = nameInternational;
        this.Name_Native = nameNative;
        this.Flag = flag;
        this.isoone = isoone;
    }

    public String getFlag() {
        return this.Flag;
    }

    public String getGMS_Code() {
        return this.GMS_Code;
    }

    public String getIsoone() {
        return isoone;
    }

    public String getName_International() {
        return this.Name_International;
    }

    public String getName_Native() {
        return this.Name_Native;
    }
}
