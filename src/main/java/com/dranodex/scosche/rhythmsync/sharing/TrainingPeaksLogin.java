/*
 * Produces the Intent that launches TrainingPeaksLoginActivity on an authorization URL asking for
 * a code, which TrainingPeaksAPI.getToken accepts as its code field. Configuration is chained from
 * withContext through the setters, each returning this, and makeIntent must come last because it
 * reads the fields when called.
 */
package com.dranodex.scosche.rhythmsync.sharing;

import android.content.Context;
import android.content.Intent;

/**
 * Class for configuring and displaying the TrainingPeaks Login Activity
 */

public class TrainingPeaksLogin {

    private static final String TRAINING_PEAKS_LOGIN_URL =
            "https://oauth.trainingpeaks.com/OAuth/Authorize?response_type=code";

    private Context context;
    private String clientID;
    private String redirectURI;
    /**
     * Optional; when null, no scope parameter is added to the login URL.
     */
    private String accessScope;

    /**
     * Static entry point equivalent to the constructor, so a setter chain can start from it.
     */
    public static TrainingPeaksLogin withContext(Context context) {
        return new TrainingPeaksLogin(context);
    }

    public TrainingPeaksLogin(Context context) {
        this.context = context;
    }

    public TrainingPeaksLogin withClientID(String clientID) {
        this.clientID = clientID;
        return this;
    }

    public TrainingPeaksLogin withRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
        return this;
    }

    public TrainingPeaksLogin withAccessScope(String accessScope) {
        this.accessScope = accessScope;
        return this;
    }

    public Intent makeIntent() {
        Intent intent = new Intent(context, TrainingPeaksLoginActivity.class);
        intent.putExtra("TrainingPeaksLoginActivity.EXTRA_LOGIN_URL", makeLoginURL());
        intent.putExtra("TrainingPeaksLoginActivity.EXTRA_REDIRECT_URL", redirectURI);
        return intent;
    }

    /**
     * With client ID "abc", redirect URI "cb" and no scope, the result ends
     * "&client_id=abc&redirect_uri=cb"; the order is always client ID, redirect URI, scope.
     */
    private String makeLoginURL() {
        return TRAINING_PEAKS_LOGIN_URL +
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
