// Stand-in for Strava's client library: the login intent opens Strava's authorize page in
// StravaLoginActivity, which returns the authorization code under RESULT_CODE.
package com.sweetzpot.stravazpot.authenticaton.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sweetzpot.stravazpot.authenticaton.ui.StravaLoginActivity;
import com.sweetzpot.stravazpot.common.api.StravaConfig;

public class StravaLogin {

    public static final String RESULT_CODE = "StravaLoginActivity.RESULT_CODE";

    private final Context context;
    private int clientID;
    private String redirectURI;
    private ApprovalPrompt approvalPrompt = ApprovalPrompt.AUTO;
    private AccessScope accessScope = AccessScope.PUBLIC;

    private StravaLogin(Context context) {
        this.context = context;
    }

    public static StravaLogin withContext(Context context) {
        return new StravaLogin(context);
    }

    public StravaLogin withClientID(int clientID) {
        this.clientID = clientID;
        return this;
    }

    public StravaLogin withRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
        return this;
    }

    public StravaLogin withApprovalPrompt(ApprovalPrompt approvalPrompt) {
        this.approvalPrompt = approvalPrompt;
        return this;
    }

    public StravaLogin withAccessScope(AccessScope accessScope) {
        this.accessScope = accessScope;
        return this;
    }

    public Intent makeIntent() {
        // The authorize page follows StravaConfig.baseUrl(), so the server setting moves the login
        // as well, whereas StravaZpot always opens Strava's own site.
        Uri uri = Uri.parse(StravaConfig.baseUrl() + "/oauth/authorize").buildUpon()
                .appendQueryParameter("client_id", String.valueOf(clientID))
                .appendQueryParameter("redirect_uri", redirectURI)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("approval_prompt", approvalPrompt.toString())
                .appendQueryParameter("scope", accessScope.toString())
                .build();
        return new Intent(context, StravaLoginActivity.class)
                .putExtra(StravaLoginActivity.EXTRA_LOGIN_URL, uri.toString())
                .putExtra(StravaLoginActivity.EXTRA_REDIRECT_URL, redirectURI);
    }
}
