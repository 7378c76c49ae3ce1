// Stand-in for Strava's client library: the app's client id and secret.
package com.sweetzpot.stravazpot.authenticaton.api;

public class AppCredentials {

    final int clientID;
    final String clientSecret;

    private AppCredentials(int clientID, String clientSecret) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
    }

    public static AppCredentials with(int clientID, String clientSecret) {
        return new AppCredentials(clientID, clientSecret);
    }
}
