// Stand-in for Strava's client library: exchanges a login's code for a token, and deauthorizes one.
package com.sweetzpot.stravazpot.authenticaton.api;

import com.google.gson.JsonObject;
import com.sweetzpot.stravazpot.common.api.StravaAPIRequest;
import com.sweetzpot.stravazpot.common.api.StravaConfig;

import okhttp3.FormBody;
import okhttp3.Request;

public class AuthenticationAPI {

    private final StravaConfig config;

    public AuthenticationAPI(StravaConfig config) {
        this.config = config;
    }

    public StravaAPIRequest<Void> deauthorize() {
        Request request = new Request.Builder()
                .url(StravaConfig.baseUrl() + "/api/v3/oauth/deauthorize")
                .header("Authorization", "Bearer " + config.getToken())
                .post(new FormBody.Builder().build())
                .build();
        return new StravaAPIRequest<>(request, json -> null);
    }

    public TokenRequest getTokenForApp(AppCredentials credentials) {
        return new TokenRequest(credentials);
    }

    public static class TokenRequest {
        private final AppCredentials credentials;

        TokenRequest(AppCredentials credentials) {
            this.credentials = credentials;
        }

        public StravaAPIRequest<String> withCode(String code) {
            Request request = new Request.Builder()
                    .url(StravaConfig.baseUrl() + "/api/v3/oauth/token")
                    .post(new FormBody.Builder()
                            .add("client_id", String.valueOf(credentials.clientID))
                            .add("client_secret", credentials.clientSecret)
                            .add("code", code)
                            .add("grant_type", "authorization_code")
                            .build())
                    .build();
            // execute() yields only the access_token string here, whereas StravaZpot returns a
            // LoginResult that holds the token and the athlete.
            return new StravaAPIRequest<>(request, (JsonObject json) -> json.get("access_token").getAsString());
        }
    }
}
