package com.dranodex.scosche.rhythmsync.sharing;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of Training Peaks' token endpoint, for a code exchange and for a refresh alike.
 */
public class TrainingPeaksTokenResponse {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
