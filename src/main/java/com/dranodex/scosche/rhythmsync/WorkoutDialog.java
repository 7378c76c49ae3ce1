/*
 * Shows the actions for one saved workout file, titled with its name: share, export, export as CSV
 * and delete. Export, CSV export and delete pass the file to the WorkoutDialogListener and close
 * this dialog. Share opens a ShareWorkoutDialog when that dialog reports at least one authorized
 * app, and a ConfigureSharingErrorDialog otherwise; in both cases this dialog stays open
 * underneath.
 */
package com.dranodex.scosche.rhythmsync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class WorkoutDialog extends Dialog implements
        View.OnClickListener{

    private FitFileContent.SavedFitFileInfo savedFile;

    private String fileName;

    public SyncFragment.OnListFragmentInteractionListener mListener;

    private WorkoutDialogListener listener;

    public Activity activity;

    /**
     * fileName becomes the title, and savedFile is what every action passes on. mListener and
     * activity are stored in public fields, and activity is handed on to the share dialogs.
     */
    WorkoutDialog(WorkoutDialogListener listener, Context context, String fileName, FitFileContent.SavedFitFileInfo savedFile, SyncFragment.OnListFragmentInteractionListener mListener, Activity activity) {
        super(context);
        this.savedFile = savedFile;
        this.fileName = fileName;
        this.mListener = mListener;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title bar is dropped before setContentView, because Android requires window features
        // to be requested before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.workout_dialog_layout);


        TextView shareButton = findViewById(R.id.shareButton);
        TextView exportButton = findViewById(R.id.exportButton);
        TextView exportCsvButton = findViewById(R.id.exportCsvButton);
        TextView deleteButton = findViewById(R.id.deleteButton);

        shareButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        exportCsvButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        TextView dialogTitle = findViewById(R.id.dialogTitle);
        dialogTitle.setText(fileName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shareButton:

                // show the share dialog if any app is authorized, otherwise explain how to configure sharing

                ShareWorkoutDialog dialog =  new ShareWorkoutDialog(this, this.getContext(), fileName, savedFile, activity);

                // The share dialog is built first only so it can be asked for its authorized apps,
                // and it is shown only when that list is non-empty.
                if (!dialog.getAllAuthorizedApps().isEmpty()) {
                    dialog.show();
                } else {
                    new ConfigureSharingErrorDialog(this.getContext(), activity, this).show();
                }

                break;

            case R.id.exportButton:
                listener.onExportFile(savedFile);
                // Each of these three actions closes the dialog after handing off the file, unlike
                // share.
                dismiss();
                break;

            case R.id.exportCsvButton:
                listener.onExportCsvFile(savedFile);
                dismiss();
                break;

            case R.id.deleteButton:
                listener.onDeleteSavedFile(savedFile);
                dismiss();
                break;



            default:
                break;
        }
    }

    public interface WorkoutDialogListener{

        void onExportFile(FitFileContent.SavedFitFileInfo workoutFile);

        void onExportCsvFile(FitFileContent.SavedFitFileInfo workoutFile);



        void onDeleteSavedFile(FitFileContent.SavedFitFileInfo workoutFile);


    }
}
