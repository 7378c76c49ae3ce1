// Stand-in for Strava's client library: its login page in a WebView. When the page goes to the
// redirect URL the activity finishes with the code it carries under StravaLogin.RESULT_CODE.
package com.sweetzpot.stravazpot.authenticaton.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sweetzpot.stravazpot.authenticaton.api.StravaLogin;

public class StravaLoginActivity extends Activity {

    public static final String EXTRA_LOGIN_URL = "StravaLoginActivity.EXTRA_LOGIN_URL";
    public static final String EXTRA_REDIRECT_URL = "StravaLoginActivity.EXTRA_REDIRECT_URL";

    private String redirectUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redirectUrl = getIntent().getStringExtra(EXTRA_REDIRECT_URL);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onPageUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onPageUrl(request.getUrl().toString());
            }
        });
        webView.loadUrl(getIntent().getStringExtra(EXTRA_LOGIN_URL));
    }

    private boolean onPageUrl(String url) {
        if (redirectUrl == null || !url.startsWith(redirectUrl)) {
            return false;
        }
        String code = Uri.parse(url).getQueryParameter("code");
        setResult(code != null ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(StravaLogin.RESULT_CODE, code));
        finish();
        return true;
    }
}
