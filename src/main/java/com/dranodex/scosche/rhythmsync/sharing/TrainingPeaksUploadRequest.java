/*
 * Request body for TrainingPeaksUploadAPI.uploadFile; Gson serializes the three fields under the
 * capitalized keys Data, Filename and UploadClient, which the setters or public fields fill.
 */
package com.dranodex.scosche.rhythmsync.sharing;

import com.google.gson.annotations.SerializedName;

public class TrainingPeaksUploadRequest {

    @SerializedName("Data")
    public String data;

    @SerializedName("Filename")
    public String fileName;

    @SerializedName("UploadClient")
    public String uploadClient;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setUploadClient(String uploadClient) {
        this.uploadClient = uploadClient;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
