// Stand-in for Strava's client library: the access scopes a login asks for.
package com.sweetzpot.stravazpot.authenticaton.api;

public enum AccessScope {
    PUBLIC("public"),
    WRITE("write"),
    VIEW_PRIVATE("view_private"),
    VIEW_PRIVATE_WRITE("view_private,write");

    private final String value;

    AccessScope(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
