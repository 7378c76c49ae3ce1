/*
 * Lists five sharing services in a RecyclerView and marks each one connected when a saved token or
 * flag for it exists in the host activity's private preferences. A connected row can be swiped
 * left to disconnect it: the service's revoke or logout call starts, the stored token is removed,
 * the row's flag is cleared and the list is redrawn. The show*Login methods start each service's
 * login from the host activity with a distinct request code, so the activity receives the results
 * and can store the tokens that a later onCreateView reads. The apps array, its *_INDEX constants,
 * the adapter and the preference editor are shared by all of these paths.
 */
package com.dranodex.scosche.rhythmsync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dranodex.scosche.rhythmsync.sharing.CyclingAnalyticsLogin;
import com.dranodex.scosche.rhythmsync.sharing.TodaysPlanAPI;
import com.dranodex.scosche.rhythmsync.sharing.TodaysPlanLogin;
import com.dranodex.scosche.rhythmsync.sharing.TrainingPeaksAPI;
import com.dranodex.scosche.rhythmsync.sharing.TrainingPeaksLogin;
import com.sweetzpot.stravazpot.authenticaton.api.AccessScope;
import com.sweetzpot.stravazpot.authenticaton.api.ApprovalPrompt;
import com.sweetzpot.stravazpot.authenticaton.api.AuthenticationAPI;
import com.sweetzpot.stravazpot.authenticaton.api.StravaLogin;
import com.sweetzpot.stravazpot.common.api.StravaConfig;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The fragment's state lives in the apps array and in preferences; the Retrofit services are
 * rebuilt on each onCreateView.
 */
public class ConfigureSharingFragment extends Fragment {

    /**
     * Request codes passed with each login intent so the activity's result handler can tell which
     * service returned.
     */
    public static final int STRAVA_REQUEST_CODE = 10;
    public static final int TODAYS_PLAN_REQUEST_CODE = 11;
    public static final int TRAINING_PEAKS_REQUEST_CODE = 12;
    public static final int CYCLING_ANALYTICS_REQUEST_CODE = 13;
    public static final int GOOGLE_FIT_REQUEST_CODE = 14;

    /**
     * Positions in the apps array below; they must stay in step with its order, because
     * onCreateView marks rows connected through these indexes.
     */
    public final static int GOOGLE_FIT_INDEX = 0;
    public final static int STRAVA_INDEX = 1;
    public final static int TODAYS_PLAN_INDEX = 2;
    public final static int TRAINING_PEAKS_INDEX = 3;
    public final static int CYCLING_ANALYTICS_INDEX = 4;

    /**
     * Static and reassigned on every onCreateView; the Strava swipe reads it from a background
     * thread.
     */
    public static SharedPreferences sharedPref;
    /**
     * One editor serves every removal; commit() writes to disk synchronously before returning.
     */
    private SharedPreferences.Editor editor;
    RecyclerView recyclerView;
    private TodaysPlanAPI todaysPlanAPI;
    private TrainingPeaksAPI trainingPeaksAPI;

    /**
     * Reused on every swipe frame to avoid allocating during drawing; its colour and text size are
     * set again on each draw.
     */
    private Paint paint = new Paint();

    /**
     * Every entry starts disconnected; onCreateView then sets the flags from stored tokens before
     * the adapter is built.
     */
    SharingApp[] apps = {
            new SharingApp(SharingApp.AppType.GOOGLE_FIT, "Google Fit", R.drawable.fit_icon, false),
            new SharingApp(SharingApp.AppType.STRAVA, "Strava", R.drawable.strava_icon, false),
            new SharingApp(SharingApp.AppType.TODAYS_PLAN, "Todays Plan", R.drawable.todays_plan_icon, false),
            new SharingApp(SharingApp.AppType.TRAINING_PEAKS, "Training Peaks", R.drawable.training_peaks_icon, false),
            new SharingApp(SharingApp.AppType.CYCLING_ANALYTICS, "Cycling Analytics", R.drawable.cycling_analytics_icon, false)
    };

    SharingAppListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configure_sharing, container, false);

        // getPreferences gives the activity's own private preferences file, so tokens written
        // there by the activity are visible here.
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        // Google Fit keeps a "1"/"0" flag rather than a token: only "1" counts as connected, and a
        // missing key defaults to "0".
        String googleFitToken = sharedPref.getString(getString(R.string.google_fit_token), "0");
        System.out.println("googleFit token: " + googleFitToken);
        if (googleFitToken.equals("1")) {
            apps[GOOGLE_FIT_INDEX].setConnected(true);

        }


        // The other services use "-1" as the missing-token marker, so any other stored value marks
        // the row connected.
        String stravaToken = sharedPref.getString(getString(R.string.strava_token), "-1");
        // Logs only whether a token exists, never its value.
        System.out.println("strava token: " + (stravaToken.equals("-1") ? "-1" : "set"));
        if (!stravaToken.equals("-1")) {
            apps[STRAVA_INDEX].setConnected(true);
        }

        String todaysPlanToken = sharedPref.getString(getString(R.string.todays_plan_token), "-1");
        System.out.println("todaysPlanToken: " + (todaysPlanToken.equals("-1") ? "-1" : "set"));
        if (!todaysPlanToken.equals("-1")) {
            apps[TODAYS_PLAN_INDEX].setConnected(true);
        }

        String trainingPeaksToken = sharedPref.getString(getString(R.string.training_peaks_token), "-1");
        // The refresh token is read here only for the log line below.
        String trainingPeaksRefreshToken = sharedPref.getString(getString(R.string.training_peaks_refresh_token), "-1");
        System.out.println("trainingPeaksToken: " + (trainingPeaksToken.equals("-1") ? "-1" : "set"));
        System.out.println("trainingPeaksRefreshToken: " + (trainingPeaksRefreshToken.equals("-1") ? "-1" : "set"));
        if (!trainingPeaksToken.equals("-1")) {
            apps[TRAINING_PEAKS_INDEX].setConnected(true);
        }

        String cyclingAnalyticsToken = sharedPref.getString(getString(R.string.cycling_analytics_token), "-1");
        System.out.println("cyclingAnalyticsToken: " + (cyclingAnalyticsToken.equals("-1") ? "-1" : "set"));
        if (!cyclingAnalyticsToken.equals("-1")) {
            apps[CYCLING_ANALYTICS_INDEX].setConnected(true);
        }

        recyclerView = view.findViewById(R.id.sharingApps_recycler_view);

        // Drag directions are 0 and only LEFT is allowed as a swipe, so rows can be swiped left
        // but never reordered.
        ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                SharingAppListAdapter.ViewHolder holder = (SharingAppListAdapter.ViewHolder) viewHolder;
                // Only connected rows can be swiped; returning 0 disables swiping for a
                // disconnected row, so there is nothing to disconnect.
                if (holder.app.isConnected()) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }

                return 0;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                if (swipeDir == ItemTouchHelper.LEFT) {
                    final SharingAppListAdapter.ViewHolder holder = (SharingAppListAdapter.ViewHolder) viewHolder;
                    SharingApp app = holder.app;
                    // Kept for the replies below, which may come after the user has left this screen.
                    final Context context = getContext();

                    if (app.getAppType() == SharingApp.AppType.STRAVA) {
                        // deauthorize().execute() is a blocking network call, so it runs on
                        // AsyncTask's shared executor instead of the UI thread.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                StravaConfig config = StravaConfig.withToken(sharedPref.getString(context.getString(R.string.strava_token), "-1")).debug().build();
                                AuthenticationAPI authenticationAPI = new AuthenticationAPI(config);

                                // Failures are ignored on purpose, so the local token below is
                                // still removed when the server call fails.
                                try {
                                    authenticationAPI.deauthorize().execute();
                                } catch (Exception e) {
                                }

                                editor.remove(context.getString(R.string.strava_token));
                                editor.commit();
                            }
                        });
                    } else if (app.getAppType() == SharingApp.AppType.TODAYS_PLAN) {
                        // The logout request is queued and the token is removed at once, without
                        // waiting for the reply; the callback only logs the result.
                        String accessToken = sharedPref.getString(getContext().getString(R.string.todays_plan_token), "-1");
                        Call<Boolean> call = todaysPlanAPI.logout(accessToken);
                        call.enqueue(logoutTodaysPlanCallback);
                        editor.remove(getContext().getString(R.string.todays_plan_token));
                        editor.commit();
                    } else if (app.getAppType() == SharingApp.AppType.TRAINING_PEAKS) {
                        // Same pattern as above: the deauthorize call is queued and the local
                        // token is removed straight away.
                        String accessToken = sharedPref.getString(getContext().getString(R.string.training_peaks_token), "-1");
                        Call<Void> call = trainingPeaksAPI.deauthorize(accessToken);
                        call.enqueue(deauthorizeTrainingPeaksCallback);

                        editor.remove(getContext().getString(R.string.training_peaks_token));
                        editor.commit();
                    } else if (app.getAppType() == SharingApp.AppType.CYCLING_ANALYTICS) {
                        // No server call is made for this service; disconnecting only forgets the
                        // stored token.
                        editor.remove(getContext().getString(R.string.cycling_analytics_token));
                        editor.commit();
                    } else if (app.getAppType() == SharingApp.AppType.GOOGLE_FIT) {
                        // The flag is reset to "0" in onComplete, which runs whether disableFit
                        // succeeds or fails. The listeners are bound to the activity, so they are
                        // dropped if the activity stops first.
                        Fitness.getConfigClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity()))
                                .disableFit()
                                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        editor.putString(context.getString(R.string.google_fit_token), "0");
                                        editor.commit();
                                    }

                                })
                                .addOnFailureListener(getActivity(), new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        e.printStackTrace();
                                    }

                                })
                                .addOnSuccessListener(getActivity(), new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        System.out.println("disableFit onSuccess");

                                    }
                                });
                        ((ScanActivity) getActivity()).killInsertProcess();

                    }

                    // The model flag changes immediately, before any remote call finishes, so the
                    // row shows disconnected and can no longer be swiped.
                    app.setConnected(false);

                    // ItemTouchHelper leaves a swiped row off screen until the adapter reports a
                    // change; rebinding all rows brings it back in its disconnected state.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The red band is painted only while a row is being swiped, not during other
                // item-touch states.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    View itemView = viewHolder.itemView;
                    if (dX < 0) { // Swiping to the left
                        // dX is negative here, so getRight()+dX is the left edge of the strip the
                        // row has uncovered. For example, with dX = -120 the band covers the
                        // rightmost 120 px.
                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        paint.setColor(Color.RED);
                        c.drawRect(background, paint);


                        paint.setColor(Color.WHITE);
                        // The size is in pixels, so the label's width, and with it the choice
                        // below, depends on screen density.
                        paint.setTextSize(55);
                        String text = getString(R.string.disconnect_label);
                        Rect rect = new Rect();
                        paint.getTextBounds(text, 0, text.length(), rect);
                        int textWidth = rect.width();


                        int textXStartingPos = 0;
                        // Once the strip is wider than the text plus 50 px, the label is pinned 30
                        // px from the right edge; before that it starts 20 px inside the strip's
                        // left edge and moves with the finger. With textWidth 200: dX = -300 gives
                        // 300 > 250, so x = right - 230; dX = -100 gives x = right - 80.
                        if (Math.abs(dX) > textWidth + 50) {
                            textXStartingPos = itemView.getRight() - (textWidth + 30);
                        } else {
                            textXStartingPos = (int) (itemView.getRight() - Math.abs(dX) + 20);
                        }

                        // Vertically centre the label in the row
                        float textYStartingPos = ((float) (itemView.getBottom()) + itemView.getTop()) / 2 + Math.abs(rect.height()) / 2;

                        c.drawText(text, textXStartingPos, textYStartingPos, paint);
                    }
                }
                // super translates and draws the row itself; painting the band first leaves it
                // visible only in the area the row has vacated.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Both services must exist before any swipe reaches the Today's Plan or Training Peaks
        // branch.
        createTodaysPlanAPI();
        createTrainingPeaksAPI();

        // The adapter holds the same apps array, so setConnected changes appear after
        // notifyDataSetChanged or refreshData.
        adapter = new SharingAppListAdapter(getContext(), apps, this);
        recyclerView.setAdapter(adapter);

        return view;


    }

    /**
     * Reports only failures; a successful reply's body is read and then ignored.
     */
    Callback<Void> deauthorizeTrainingPeaksCallback = new Callback<Void>() {

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            if (response.isSuccessful()) {
                Void details = response.body();
            } else {
                Log.d("Deauthorizecallback", "Code: " + response.code() + " Message: " + response.message());
            }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            t.printStackTrace();
        }

    };

    /**
     * Like the Training Peaks callback, this only logs unsuccessful replies; the Boolean body is
     * not used.
     */
    Callback<Boolean> logoutTodaysPlanCallback = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            if (response.isSuccessful()) {
                Boolean details = response.body();

            } else {
                Log.d("LogoutTodPlanCallback", "Code: " + response.code() + " Message: " + response.message());
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            t.printStackTrace();
        }
    };

    /**
     * The account is looked up with the same options that are requested, so the prompt covers
     * exactly heart-rate write access. The result goes to the activity under
     * GOOGLE_FIT_REQUEST_CODE.
     */
    public void showGoogleFitLogin() {
        // Google sign-in asks for the Fit permission; the result goes to the activity.
        FitnessOptions fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
                .build();
        GoogleSignIn.requestPermissions(getActivity(), GOOGLE_FIT_REQUEST_CODE,
                GoogleSignIn.getAccountForExtension(getContext(), fitnessOptions), fitnessOptions);
    }

    /**
     * The intent is started from the activity, so the result reaches the activity's
     * onActivityResult rather than this fragment.
     */
    public void showTrainingPeaksLogin() {

        Intent intent = TrainingPeaksLogin.withContext(getContext())
                .withClientID("YOUR_TRAINING_PEAKS_CLIENT_ID")
                .withRedirectURI("http://localhost/callback")
                .withAccessScope("file:write")
                .makeIntent();

        getActivity().startActivityForResult(intent, TRAINING_PEAKS_REQUEST_CODE);
    }

    public void showCyclingAnalyticsLogin() {
        Intent intent = CyclingAnalyticsLogin.withContext(getContext())
                .withClientID("YOUR_CYCLING_ANALYTICS_CLIENT_ID")
                .withAccessScope("create_rides")
                .makeIntent();

        getActivity().startActivityForResult(intent, CYCLING_ANALYTICS_REQUEST_CODE);
    }

    /**
     * Redraws every row from the apps array after its flags have been changed from outside this
     * fragment.
     */
    public void refreshData() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks for private-view and write scope. Like the other logins, the result arrives at the
     * activity under its own request code.
     */
    public void showStravaLogin() {
        Intent intent = StravaLogin.withContext(getContext())
                .withClientID(0)
                .withRedirectURI("http://localhost/callback")
                .withApprovalPrompt(ApprovalPrompt.AUTO)
                .withAccessScope(AccessScope.VIEW_PRIVATE_WRITE)
                .makeIntent();

        getActivity().startActivityForResult(intent, STRAVA_REQUEST_CODE);
    }

    /**
     * Asks for write access; the result arrives at the activity as TODAYS_PLAN_REQUEST_CODE.
     */
    public void showTodaysPlanLogin() {
        Intent intent = TodaysPlanLogin.withContext(getContext())
                .withClientID("YOUR_TODAYS_PLAN_CLIENT_ID")
                .withRedirectURI("http://localhost/callback")
                .withAccessScope("write")
                .makeIntent();

        getActivity().startActivityForResult(intent, TODAYS_PLAN_REQUEST_CODE);
    }


    /**
     * Builds the Retrofit service used by the Today's Plan logout swipe. The base URL is passed
     * through ScanActivity.serviceUrl first. Gson parses dates with a numeric zone offset such as
     * +0000.
     */
    private void createTodaysPlanAPI() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ScanActivity.serviceUrl(TodaysPlanAPI.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        todaysPlanAPI = retrofit.create(TodaysPlanAPI.class);
    }


    /**
     * Same setup as the Today's Plan service, plus an OkHttp client whose logging interceptor is
     * set to NONE, so nothing is logged unless that level is raised.
     */
    private void createTrainingPeaksAPI() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);


        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ScanActivity.serviceUrl(TrainingPeaksAPI.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();

        trainingPeaksAPI = retrofit.create(TrainingPeaksAPI.class);
    }
}
