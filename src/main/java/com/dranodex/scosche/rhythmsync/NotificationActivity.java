package com.dranodex.scosche.rhythmsync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the firmware update notification: brings the app's screen forward.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            // the app is not running: start it as from the launcher
            startActivity(new Intent(this, SplashActivity.class));
        }
        finish();
    }
}
