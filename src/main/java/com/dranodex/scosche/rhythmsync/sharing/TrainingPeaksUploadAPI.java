/*
 * Posts a JSON TrainingPeaksUploadRequest, with the caller's Authorization header, to a separate
 * API host and expects a JSON array of upload results back.
 */
package com.dranodex.scosche.rhythmsync.sharing;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface TrainingPeaksUploadAPI {

    String BASE_URL = "https://api.trainingpeaks.com";

    @POST("/v1/file")
    Call<List<TrainingPeaksFileUploadResponse>> uploadFile(
            @Header("Authorization") String authorization,
            @Body TrainingPeaksUploadRequest uploadRequest);

}
