package com.drarimex.contact.models;

public class Company {
    private String name;

    public String getName() {
        return name;
    }
}
