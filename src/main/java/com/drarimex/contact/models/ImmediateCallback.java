/*
 * Mutable pair of string fields, _access_number and _id, whose accessors keep the leading
 * underscore in their names.
 */
package com.drarimex.contact.models;

public class ImmediateCallback {
    private String _access_number;
    private String _id;

    public String get_access_number() {
        return _access_number;
    }

    public String get_id() {
        return _id;
    }

    public void set_access_number(String _access_number) {
        this._access_number = _access_number;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
