/*
 * Retrofit declarations for the OAuth token endpoint, used both to exchange an authorization code
 * and to refresh a token, plus deauthorization.
 */
package com.dranodex.scosche.rhythmsync.sharing;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface TrainingPeaksAPI {

    String BASE_URL = "https://oauth.trainingpeaks.com";

    @FormUrlEncoded
    @POST("/oauth/token")
    Call<TrainingPeaksTokenResponse> getToken(
            @Field("client_id") String clientID,
            @Field("code") String authCode,
            @Field("redirect_uri") String redirectURI,
            @Field("client_secret") String clientSecret,
            @Field("grant_type") String grantType
    );

    /**
     * Posts to the same path as getToken; the grant_type value and the refresh_token field tell
     * the two requests apart.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Call<TrainingPeaksTokenResponse> refreshToken(
            @Field("client_id") String clientID,
            @Field("client_secret") String clientSecret,
            @Field("grant_type") String grantType,
            @Field("refresh_token") String refreshToken
    );

    /**
     * With Call<Void> any response body is discarded, so callers see only the status.
     */
    @POST("/oauth/deauthorize")
    Call<Void> deauthorize(
        @Header("Authorization") String authorization
    );

}
