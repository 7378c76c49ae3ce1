/*
 * Opens ScanActivity as soon as it is created and calls finish, so pressing back from the scan
 * screen does not return here.
 */
package com.dranodex.scosche.rhythmsync;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, ScanActivity.class);
        startActivity(intent);
        finish();
    }
}
