// Stand-in for Google Fit (com.google.android.gms.fitness), which no registry serves. The Google
// service is not rebuilt: its clients answer at once and keep what they are given in this process.
package com.google.android.gms.fitness;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Fitness {

    private Fitness() {
    }

    public static ConfigClient getConfigClient(Activity activity, GoogleSignInAccount account) {
        return new ConfigClient();
    }

    public static HistoryClient getHistoryClient(Activity activity, GoogleSignInAccount account) {
        return new HistoryClient();
    }
}
