package com.dranodex.scosche.rhythmsync.sharing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.dranodex.scosche.rhythmsync.R;

/**
 * Shows a sharing service's login page. When the page goes to the redirect URL (or, with no
 * redirect URL, to a page that carries access_token) the activity finishes with the code or token
 * the redirect carries. Each service's activity reads the extras its *Login builder puts, named
 * after the activity's class.
 */
public class OAuthLoginActivity extends AppCompatActivity {

    public static final String RESULT_CODE = "code";
    public static final String RESULT_TOKEN = "access_token";

    private String redirectUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_peaks_login);
        String name = getClass().getSimpleName();
        redirectUrl = getIntent().getStringExtra(name + ".EXTRA_REDIRECT_URL");

        WebView webView = findViewById(R.id.login_webview);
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
        webView.loadUrl(getIntent().getStringExtra(name + ".EXTRA_LOGIN_URL"));
    }

    private boolean onPageUrl(String url) {
        Uri uri = Uri.parse(url);
        // an implicit grant carries the token in the fragment, a code grant the code in the query
        Uri fragment = Uri.parse("?" + (uri.getFragment() == null ? "" : uri.getFragment()));
        String token = fragment.getQueryParameter(RESULT_TOKEN) != null ? fragment.getQueryParameter(RESULT_TOKEN) : uri.getQueryParameter(RESULT_TOKEN);
        boolean redirected = redirectUrl != null ? url.startsWith(redirectUrl) : token != null;
        if (!redirected) {
            return false;
        }
        Intent result = new Intent();
        result.putExtra(RESULT_CODE, uri.getQueryParameter(RESULT_CODE));
        result.putExtra(RESULT_TOKEN, token);
        setResult(uri.getQueryParameter(RESULT_CODE) != null || token != null ? RESULT_OK : RESULT_CANCELED, result);
        finish();
        return true;
    }
}
