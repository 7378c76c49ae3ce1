/*
 * Builds the Intent that opens TodaysPlanLoginActivity on an authorization page requesting a code,
 * the kind of value TodaysPlanAPI.login later posts as its code field. withContext starts a chain
 * of optional setters, and makeIntent assembles the URL from the fields as they stand when it is
 * called.
 */
package com.dranodex.scosche.rhythmsync.sharing;

import android.content.Context;
import android.content.Intent;

/**
 * Class for configuring and displaying the TodaysPlan Login Activity
 */

public class TodaysPlanLogin {

    private static final String TODAYS_PLAN_LOGIN_URL =
            "https://whats.todaysplan.com.au/authorize/npe?response_type=code";

    private Context context;
    private String clientID;
    private String redirectURI;
    private String accessScope;

    public static TodaysPlanLogin withContext(Context context) {
        return new TodaysPlanLogin(context);
    }

    public TodaysPlanLogin(Context context) {
        this.context = context;
    }

    public TodaysPlanLogin withClientID(String clientID) {
        this.clientID = clientID;
        return this;
    }

    public TodaysPlanLogin withRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
        return this;
    }

    public TodaysPlanLogin withAccessScope(String accessScope) {
        this.accessScope = accessScope;
        return this;
    }

    public Intent makeIntent() {
        Intent intent = new Intent(context, TodaysPlanLoginActivity.class);
        intent.putExtra("TodaysPlanLoginActivity.EXTRA_LOGIN_URL", makeLoginURL());
        // Extras are stored under these literal strings, which the launched activity must use to
        // read them; the redirect URI travels both inside the login URL and on its own.
        intent.putExtra("TodaysPlanLoginActivity.EXTRA_REDIRECT_URL", redirectURI);
        return intent;
    }

    private String makeLoginURL() {
        return TODAYS_PLAN_LOGIN_URL +
                clientIDParameter() +
                redirectURIParameter() +
                accessScopeParameter();
    }

    private String clientIDParameter() {
        return "&client_id=" + clientID;
    }

    /**
     * Yields an empty string when redirectURI is null, so the parameter is left out instead of
     * sent as "null"; the scope parameter is handled the same way.
     */
    private String redirectURIParameter() {
        String redirectParameter = "";
        if (redirectURI != null) {
            redirectParameter = "&redirect_uri=" + redirectURI;
        }
        return redirectParameter;
    }

    private String accessScopeParameter() {
        String accessParameter = "";
        if (accessScope != null) {
            accessParameter = "&scope=" + accessScope;
        }
        return accessParameter;
    }

}
