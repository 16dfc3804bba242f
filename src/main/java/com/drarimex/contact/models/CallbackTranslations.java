/*
 * Holds two Texts sets side by side, one in the EN field and one for the requested language. Each
 * stays null until set.
 */
package com.drarimex.contact.models;

public class CallbackTranslations {
    private Texts EN;
    private Texts requestedLang;

    public Texts getEN() {
        return EN;
    }

    public Texts getRequestedLang() {
        return requestedLang;
    }

    public void setEN(Texts EN) {
        this.EN = EN;
    }

    public void setRequestedLang(Texts requestedLang) {
        this.requestedLang = requestedLang;
    }
}
