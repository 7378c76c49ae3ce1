// Stand-in for Google Fit's data types (com.google.android.gms.fitness.data): the one the app records.
package com.google.android.gms.fitness.data;

public class DataType {

    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", Field.FIELD_BPM);

    private final String name;
    private final Field[] fields;

    private DataType(String name, Field... fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public Field[] getFields() {
        return fields;
    }
}
