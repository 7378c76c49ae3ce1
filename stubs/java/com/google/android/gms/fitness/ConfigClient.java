// Stand-in for Google Fit's config client: disabling Fit succeeds and is remembered.
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {

    /** How often Fit was disabled in this process. */
    public static int disableCount;

    public Task<Void> disableFit() {
        disableCount++;
        return Tasks.forResult(null);
    }
}
