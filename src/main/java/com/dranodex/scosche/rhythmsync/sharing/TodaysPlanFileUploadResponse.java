package com.dranodex.scosche.rhythmsync.sharing;

import com.google.gson.annotations.SerializedName;

/**
 * The reply to a Todays Plan file upload.
 */
public class TodaysPlanFileUploadResponse {

    @SerializedName("id")
    public long id;

    @SerializedName("status")
    public String status;

    public String getStatus() {
        return status;
    }
}
