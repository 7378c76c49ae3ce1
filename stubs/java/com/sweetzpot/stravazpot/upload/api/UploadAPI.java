// Stand-in for Strava's client library: uploads an activity file; execute() returns the upload's id.
package com.sweetzpot.stravazpot.upload.api;

import com.sweetzpot.stravazpot.common.api.StravaAPIRequest;
import com.sweetzpot.stravazpot.common.api.StravaConfig;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class UploadAPI {

    private final StravaConfig config;

    public UploadAPI(StravaConfig config) {
        this.config = config;
    }

    public StravaAPIRequest<Long> uploadFile(File file) {
        // The request always sends data_type fit and yields only the upload id, whereas StravaZpot
        // lets the caller set these fields and returns an UploadStatus.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("data_type", "fit")
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request request = new Request.Builder()
                .url(StravaConfig.baseUrl() + "/api/v3/uploads")
                .header("Authorization", "Bearer " + config.getToken())
                .post(body)
                .build();
        return new StravaAPIRequest<>(request, json -> json.get("id").getAsLong());
    }
}
