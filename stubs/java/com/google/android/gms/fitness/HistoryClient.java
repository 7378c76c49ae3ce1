// Stand-in for Google Fit's history client: inserted data sets are kept in this process.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class HistoryClient {

    /** Every data set inserted in this process, oldest first. */
    public static final List<DataSet> INSERTED = new ArrayList<>();

    public Task<Void> insertData(DataSet dataSet) {
        INSERTED.add(dataSet);
        return Tasks.forResult(null);
    }
}
