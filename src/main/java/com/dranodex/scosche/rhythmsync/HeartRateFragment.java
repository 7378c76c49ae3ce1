package com.dranodex.scosche.rhythmsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link HeartRateFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 *
 */
public class HeartRateFragment extends Fragment {

    /**
     * Sport mode codes passed to the listener and matched in setSportModeImageAndMenu.
     */
    private static final int HEART_RATE = 0;
    private static final int RUNNING = 1;
    private static final int CYCLING = 2;
    private static final int SWIMMING = 5;
    private static final int TRIATHLON = 254;
    private static final int DUATHLON = 253;
    private static final int HRV = 255;

    private ProgressBar batteryLife;
    private TextView heartRate;
    private TextView batteryPercent;
    private TextView sportModeLabel;
    private TextView modeLabel;
    private View view;

    private TextView zoneLabel;
    private ImageView zoneCircle;

    private int zoneOne;
    private int zoneTwo;
    private int zoneThree;
    private int zoneFour;

    //last selected sport mode, -1 until one has been set
    private int currentSportMode = -1;
    private Button sportModeMenuButton;
    private int current_selection;

    private String sportModeInfoMessage = "";

    /**
     * The data set is built from dataSource, so createDataSource must run first. Both read the
     * "deviceName" argument and need an attached context, which onCreate provides.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createDataSource();
        createDataSet();
    }

    private SharedPreferences sharedPref;

    private OnFragmentInteractionListener mListener;


    public HeartRateFragment() {
        // Required empty public constructor
    }

    /**This creates the card view and its button functionality
     * It also renames the disconnect button to include the name of the device(Rhythm+ or Rhythm 24)
      * @param inflater The inflater which is used to inflate the view
     * @param container The container the view is to be added to
     * @param savedInstanceState The saved instance state
     *
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_heart_rate, container, false);
        // Zone settings are read from the host activity's own preferences. MyDetails must be given
        // this same SharedPreferences to see the same values.
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        heartRate = view.findViewById(R.id.heartRate);
        batteryPercent = view.findViewById(R.id.percent);
        batteryLife = view.findViewById(R.id.batteryProgressbar);

        /**This button allows for the connect/disconnect button to have the device name in its text
         * it actually changes the text to Disconnect: "Device Name"
         */
        Button button = view.findViewById(R.id.disconnectButton);
        // Requires an arguments bundle. If "deviceName" is missing, getString returns null and the
        // button text ends in "null".
        button.setText(button.getText() + ": " + getArguments().getString("deviceName"));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mListener != null)
                    mListener.onFragmentInteraction();
            }
        });


        sportModeMenuButton = view.findViewById(R.id.sportModeMenuButton);
        zoneCircle = view.findViewById(R.id.zoneCircle);
        zoneLabel = view.findViewById(R.id.zoneLabel);
        modeLabel = view.findViewById(R.id.modeLabel);
        sportModeLabel = view.findViewById(R.id.sportModeLabel);

        // Only a Rhythm 24 gets the sport mode menu. For other devices the mode controls are
        // hidden below.
        if (getArguments().getBoolean("isRhythm24")) {
            sportModeMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.PopupMenu);
                    PopupMenu popup = new PopupMenu(wrapper, v);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.heartRateOnly:
                                    // The image and menu state are updated before the host is
                                    // told, so the screen already shows the new mode if the host
                                    // reacts to it.
                                    setSportModeImageAndMenu(HEART_RATE);
                                    mListener.onSportModeSelection(HEART_RATE);
                                    return true;
                                case R.id.running:
                                    setSportModeImageAndMenu(RUNNING);
                                    mListener.onSportModeSelection(RUNNING);
                                    return true;
                                case R.id.cycling:
                                    setSportModeImageAndMenu(CYCLING);
                                    mListener.onSportModeSelection(CYCLING);
                                    return true;
                                case R.id.swimming:
                                    setSportModeImageAndMenu(SWIMMING);
                                    mListener.onSportModeSelection(SWIMMING);
                                    return true;
                                case R.id.triathlon:
                                    setSportModeImageAndMenu(TRIATHLON);
                                    mListener.onSportModeSelection(TRIATHLON);
                                    return true;
                                case R.id.duathlon:
                                    setSportModeImageAndMenu(DUATHLON);
                                    mListener.onSportModeSelection(DUATHLON);
                                    return true;
                                case R.id.heartRateVariability:
                                    setSportModeImageAndMenu(HRV);
                                    mListener.onSportModeSelection(HRV);
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });

                    // The popup is rebuilt on every click, so the centring and colour spans below
                    // are reapplied each time it opens.
                    popup.getMenuInflater().inflate(R.menu.sportmode_menu, popup.getMenu());
                    Menu menu = popup.getMenu();

                    //this part is to make sure that all menu items are center aligned
                    //and that the MULTI/MODE headers get their own color
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem mi = menu.getItem(i);
                        SpannableString 	mNewTitle = new SpannableString(mi.getTitle());
                        // Center the title
                        mNewTitle.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, mNewTitle.length(), 0);

                        //color the MULTI / MODE headers
                        if (mi.getItemId() == R.id.mode || mi.getItemId() == R.id.multiMode) {
                            mNewTitle.setSpan(
                                    new ForegroundColorSpan(getResources().getColor(R.color.macAndCheese)),
                                    0,
                                    mNewTitle.length(),
                                    0
                            );
                        }

                        //this changes the text to white for the current menu item
                        if (mi.getItemId() == current_selection){
                            mNewTitle.setSpan(
                                    new ForegroundColorSpan( Color.WHITE ),
                                    0,
                                    mNewTitle.length(),
                                    0);
                        }
                        mi.setTitle(mNewTitle);
                    }
                    popup.show();
                }
            });

            // currentSportMode is kept on the fragment instance and outlives the view. This
            // restores the mode image when the view is recreated; -1 means no mode has been chosen
            // yet.
            if (currentSportMode >= 0) {
                setSportModeImageAndMenu(currentSportMode);
            }
        } else {
            sportModeMenuButton.setVisibility(View.INVISIBLE);
            modeLabel.setVisibility(View.INVISIBLE);
            sportModeLabel.setVisibility(View.INVISIBLE);
        }


        // Zone thresholds are read only here, so changed settings take effect the next time the
        // view is created.
        int maxHR =  sharedPref.getInt(getString(R.string.maxHR_key), MyDetailsFragment.DEFAULT_MAX_HR);
        int zoneCustom =  sharedPref.getInt(getString(R.string.heartRateZoneCustom_key), 0);
        // Only a stored value of 1 selects custom zones. Any other value uses percentages of
        // maxHR.
        if (zoneCustom == 1) {
            zoneOne = sharedPref.getInt(getString(R.string.zoneOneTwoBPM_key), MyDetailsFragment.DEFAULT_ZONE_ONE_TWO);
            zoneTwo = sharedPref.getInt(getString(R.string.zoneTwoThreeBPM_key), MyDetailsFragment.DEFAULT_ZONE_TWO_THREE);
            zoneThree = sharedPref.getInt(getString(R.string.zoneThreeFourBPM_key), MyDetailsFragment.DEFAULT_ZONE_THREE_FOUR);
            zoneFour = sharedPref.getInt(getString(R.string.zoneFourFiveBPM_key), MyDetailsFragment.DEFAULT_ZONE_FOUR_FIVE);
        } else {
            // The casts truncate. With maxHR 190 the thresholds are 114, 133, 152 and 171. With
            // maxHR 185 they are 111, 129, 148 and 166.
            zoneOne = (int) (maxHR * 0.6);
            zoneTwo = (int) (maxHR * 0.7);
            zoneThree = (int) (maxHR * 0.8);
            zoneFour = (int) (maxHR * 0.9);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.help_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is not inspected, so every menu selection that reaches this fragment starts the
        // tour.
        FancyShowCaseView fcsButton = new FancyShowCaseView.Builder(getActivity())
                .fitSystemWindows(true) // fit your window so it doesn't get covered by nav bar
                .focusOn(view.findViewById(R.id.sportModeMenuButton)) // What should be focused
                .focusShape(FocusShape.ROUNDED_RECTANGLE) // The shape of the focus
                .title("MODE Button changes Sport Modes.  Heart Rate takes up to 5 seconds to re-adjust.")
                .titleStyle(R.style.ShowcaseStyle, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
                .build();
        FancyShowCaseView fcsZoneView = new FancyShowCaseView.Builder(getActivity())
                .fitSystemWindows(true) // fit your window so it doesn't get covered by nav bar
                .title("HEART RATE ZONE")
                .focusOn(view.findViewById(R.id.zoneCircle)) // What should be focused
                .titleStyle(R.style.ShowcaseStyle, Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                .build();
        FancyShowCaseView fcsModeImageView = new FancyShowCaseView.Builder(getActivity())
                .fitSystemWindows(true) // fit your window so it doesn't get covered by nav bar
                .focusOn(view.findViewById(R.id.modeImage)) // What should be focused
                .focusShape(FocusShape.ROUNDED_RECTANGLE) // The shape of the focus
                .titleStyle(R.style.ShowcaseStyle, Gravity.TOP)
                .title(sportModeInfoMessage)
                .build();
        // Requires the host activity to be a ScanActivity; any other host causes a
        // ClassCastException here.
        FancyShowCaseView fcsMenuView = new FancyShowCaseView.Builder(getActivity())
                .fitSystemWindows(true) // fit your window so it doesn't get covered by nav bar
                .focusOn(((ScanActivity)getActivity()).imageButton) // What should be focused
                .titleStyle(R.style.ShowcaseStyle, Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                .title("MENU")
                .build();
        FancyShowCaseQueue fcsQueue;
        // Requires a connected device. Devices other than the Rhythm 24 have no mode button, so
        // their tour shows only the zone and menu.
        if (((ScanActivity)getActivity()).getBluetoothHelper().getConnectedDevice().deviceModel != BluetoothHelper.DeviceModel.RHYTHM_24)
        {
            fcsQueue = new FancyShowCaseQueue()
                    .add(fcsZoneView)
                    .add(fcsMenuView);
        }
        else if (currentSportMode != HEART_RATE) //if it is not just basic HR mode
        {
            // This branch also covers -1 (no mode chosen yet), in which case the mode image step
            // shows whatever sportModeInfoMessage currently holds.
            fcsQueue = new FancyShowCaseQueue()
                    .add(fcsButton)
                    .add(fcsZoneView)
                    .add(fcsModeImageView)
                    .add(fcsMenuView);
        }
        else
        {
            fcsQueue = new FancyShowCaseQueue()
                    .add(fcsButton)
                    .add(fcsZoneView)
                    .add(fcsMenuView);
        }
        fcsQueue.show();
        // The tour is started without the event being reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host does not implement the listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. The disconnect click checks for null before calling it.
        mListener = null;
    }

    /**Update the heart rate shown in the heart rate view and record it as a data point
     * @param message the heart rate, "0" shows "???"
     *
     */

    public void updateHeartRate(String message) {
        // Only the exact string "0" is shown as "???". Values like "0.0" are displayed and
        // recorded, and any other non-numeric text makes parseFloat throw NumberFormatException.
        if(!"0".equals(message)) {
            heartRate.setText(message);
            // "???" passed in directly is displayed but not recorded.
            if (!"???".equals(message))
                createDataPoint(Float.parseFloat(message));
        } else {
            heartRate.setText("???");
        }
    }

    public void updateBattery(int batteryLifeLevel) {
        batteryLife.setProgress(batteryLifeLevel);
        batteryPercent.setText(batteryLifeLevel + "%");
    }

    /**
     * Lower bounds are inclusive. With maxHR 190, a value of 113 is zone 1, 114 is zone 2 and 171
     * is zone 5. Values of 0 or below leave the display unchanged. The branches assume the four
     * thresholds are ascending.
     */
    public void updateZone(int message) {
        if (message > 0) {
            if (message < zoneOne) {
                zoneLabel.setText("1\nZone");
                zoneCircle.setImageResource(R.drawable.zone_one_circle);
            } else if (message >= zoneOne && message < zoneTwo) {
                zoneLabel.setText("2\nZone");
                zoneCircle.setImageResource(R.drawable.zone_two_circle);
            } else if (message >= zoneTwo && message < zoneThree) {
                zoneLabel.setText("3\nZone");
                zoneCircle.setImageResource(R.drawable.zone_three_circle);
            } else if (message >= zoneThree && message < zoneFour) {
                zoneLabel.setText("4\nZone");
                zoneCircle.setImageResource(R.drawable.zone_four_circle);
            } else if (message >= zoneFour) {
                zoneLabel.setText("5\nZone");
                zoneCircle.setImageResource(R.drawable.zone_five_circle);
            }
        }
    }

    /**
     * Passing true hides the zone views; false shows them.
     */
    public void hideZone(boolean hide) {
        if (hide) {
            zoneLabel.setVisibility(View.INVISIBLE);
            zoneCircle.setVisibility(View.INVISIBLE);
        } else {
            zoneLabel.setVisibility(View.VISIBLE);
            zoneCircle.setVisibility(View.VISIBLE);
        }
    }


    /**
     * This updates the sport mode image below the device name,
     * the sport mode label, the selected menu item and the info message.
     * The sport mode is remembered so it can be restored when the view is recreated.
     */

    public void setSportModeImageAndMenu(int sportMode){
        // Stored first, and even for codes with no case below, so onCreateView can restore it.
        // Requires the view to exist already.
        currentSportMode = sportMode;

        ImageView modeImage = view.findViewById(R.id.modeImage);
        // An unknown code leaves the image, label, selection and info message unchanged.
        switch (sportMode)
        {
            // Heart-rate-only leaves sportModeInfoMessage as it was. Its tour never shows the mode
            // image step that uses that message.
            case HEART_RATE:
                modeImage.setImageResource(R.drawable.heartrate);
                sportModeLabel.setText(R.string.heartRateOnly_label);
                current_selection = R.id.heartRateOnly;
                break;
            case RUNNING:
                modeImage.setImageResource(R.drawable.running);
                sportModeLabel.setText(R.string.running_label);
                current_selection = R.id.running;
                sportModeInfoMessage = getString(R.string.runningModeInfo_label);
                break;

            case CYCLING:
                modeImage.setImageResource(R.drawable.cycling);
                sportModeLabel.setText(R.string.cycling_label);
                current_selection = R.id.cycling;
                sportModeInfoMessage = getString(R.string.cyclingModeInfo_label);
                break;
            case SWIMMING:
                modeImage.setImageResource(R.drawable.swimming);
                sportModeLabel.setText(R.string.swimming_label);
                current_selection = R.id.swimming;
                sportModeInfoMessage = getString(R.string.swimmingModeInfo_label);
                break;
            // Triathlon and duathlon reuse the heart rate image.
            case TRIATHLON:
                modeImage.setImageResource(R.drawable.heartrate);
                sportModeLabel.setText(R.string.triathlon_label);
                current_selection = R.id.triathlon;
                sportModeInfoMessage = getString(R.string.triathlonModeInfo_label);
                break;
            case DUATHLON:
                modeImage.setImageResource(R.drawable.heartrate);
                sportModeLabel.setText(R.string.duathlon_label);
                current_selection = R.id.duathlon;
                sportModeInfoMessage = getString(R.string.duathlonModeInfo_label);
                break;
            case HRV:
                modeImage.setImageResource(R.drawable.hrv);
                sportModeLabel.setText(R.string.heartRateVariability_label);
                current_selection = R.id.heartRateVariability;
                sportModeInfoMessage = getString(R.string.hrvModeInfo_label);
                break;
        }
    }


    /**
     * This interface exists so the host can respond to button presses.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
        void onSportModeSelection(int sportMode);
    }

    private DataSource dataSource;
    private DataSet dataSet;

    /**
     * The stream name comes from the "deviceName" argument, so data sets from different devices
     * carry different stream names.
     */
    private void createDataSource() {
        // Builds the heart rate data source
        //Use the device name from the arguments bundle as stream name
        dataSource = new DataSource.Builder().
                setAppPackageName(getContext()).
                setDataType(DataType.TYPE_HEART_RATE_BPM).
                setStreamName(getArguments().getString("deviceName")).
                setType(DataSource.TYPE_RAW)
                .build();
    }

    /**
     * Replaces the data set, so points added before this call are no longer returned by
     * getDataPoints or getDataSet.
     */
    public void createDataSet() {
        // Creates data set in data source
        dataSet = DataSet.create(dataSource);
    }

    // Creates data point in data set (timestamps in milliseconds)
    public void createDataPoint(Float datapoint) {

        // CALENDAR GRABBING ---------------------------
        Calendar myCalendar = Calendar.getInstance();
        // Setting the calendar from now and reading it back gives the current epoch time in
        // milliseconds.
        Date now = new Date();
        myCalendar.setTime(now);

        // CREATE DATA POINT IN DATA SET ---------------------------------------------------
        long endInMillis = myCalendar.getTimeInMillis();
        // Start and end are the same instant, so each sample is a zero-length interval.
        long startInMillis = myCalendar.getTimeInMillis();
        DataPoint dataPoint = dataSet.createDataPoint().setTimeInterval(startInMillis, endInMillis, TimeUnit.MILLISECONDS);
        // The heart rate is stored as a float in the BPM field.
        dataPoint.getValue(Field.FIELD_BPM).setFloat(datapoint);
        dataSet.add(dataPoint);

    }

    public List<DataPoint> getDataPoints() {
        // Returns the points recorded since the last createDataSet call.
        return dataSet.getDataPoints();
    }

    public DataSet getDataSet() { return dataSet; }
}
