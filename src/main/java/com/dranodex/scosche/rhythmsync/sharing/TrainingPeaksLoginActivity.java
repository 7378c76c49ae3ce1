package com.dranodex.scosche.rhythmsync.sharing;

/**
 * The login page of TrainingPeaksLogin's intent.
 */
public class TrainingPeaksLoginActivity extends OAuthLoginActivity {
}
