/*
 * Gson model returned by both the upload and the status check, exposing its public fields through
 * getters.
 */
package com.dranodex.scosche.rhythmsync.sharing;

import com.google.gson.annotations.SerializedName;

public class CyclingAnalyticsFileUploadResponse {

    /**
     * A key absent from the JSON leaves its field at the default: 0 for the ids, null for the
     * strings.
     */
    @SerializedName("user_id")
    public long userId;

    @SerializedName("upload_id")
    public long uploadId;

    @SerializedName("status")
    public String status;

    @SerializedName("error")
    public String error;

    public String getStatus() {
        return status;
    }

    public long getUploadId() {
        return uploadId;
    }

    public long getUserId() {
        return userId;
    }

    public String getError() {
        return error;
    }
}
