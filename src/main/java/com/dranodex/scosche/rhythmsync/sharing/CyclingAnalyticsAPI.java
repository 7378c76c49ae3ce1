/*
 * Retrofit declarations for uploading an activity file and then checking that upload by the user
 * and upload ids in its response; both calls take the Authorization header value from the caller.
 */
package com.dranodex.scosche.rhythmsync.sharing;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface CyclingAnalyticsAPI {

    String BASE_URL = "https://www.cyclinganalytics.com";

    /**
     * The file part must carry its own part name, since this annotation gives none; format and
     * filename go as named text parts.
     */
    @Multipart
    @POST("/api/me/upload")
    Call<CyclingAnalyticsFileUploadResponse> uploadFile(
            @Header("Authorization") String authorization,
            @Part MultipartBody.Part file,
            @Part("format") RequestBody format,
            @Part("filename") RequestBody fileName);

    @GET("/api/user/{user_id}/upload/{upload_id}")
    Call<CyclingAnalyticsFileUploadResponse> checkUploadStatus(
            @Header("Authorization") String authorization,
            @Path("user_id") long userId,
            @Path("upload_id") long uploadId);

}
