package com.dranodex.scosche.rhythmsync.sharing;

/**
 * The login page of TodaysPlanLogin's intent.
 */
public class TodaysPlanLoginActivity extends OAuthLoginActivity {
}
