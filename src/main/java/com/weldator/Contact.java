/*
 * Holds one contact's name, number, address and password as plain mutable fields with getters and
 * setters. Nothing is checked, so any field stays null until it is set. Listeners receive these
 * objects in lists.
 */
package com.weldator;

public class Contact {
    private String name;
    private String number;
    private String address;
    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
