// Stand-in for Google Fit's data fields (com.google.android.gms.fitness.data).
package com.google.android.gms.fitness.data;

public class Field {

    public static final Field FIELD_BPM = new Field("bpm");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
