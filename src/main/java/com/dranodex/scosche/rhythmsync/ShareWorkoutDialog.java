/*
 * Works out which sharing services have a stored token, lists them through
 * ConnectedAppListAdapter, and starts one upload per service as soon as the dialog is created.
 * Each upload reports only through setProgress, which moves the row update onto the main thread.
 * This lets a row go from 0 to 100 or -1 whichever thread the reply arrives on. The apps list and
 * the adapter are built in onCreate and read by every callback afterwards, so no upload may start
 * before them. Training Peaks may refresh its token and retry once, and Cycling Analytics polls
 * until its server finishes processing.
 */
package com.dranodex.scosche.rhythmsync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dranodex.scosche.rhythmsync.sharing.CyclingAnalyticsAPI;
import com.dranodex.scosche.rhythmsync.sharing.CyclingAnalyticsFileUploadResponse;
import com.dranodex.scosche.rhythmsync.sharing.TodaysPlanAPI;
import com.dranodex.scosche.rhythmsync.sharing.TodaysPlanFileUploadResponse;
import com.dranodex.scosche.rhythmsync.sharing.TrainingPeaksAPI;
import com.dranodex.scosche.rhythmsync.sharing.TrainingPeaksFileUploadResponse;
import com.dranodex.scosche.rhythmsync.sharing.TrainingPeaksTokenResponse;
import com.dranodex.scosche.rhythmsync.sharing.TrainingPeaksUploadAPI;
import com.dranodex.scosche.rhythmsync.sharing.TrainingPeaksUploadRequest;
import com.sweetzpot.stravazpot.common.api.StravaConfig;
import com.sweetzpot.stravazpot.upload.api.UploadAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads a saved workout's FIT file to every sharing service whose token is stored, showing each
 * upload's state in its row.
 */
public class ShareWorkoutDialog extends Dialog {

    /**
     * Wait between Cycling Analytics status checks; each check is scheduled only after the
     * previous reply arrives, so at most one is in flight per upload.
     */
    private static final long UPLOAD_STATUS_POLL_MS = 2000;
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private static final MediaType TEXT = MediaType.parse("text/plain");

    private final WorkoutDialog workoutDialog;
    private final String fileName;
    private final FitFileContent.SavedFitFileInfo savedFile;
    private final Activity activity;
    private final SharedPreferences sharedPref;
    /**
     * Bound to the main looper, so posted row updates and status polls run on the UI thread, where
     * the adapter may be notified.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built in onCreate; setProgress changes these same ShareWorkoutApp objects, and the adapter
     * shows them.
     */
    private List<ShareWorkoutApp> apps;
    private ConnectedAppListAdapter adapter;

    public ShareWorkoutDialog(WorkoutDialog workoutDialog, Context context, String fileName, FitFileContent.SavedFitFileInfo savedFile, Activity activity) {
        super(context);
        this.workoutDialog = workoutDialog;
        this.fileName = fileName;
        this.savedFile = savedFile;
        this.activity = activity;
        this.sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * A missing preference reads as "-1", the marker every caller compares against to mean that no
     * token is stored under that key.
     */
    private String token(int key) {
        return sharedPref.getString(getContext().getString(key), "-1");
    }

    /** The services whose tokens are stored, under the keys ConfigureSharingFragment reads. */
    public List<ShareWorkoutApp> getAllAuthorizedApps() {
        // The order of these checks is the order of the rows and of the uploads started in
        // onCreate; a service whose key holds "-1" gets no row.
        List<ShareWorkoutApp> authorized = new ArrayList<>();
        if (!token(R.string.strava_token).equals("-1")) {
            authorized.add(new ShareWorkoutApp(SharingApp.AppType.STRAVA, "Strava", R.drawable.strava_icon));
        }
        if (!token(R.string.todays_plan_token).equals("-1")) {
            authorized.add(new ShareWorkoutApp(SharingApp.AppType.TODAYS_PLAN, "Todays Plan", R.drawable.todays_plan_icon));
        }
        if (!token(R.string.training_peaks_token).equals("-1")) {
            authorized.add(new ShareWorkoutApp(SharingApp.AppType.TRAINING_PEAKS, "Training Peaks", R.drawable.training_peaks_icon));
        }
        if (!token(R.string.cycling_analytics_token).equals("-1")) {
            authorized.add(new ShareWorkoutApp(SharingApp.AppType.CYCLING_ANALYTICS, "Cycling Analytics", R.drawable.cycling_analytics_icon));
        }
        return authorized;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_workout_dialog_layout);
        ((TextView) findViewById(R.id.shareDialogTitle)).setText(fileName);
        // Closing the share dialog also closes the workout dialog it was opened from.
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                workoutDialog.dismiss();
            }
        });

        // The list is read once here, so a token stored while the dialog is open adds no row.
        apps = getAllAuthorizedApps();
        adapter = new ConnectedAppListAdapter(getContext(), apps);
        ((ListView) findViewById(R.id.connectedAppsListView)).setAdapter(adapter);

        // One combined FIT file is built and used by all the uploads, so every service receives
        // the same bytes.
        File file = new File(savedFile.createCombinedFitFile());
        for (ShareWorkoutApp app : apps) {
            // Posted before the upload starts, so it runs ahead of any result that upload posts
            // later through the same handler; with no stored tokens the loop does nothing and the
            // list stays empty.
            setProgress(app, 0);
            switch (app.getAppType()) {
                case STRAVA:
                    uploadToStrava(app, file);
                    break;
                case TODAYS_PLAN:
                    uploadToTodaysPlan(app, file);
                    break;
                case TRAINING_PEAKS:
                    uploadToTrainingPeaks(app, file, true);
                    break;
                case CYCLING_ANALYTICS:
                    uploadToCyclingAnalytics(app, file);
                    break;
            }
        }
    }

    /** Upload callbacks may come on another thread; the rows change on the main one. */
    private void setProgress(final ShareWorkoutApp app, final int progress) {
        // Called from Retrofit callbacks, from the Strava worker thread and from the main thread
        // alike; each call queues one task, and the tasks run in the order they were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                app.setProgress(progress);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** A Retrofit callback that shows done for a successful reply and failed otherwise. */
    private <T> Callback<T> uploadCallback(final ShareWorkoutApp app) {
        // Any HTTP reply outside 2xx, such as 401 or 500, shows failed; the body is not inspected,
        // so a 2xx reply always shows 100.
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                setProgress(app, response.isSuccessful() ? 100 : -1);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                setProgress(app, -1);
            }
        };
    }

    /**
     * The Strava upload call runs synchronously, so it gets its own thread to keep onCreate off
     * the network; success means execute() returned without throwing.
     */
    private void uploadToStrava(final ShareWorkoutApp app, final File file) {
        final String token = token(R.string.strava_token);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new UploadAPI(StravaConfig.withToken(token).build()).uploadFile(file).execute();
                    setProgress(app, 100);
                } catch (Exception e) {
                    // Any exception thrown while building or executing the upload shows failed.
                    setProgress(app, -1);
                }
            }
        }).start();
    }

    private void uploadToTodaysPlan(ShareWorkoutApp app, File file) {
        // Sends the file as a multipart part named "file", with its name repeated as a plain-text
        // part; the bearer token is read from preferences on each call.
        ScanActivity.retrofit(TodaysPlanAPI.BASE_URL).create(TodaysPlanAPI.class)
                .uploadFile("Bearer " + token(R.string.todays_plan_token),
                        MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(OCTET_STREAM, file)),
                        RequestBody.create(TEXT, file.getName()))
                .enqueue(this.<TodaysPlanFileUploadResponse>uploadCallback(app));
    }

    /** A refused token is refreshed with the stored refresh token, and the upload tried once more. */
    private void uploadToTrainingPeaks(final ShareWorkoutApp app, final File file, final boolean refreshIfRefused) {
        // Training Peaks takes the file inline as Base64 inside the request object, so the whole
        // file is read into memory here, on the calling thread.
        TrainingPeaksUploadRequest request = new TrainingPeaksUploadRequest();
        try {
            // NO_WRAP keeps the Base64 on one line with no inserted line breaks; a read failure
            // marks the row failed and sends nothing.
            request.setData(Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
        } catch (IOException e) {
            setProgress(app, -1);
            return;
        }
        request.setFileName(file.getName());
        request.setUploadClient(getContext().getString(R.string.app_name));
        // The shared outcome handler, wrapped below so that a 401 can be intercepted before it is
        // shown as failed.
        final Callback<List<TrainingPeaksFileUploadResponse>> done = uploadCallback(app);
        ScanActivity.retrofit(TrainingPeaksUploadAPI.BASE_URL).create(TrainingPeaksUploadAPI.class)
                .uploadFile("Bearer " + token(R.string.training_peaks_token), request)
                .enqueue(new Callback<List<TrainingPeaksFileUploadResponse>>() {
                    @Override
                    public void onResponse(Call<List<TrainingPeaksFileUploadResponse>> call, Response<List<TrainingPeaksFileUploadResponse>> response) {
                        // Only the first attempt may refresh: the retry passes false, so a second
                        // 401 falls through to done and shows -1 instead of looping.
                        if (response.code() == 401 && refreshIfRefused) {
                            refreshTrainingPeaksToken(app, file);
                        } else {
                            done.onResponse(call, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<TrainingPeaksFileUploadResponse>> call, Throwable t) {
                        done.onFailure(call, t);
                    }
                });
    }

    /**
     * Trades the stored refresh token for a new access token, stores it, then repeats the upload
     * once; any failure here leaves the row at -1 with no further retry.
     */
    private void refreshTrainingPeaksToken(final ShareWorkoutApp app, final File file) {
        ScanActivity.retrofit(TrainingPeaksAPI.BASE_URL).create(TrainingPeaksAPI.class)
                .refreshToken("YOUR_TRAINING_PEAKS_CLIENT_ID", "YOUR_TRAINING_PEAKS_CLIENT_SECRET", "refresh_token",
                        token(R.string.training_peaks_refresh_token))
                .enqueue(new Callback<TrainingPeaksTokenResponse>() {
                    @Override
                    public void onResponse(Call<TrainingPeaksTokenResponse> call, Response<TrainingPeaksTokenResponse> response) {
                        // A 2xx reply that carries no access token is treated as a refusal, so a
                        // null is never written as the token.
                        if (!response.isSuccessful() || response.body().getAccessToken() == null) {
                            setProgress(app, -1);
                            return;
                        }
                        SharedPreferences.Editor editor = sharedPref.edit()
                                .putString(getContext().getString(R.string.training_peaks_token), response.body().getAccessToken());
                        // The old refresh token is kept when the reply does not include a new one.
                        if (response.body().getRefreshToken() != null) {
                            editor.putString(getContext().getString(R.string.training_peaks_refresh_token), response.body().getRefreshToken());
                        }
                        // The retry reads the new token back through token(), so the editor's
                        // changes must be committed before uploadToTrainingPeaks is called.
                        editor.commit();
                        // Passing false stops this retry from refreshing again.
                        uploadToTrainingPeaks(app, file, false);
                    }

                    @Override
                    public void onFailure(Call<TrainingPeaksTokenResponse> call, Throwable t) {
                        setProgress(app, -1);
                    }
                });
    }

    private void uploadToCyclingAnalytics(final ShareWorkoutApp app, File file) {
        // Built once and captured by the upload and by every status poll, so all of those requests
        // use the same token and API instance.
        final String authorization = "Bearer " + token(R.string.cycling_analytics_token);
        final CyclingAnalyticsAPI api = ScanActivity.retrofit(CyclingAnalyticsAPI.BASE_URL).create(CyclingAnalyticsAPI.class);
        // the upload is processed after it is received: its status is polled until it is done
        final Callback<CyclingAnalyticsFileUploadResponse> status = new Callback<CyclingAnalyticsFileUploadResponse>() {
            @Override
            public void onResponse(Call<CyclingAnalyticsFileUploadResponse> call, Response<CyclingAnalyticsFileUploadResponse> response) {
                final CyclingAnalyticsFileUploadResponse upload = response.body();
                // Failure covers a non-2xx reply, an empty body or an error field in the body,
                // both for the upload and for each poll.
                if (!response.isSuccessful() || upload == null || upload.getError() != null) {
                    setProgress(app, -1);
                } else if ("processing".equals(upload.getStatus())) {
                    // Inside the anonymous class, this is the status callback itself, so each
                    // poll's reply comes back here; polling repeats every two seconds for as long
                    // as the server answers "processing".
                    final Callback<CyclingAnalyticsFileUploadResponse> poll = this;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            api.checkUploadStatus(authorization, upload.getUserId(), upload.getUploadId()).enqueue(poll);
                        }
                    }, UPLOAD_STATUS_POLL_MS);
                } else {
                    // Only "done" shows 100; any other status ends the row at -1.
                    setProgress(app, "done".equals(upload.getStatus()) ? 100 : -1);
                }
            }

            @Override
            public void onFailure(Call<CyclingAnalyticsFileUploadResponse> call, Throwable t) {
                setProgress(app, -1);
            }
        };
        // The file goes as part "data", followed by "fit" and the file name as text parts; the
        // first reply runs through the same status callback as the polls.
        api.uploadFile(authorization,
                MultipartBody.Part.createFormData("data", file.getName(), RequestBody.create(OCTET_STREAM, file)),
                RequestBody.create(TEXT, "fit"), RequestBody.create(TEXT, file.getName()))
                .enqueue(status);
    }
}
