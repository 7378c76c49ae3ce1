/*
 * One upload result element, holding the athleteId JSON value as text.
 */
package com.dranodex.scosche.rhythmsync.sharing;

import com.google.gson.annotations.SerializedName;

public class TrainingPeaksFileUploadResponse {

    @SerializedName("athleteId")
    public String athleteId;

}
