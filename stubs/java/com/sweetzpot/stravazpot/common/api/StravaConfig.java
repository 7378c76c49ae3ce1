// Stand-in for Strava's client library (com.sweetzpot.stravazpot), which no registry serves: the
// token and host its calls use. The host is Strava's unless the app's server setting (the system
// property rhythmsync.server) points the sharing services at another one.
package com.sweetzpot.stravazpot.common.api;

public class StravaConfig {

    private final String token;
    private final boolean debug;

    private StravaConfig(String token, boolean debug) {
        this.token = token;
        this.debug = debug;
    }

    public static Builder withToken(String token) {
        return new Builder(token);
    }

    public String getToken() {
        return token;
    }

    public boolean isDebug() {
        return debug;
    }

    public static String baseUrl() {
        String server = System.getProperty("rhythmsync.server", "");
        return server.isEmpty() ? "https://www.strava.com" : server;
    }

    public static class Builder {
        private final String token;
        private boolean debug;

        Builder(String token) {
            this.token = token;
        }

        public Builder debug() {
            debug = true;
            return this;
        }

        public StravaConfig build() {
            return new StravaConfig(token, debug);
        }
    }
}
