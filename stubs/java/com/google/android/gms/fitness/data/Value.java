// Stand-in for Google Fit's field values (com.google.android.gms.fitness.data): keeps one float.
package com.google.android.gms.fitness.data;

public class Value {

    private float value;
    private boolean set;

    public void setFloat(float value) {
        this.value = value;
        set = true;
    }

    public float asFloat() {
        return value;
    }

    public boolean isSet() {
        return set;
    }
}
