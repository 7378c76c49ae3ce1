/*
 * Builds the Intent that starts CyclingAnalyticsLoginActivity on an authorization URL requesting a
 * token response. Callers chain withContext, then the optional setters, then makeIntent, which
 * reads the fields at that moment, so setter calls made later do not change an Intent already
 * built.
 */
package com.dranodex.scosche.rhythmsync.sharing;

import android.content.Context;
import android.content.Intent;

/**
 * Class for configuring and displaying the CyclingAnalytics Login Activity
 */

public class CyclingAnalyticsLogin {

    private static final String CYCLING_ANALYTICS_LOGIN_URL =
            "https://www.cyclinganalytics.com/api/auth?response_type=token";

    private Context context;
    private String clientID;
    private String redirectURI;
    private String accessScope;

    public static CyclingAnalyticsLogin withContext(Context context) {
        return new CyclingAnalyticsLogin(context);
    }

    public CyclingAnalyticsLogin(Context context) {
        this.context = context;
    }

    public CyclingAnalyticsLogin withClientID(String clientID) {
        this.clientID = clientID;
        return this;
    }

    public CyclingAnalyticsLogin withRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
        return this;
    }

    public CyclingAnalyticsLogin withAccessScope(String accessScope) {
        this.accessScope = accessScope;
        return this;
    }

    /**
     * The activity this Intent starts must read the extras under exactly these literal keys; the
     * redirect extra holds null when no redirect URI was set.
     */
    public Intent makeIntent() {
        Intent intent = new Intent(context, CyclingAnalyticsLoginActivity.class);
        intent.putExtra("CyclingAnalyticsLoginActivity.EXTRA_LOGIN_URL", makeLoginURL());
        intent.putExtra("CyclingAnalyticsLoginActivity.EXTRA_REDIRECT_URL", redirectURI);
        return intent;
    }

    /**
     * For example, client ID "abc", no redirect URI and scope "read" give the base URL plus
     * "&client_id=abc&scope=read"; each piece begins with "&" because the base already holds the
     * first query parameter.
     */
    private String makeLoginURL() {
        return CYCLING_ANALYTICS_LOGIN_URL +
                clientIDParameter() +
                redirectURIParameter() +
                accessScopeParameter();
    }

    private String clientIDParameter() {
        return "&client_id=" + clientID;
    }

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
