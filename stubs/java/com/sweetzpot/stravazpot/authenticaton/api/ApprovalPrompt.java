// Stand-in for Strava's client library: whether Strava asks the user again for approval.
package com.sweetzpot.stravazpot.authenticaton.api;

public enum ApprovalPrompt {
    AUTO("auto"),
    FORCE("force");

    private final String value;

    ApprovalPrompt(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
