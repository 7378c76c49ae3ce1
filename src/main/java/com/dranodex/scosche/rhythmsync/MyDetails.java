/*
 * Reads the user's profile (gender, birth date, height, weight, resting and maximum heart rate,
 * four custom zone boundaries and the custom-zone flag) from SharedPreferences once, in the
 * constructor. Any missing key falls back to the matching MyDetailsFragment default. After that
 * the values live only in this object: the setters change fields but write nothing back to
 * preferences, and the zone values and flag have getters only.
 */
package com.dranodex.scosche.rhythmsync;

import android.content.Context;
import android.content.SharedPreferences;

public class MyDetails {

    private int gender;
    private int birthMonth;
    private int birthDay;
    private int birthYear;
    private int height;
    private float weight;
    private int restingHR;
    private int maxHR;
    private int customZoneOneTwo;
    private int customZoneTwoThree;
    private int customZoneThreeFour;
    private int customZoneFourFive;
    private boolean isCustomHeartRateZones;

    /**
     * The Context is used only to turn string resources into preference keys, so the keys must
     * match the ones the writers of these preferences use, or every read silently returns its
     * default.
     */
    public MyDetails(SharedPreferences sharedPref, Context context) {
        this.gender = sharedPref.getInt(context.getString(R.string.gender_key), MyDetailsFragment.DEFAULT_GENDER);
        this.birthMonth = sharedPref.getInt(context.getString(R.string.birthday_month_key), MyDetailsFragment.DEFAULT_BIRTH_MONTH);
        this.birthDay = sharedPref.getInt(context.getString(R.string.birthday_day_key), MyDetailsFragment.DEFAULT_BIRTH_DAY);
        this.birthYear = sharedPref.getInt(context.getString(R.string.birthday_year_key), MyDetailsFragment.DEFAULT_BIRTH_YEAR);
        this.height = sharedPref.getInt(context.getString(R.string.height_key), MyDetailsFragment.DEFAULT_HEIGHT);
        // getFloat throws ClassCastException when the value under the weight key is not a float,
        // such as one stored as an int.
        try {
            this.weight = sharedPref.getFloat(context.getString(R.string.weight_key), MyDetailsFragment.DEFAULT_WEIGHT);
        } catch (ClassCastException e) {
            // The bad entry is removed so the next read gets the default too. apply() writes
            // asynchronously.
            this.weight = MyDetailsFragment.DEFAULT_WEIGHT;
            sharedPref.edit().remove(context.getString(R.string.weight_key)).apply();
        }
        this.restingHR = sharedPref.getInt(context.getString(R.string.restingHR_key), MyDetailsFragment.DEFAULT_RESTING_HR);
        this.maxHR = sharedPref.getInt(context.getString(R.string.maxHR_key), MyDetailsFragment.DEFAULT_MAX_HR);
        this.customZoneOneTwo = sharedPref.getInt(context.getString(R.string.zoneOneTwoBPM_key), MyDetailsFragment.DEFAULT_ZONE_ONE_TWO);
        this.customZoneTwoThree = sharedPref.getInt(context.getString(R.string.zoneTwoThreeBPM_key), MyDetailsFragment.DEFAULT_ZONE_TWO_THREE);
        this.customZoneThreeFour = sharedPref.getInt(context.getString(R.string.zoneThreeFourBPM_key), MyDetailsFragment.DEFAULT_ZONE_THREE_FOUR);
        this.customZoneFourFive = sharedPref.getInt(context.getString(R.string.zoneFourFiveBPM_key), MyDetailsFragment.DEFAULT_ZONE_FOUR_FIVE);
        // The flag is true only for a stored value of exactly 1. A missing key gives 0 and so
        // false, as does any other number such as 2.
        int zoneCustom =  sharedPref.getInt(context.getString(R.string.heartRateZoneCustom_key), 0);
        this.isCustomHeartRateZones = (zoneCustom == 1);
    }

    public int getGender() {
        return this.gender;
    }
    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getBirthMonth() {
        return this.birthMonth;
    }
    public void setBirthMonth(int month) { this.birthMonth = month; }

    public int getBirthDay() { return this.birthDay;}
    public void setBirthDay(int day) {this.birthDay = day;}

    public int getBirthYear() { return this.birthYear;}
    public void setBirthYear(int year) {this.birthYear = year;}

    public int getHeight() { return this.height; }
    public void setHeight(int height) { this.height = height; }

    public float getWeight() { return this.weight; }
    public void setWeight(float weight) { this.weight = weight; }


    public int getRestingHR() { return this.restingHR; }
    public void setRestingHR(int restingHR) { this.restingHR = restingHR; }

    public int getMaxHR() { return this.maxHR; }
    public void setMaxHR(int maxHR) { this.maxHR = maxHR; }

    /**
     * These four are filled even when custom zones are off. In that case they hold stored or
     * default values, not the percentage bounds HeartRateFragment derives from max HR (120, 140,
     * 160 and 180 for a max of 200). Callers should check getIsCustomHeartRateZones first.
     */
    public int getCustomZoneOneTwo() { return this.customZoneOneTwo; }
    public int getCustomZoneTwoThree() { return this.customZoneTwoThree; }
    public int getCustomZoneThreeFour() { return this.customZoneThreeFour; }
    public int getCustomZoneFourFive() { return this.customZoneFourFive; }
    public boolean getIsCustomHeartRateZones() { return this.isCustomHeartRateZones; }
}
