package com.dranodex.scosche.rhythmsync.sharing;

/**
 * The login page of CyclingAnalyticsLogin's intent.
 */
public class CyclingAnalyticsLoginActivity extends OAuthLoginActivity {
}
