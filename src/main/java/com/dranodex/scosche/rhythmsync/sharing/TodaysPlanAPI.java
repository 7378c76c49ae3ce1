/*
 * Retrofit declarations for exchanging an authorization code for a token, logging out and
 * uploading a file; login returns a TodaysPlanLoginResponse holding the access token, while logout
 * and upload take an Authorization header value from the caller.
 */
package com.dranodex.scosche.rhythmsync.sharing;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Retrofit Interface for interacting with the Todays Plan REST API
 */

public interface TodaysPlanAPI {

    String BASE_URL = "https://whats.todaysplan.com.au";

    @FormUrlEncoded
    @POST("/rest/oauth/access_token")
    Call<TodaysPlanLoginResponse> login(
            @Field("code") String authorizationCode,
            @Field("client_id") String clientID,
            @Field("client_secret") String clientSecret,
            @Field("grant_type") String grantType,
            @Field("redirect_uri") String redirectURI
            );

    @GET("/rest/auth/logout")
    Call<Boolean> logout(
            @Header("Authorization") String authorization
    );

    /**
     * The file part must carry its own part name; only the filename part is named here.
     */
    @Multipart
    @POST("/rest/files/upload")
    Call<TodaysPlanFileUploadResponse> uploadFile(
            @Header("Authorization") String authorization,
            @Part MultipartBody.Part file,
            @Part("filename") RequestBody fileName);

}
