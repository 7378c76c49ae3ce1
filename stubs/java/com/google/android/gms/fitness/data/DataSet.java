// Stand-in for Google Fit's data sets (com.google.android.gms.fitness.data): the points of one source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSet {

    private final DataSource dataSource;
    private final List<DataPoint> dataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(dataSource);
    }

    public void add(DataPoint dataPoint) {
        // Points must come from this exact DataSource object, whereas Google Fit compares the
        // sources' stream identifiers, so an equal copy would pass there.
        if (dataPoint.getDataSource() != dataSource) {
            throw new IllegalArgumentException("Data point is from another data source");
        }
        dataPoints.add(dataPoint);
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(dataPoints);
    }

    public boolean isEmpty() {
        return dataPoints.isEmpty();
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
