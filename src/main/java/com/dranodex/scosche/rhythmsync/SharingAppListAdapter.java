/*
 * Binds a fixed array of SharingApp entries to RecyclerView rows, each labeled as connected or
 * not. A tap on an unconnected row goes to the matching login method of ConfigureSharingFragment.
 * The array is read on every bind, so a changed connected flag shows only after the adapter
 * rebinds that row.
 */
package com.dranodex.scosche.rhythmsync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows of the Configure Sharing screen. Tapping a row that is not connected opens its login.
 */
public class SharingAppListAdapter extends RecyclerView.Adapter<SharingAppListAdapter.ViewHolder> {

    private final Context context;
    private final SharingApp[] apps;
    private final ConfigureSharingFragment fragment;

    public SharingAppListAdapter(Context context, SharingApp[] apps, ConfigureSharingFragment fragment) {
        this.context = context;
        this.apps = apps;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.sharing_app_listview_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Stored on the holder because a recycled view is rebound to other positions, and onClick
        // must act on the entry it shows now.
        holder.app = apps[position];
        holder.appName.setText(holder.app.getName());
        holder.appImage.setImageResource(holder.app.getDrawableId());
        // Connected rows show the success label in place of the connect prompt.
        holder.connect.setText(holder.app.isConnected() ? R.string.success_label : R.string.connect_label);
    }

    @Override
    public int getItemCount() {
        // The adapter never adds or removes entries, so the row count is the array's length.
        return apps.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SharingApp app;
        final TextView appName;
        final ImageView appImage;
        final TextView connect;

        ViewHolder(View view) {
            super(view);
            appName = view.findViewById(R.id.appName);
            appImage = view.findViewById(R.id.appImage);
            connect = view.findViewById(R.id.connect);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps on connected rows are ignored, so no login is opened again for a service that
            // is already connected.
            if (app.isConnected()) {
                return;
            }
            // Each of the five AppType values has a branch; a type without one would make its tap
            // do nothing, since there is no default.
            switch (app.getAppType()) {
                case GOOGLE_FIT:
                    fragment.showGoogleFitLogin();
                    break;
                case STRAVA:
                    fragment.showStravaLogin();
                    break;
                case TODAYS_PLAN:
                    fragment.showTodaysPlanLogin();
                    break;
                case TRAINING_PEAKS:
                    fragment.showTrainingPeaksLogin();
                    break;
                case CYCLING_ANALYTICS:
                    fragment.showCyclingAnalyticsLogin();
                    break;
            }
        }
    }
}
