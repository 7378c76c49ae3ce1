/*
 * Shows a two-button dialog on top of a workout dialog when sharing is not set up. The first
 * button sends the user back to sharing setup and closes both dialogs; cancel closes only this
 * one.
 */
package com.dranodex.scosche.rhythmsync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ConfigureSharingErrorDialog extends Dialog implements View.OnClickListener {
    public Activity activity;
    public WorkoutDialog workoutDialog;

    public ConfigureSharingErrorDialog(Context context, Activity activity, WorkoutDialog workoutDialog) {
        super(context);
        this.activity = activity;
        this.workoutDialog = workoutDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure_sharing_error_dialog_layout);
        TextView okButton = findViewById(R.id.configureSharingButton);
        okButton.setOnClickListener(this);
        TextView cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.configureSharingButton:
                ((ScanActivity)activity).navigateBackToConfigureSharing();
                this.dismiss();
                workoutDialog.dismiss();
                break;
            case R.id.cancelButton:
                // Only this dialog closes; the workout dialog stays open behind it.
                this.dismiss();
                break;
        }
    }
}
