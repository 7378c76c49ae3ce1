/*
 * Builds the details form from the activity's preferences and writes each edit back at once.
 * showDetails reads the stored values through MyDetails and fills every spinner, the birthday text
 * and the weight field while the binding flag is set, so the listeners it triggers ignore those
 * changes. Each user change commits one key, redraws the whole form with showDetails so dependent
 * parts such as the custom-zone section follow, and then calls sendDetails, which writes to the
 * monitor only when one is connected.
 */
package com.dranodex.scosche.rhythmsync;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows and stores the user's details and heart-rate zones under the keys MyDetails reads, and
 * sends every change to the connected monitor.
 */
public class MyDetailsFragment extends Fragment {

    /**
     * Gender is stored as its spinner index: 0 for the first label, male_label, and 1 for
     * female_label.
     */
    public static final int DEFAULT_GENDER = 0;
    // months count from 0, as GregorianCalendar takes them
    public static final int DEFAULT_BIRTH_MONTH = 0;
    public static final int DEFAULT_BIRTH_DAY = 1;
    public static final int DEFAULT_BIRTH_YEAR = 1990;
    public static final int DEFAULT_HEIGHT = 175;
    public static final float DEFAULT_WEIGHT = 75.0f;
    public static final int DEFAULT_RESTING_HR = 60;
    // 220 less a default age of 30
    public static final int DEFAULT_MAX_HR = 190;
    // 60, 70, 80 and 90 % of DEFAULT_MAX_HR
    public static final int DEFAULT_ZONE_ONE_TWO = 114;
    /**
     * ScanActivity.csv falls back to these zone defaults and to DEFAULT_MAX_HR for keys that were
     * never stored.
     */
    public static final int DEFAULT_ZONE_TWO_THREE = 133;
    public static final int DEFAULT_ZONE_THREE_FOUR = 152;
    public static final int DEFAULT_ZONE_FOUR_FIVE = 171;

    // the keys that MyDetails reads and this fragment writes
    private static final int[] DETAIL_KEYS = {R.string.gender_key, R.string.birthday_month_key, R.string.birthday_day_key,
            R.string.birthday_year_key, R.string.height_key, R.string.weight_key, R.string.restingHR_key, R.string.maxHR_key,
            R.string.zoneOneTwoBPM_key, R.string.zoneTwoThreeBPM_key, R.string.zoneThreeFourBPM_key, R.string.zoneFourFiveBPM_key,
            R.string.heartRateZoneCustom_key};

    /**
     * The host activity's getPreferences store; ScanActivity.pref refers to the same one.
     */
    private SharedPreferences sharedPref;
    private View view;
    /**
     * True only while showDetails fills the views, so the listeners it sets off neither write back
     * nor redraw again.
     */
    private boolean binding;

    public MyDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_details, container, false);
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        view.findViewById(R.id.restoreUserDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only My Details' own keys: the same store holds the sharing tokens
                SharedPreferences.Editor editor = sharedPref.edit();
                for (int key : DETAIL_KEYS) {
                    // After the removal both the form and the monitor get the fallback values.
                    editor.remove(getString(key));
                }
                // The removals are committed before showDetails and sendDetails read the store
                // again through a new MyDetails.
                editor.commit();
                showDetails();
                sendDetails();
            }
        });
        view.findViewById(R.id.birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        // The picker's month counts from 0 like DEFAULT_BIRTH_MONTH, so it is
                        // stored as given and only shown plus 1, e.g. stored 0, 1, 1990 reads
                        // 1/1/1990.
                        sharedPref.edit().putInt(getString(R.string.birthday_year_key), year)
                                .putInt(getString(R.string.birthday_month_key), month)
                                .putInt(getString(R.string.birthday_day_key), day).commit();
                        showDetails();
                        sendDetails();
                    }
                }, getInt(R.string.birthday_year_key, DEFAULT_BIRTH_YEAR), getInt(R.string.birthday_month_key, DEFAULT_BIRTH_MONTH),
                        getInt(R.string.birthday_day_key, DEFAULT_BIRTH_DAY)).show();
            }
        });
        ((EditText) view.findViewById(R.id.weight)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText in showDetails fires this watcher; the binding flag drops that echo.
                if (binding) {
                    return;
                }
                try {
                    // Partial input such as "-" fails to parse and is not stored; "72.5" is stored
                    // as 72.5 and sent.
                    sharedPref.edit().putFloat(getString(R.string.weight_key), Float.parseFloat(s.toString())).commit();
                    sendDetails();
                } catch (NumberFormatException e) {
                    // not a number yet: nothing is stored
                }
            }
        });
        showDetails();
        return view;
    }

    private int getInt(int key, int defaultValue) {
        // Reads an int preference by its string-resource key; here it opens the date picker on the
        // stored birthday.
        return sharedPref.getInt(getString(key), defaultValue);
    }

    /** Shows the stored values, or the defaults where nothing is stored. */
    private void showDetails() {
        // Set before any view changes so the weight watcher and the spinner listeners ignore what
        // follows.
        binding = true;
        MyDetails details = new MyDetails(sharedPref, getContext());
        bindChoice(R.id.genderSelector, R.string.gender_key, new String[]{getString(R.string.male_label), getString(R.string.female_label)}, details.getGender());
        ((TextView) view.findViewById(R.id.birthday)).setText((details.getBirthMonth() + 1) + "/" + details.getBirthDay() + "/" + details.getBirthYear());
        // Ranges are 100 to 250 for height, 30 to 120 for resting and 100 to 230 for max heart
        // rate; bind clamps a stored value outside them.
        bindNumber(R.id.height, R.string.height_key, 100, 250, details.getHeight());
        ((EditText) view.findViewById(R.id.weight)).setText(String.valueOf(details.getWeight()));
        bindNumber(R.id.restingHeartRateSpinner, R.string.restingHR_key, 30, 120, details.getRestingHR());
        bindNumber(R.id.maxHeartRateSpinner, R.string.maxHR_key, 100, 230, details.getMaxHR());
        // The zone mode spinner maps a false flag to index 0, the max-HR setting, and true to
        // index 1, custom.
        bindChoice(R.id.zoneConfigurationSelector, R.string.heartRateZoneCustom_key, new String[]{getString(R.string.zoneConfigurationMaxHR_label),
                getString(R.string.zoneConfigurationCustom_label)}, details.getIsCustomHeartRateZones() ? 1 : 0);
        // The custom limits are shown only in custom mode but still filled below, so switching
        // modes shows their values at once.
        view.findViewById(R.id.customHeartZoneLayout).setVisibility(details.getIsCustomHeartRateZones() ? View.VISIBLE : View.GONE);
        bindNumber(R.id.zoneOneTwoCustomSpinner, R.string.zoneOneTwoBPM_key, 50, 230, details.getCustomZoneOneTwo());
        bindNumber(R.id.zoneTwoThreeCustomSpinner, R.string.zoneTwoThreeBPM_key, 50, 230, details.getCustomZoneTwoThree());
        bindNumber(R.id.zoneThreeFourCustomSpinner, R.string.zoneThreeFourBPM_key, 50, 230, details.getCustomZoneThreeFour());
        bindNumber(R.id.zoneFourFiveCustomSpinner, R.string.zoneFourFiveBPM_key, 50, 230, details.getCustomZoneFourFive());
        binding = false;
    }

    /**
     * Builds min..max so index i shows the number min + i; for height, 175 sits at index 75.
     */
    private void bindNumber(int spinnerId, int key, int min, int max, int value) {
        List<Integer> numbers = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            numbers.add(i);
        }
        bind(spinnerId, key, numbers, min, value);
    }

    /**
     * A choice is stored as its index, so first is 0.
     */
    private void bindChoice(int spinnerId, int key, String[] choices, int value) {
        List<String> list = new ArrayList<>();
        for (String choice : choices) {
            list.add(choice);
        }
        bind(spinnerId, key, list, 0, value);
    }

    /** The spinner shows values[i] for the stored number first + i. */
    private <T> void bind(int spinnerId, final int key, List<T> values, final int first, final int value) {
        final Spinner spinner = view.findViewById(spinnerId);
        ArrayAdapter<T> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The old listener is removed before the adapter and selection change so it cannot react
        // to them.
        spinner.setOnItemSelectedListener(null);
        spinner.setAdapter(adapter);
        // The index is value - first, clamped into the list: a stored height of 300 gives 200,
        // clamped to 150, selecting 250.
        spinner.setSelection(Math.max(0, Math.min(values.size() - 1, value - first)), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The selection callback can arrive after showDetails has cleared binding, so
                // comparing with the bound value also drops it; picking the shown value again
                // writes nothing.
                if (binding || first + position == value) {
                    return;
                }
                // Stores first + position, e.g. index 75 of the height list stores 175, then
                // redraws, which rebinds this spinner with the new value.
                sharedPref.edit().putInt(getString(key), first + position).commit();
                showDetails();
                sendDetails();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Sends the stored details, and then the zones, to the connected monitor. */
    private void sendDetails() {
        // The cast needs the host activity to be ScanActivity.
        BluetoothHelper bluetoothHelper = ((ScanActivity) getActivity()).getBluetoothHelper();
        // With no connected device the change stays only in the store.
        if (BluetoothHelper.getCurrentConnectedDevice() != null) {
            bluetoothHelper.writeMyDetails(new MyDetails(sharedPref, getContext()));
        }
    }
}
