/*
 * Backs a ListView of ShareWorkoutApp entries, showing each app's name, icon and upload state. The
 * state comes from getProgress(): 0 shows the progress bar, 100 shows the done text, and -1 hides
 * both.
 */
package com.dranodex.scosche.rhythmsync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class ConnectedAppListAdapter extends ArrayAdapter<ShareWorkoutApp> {

    private List<ShareWorkoutApp> availableApps;
    /**
     * These two fields are overwritten on every getView call, so they always point at the widgets
     * of the row built last.
     */
    private ProgressBar progressBar;
    private TextView doneText;

    public ConnectedAppListAdapter(Context context, List<ShareWorkoutApp> availableApps) {
        super(context, R.layout.connected_app_listview_item, availableApps);
        this.availableApps = availableApps;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call and convertView is never reused, so no state carries
        // over from a previous row.
        View rowView = inflater.inflate(R.layout.connected_app_listview_item, null, true);
        TextView appName = rowView.findViewById(R.id.appName);
        ImageView appImage = rowView.findViewById(R.id.appImage);
        progressBar = rowView.findViewById(R.id.uploadProgressBar);
        doneText = rowView.findViewById(R.id.doneText);

        ShareWorkoutApp app = availableApps.get(position);
        // Entries without an image id are left with the layout's default content and visibility.
        if (app.getAppImgId() != null) {
            appName.setText(app.getAppName());
            appImage.setImageResource(app.getAppImgId());

            // A null progress, or any value other than 0, 100 or -1, leaves both widgets as the
            // layout defines them.
            if (app.getProgress() != null) {
                if (app.getProgress() == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    doneText.setVisibility(View.GONE);
                } else if (app.getProgress() == 100) {
                    progressBar.setVisibility(View.GONE);
                    doneText.setVisibility(View.VISIBLE);
                } else if (app.getProgress() == -1) {
                    progressBar.setVisibility(View.GONE);
                    doneText.setVisibility(View.GONE);
                }
            }
        }

        return rowView;
    }

}
